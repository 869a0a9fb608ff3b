/*
 * Integer spinner widget: the constructor inflates number_picker and wires both
 * NumberPickerButtons and the EditText to this object. Every change of current ends in updateView,
 * which rewrites the text through TwoDigitFormatter. Clicks and long presses first run
 * validateInput, so a value typed but not yet confirmed becomes the starting point; losing focus
 * and getCurrent confirm it the same way.
 */
package ru.SybeNia.picker;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.SybeNia.R;

/**
 * A number field between + and - buttons. A click steps by one, a long press repeats until the
 * button is released, and a typed value is taken when it lies in the range.
 */
public class NumberPicker extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {

    static final char[] ACCEPTED_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    /**
     * Created on the constructing thread, normally the main thread, so the posted repeater runs on
     * that thread's looper.
     */
    final Handler handler = new Handler();
    private final Runnable repeater = new RepeatChangeRunnable(this);
    private final EditText text;
    private final PickerFormatter formatter = new TwoDigitFormatter();
    final NumberPickerKeyListener numberFilter = new NumberPickerKeyListener(this);
    String[] displayedValues;
    int minValue = 0;
    int maxValue = 0;
    int current = 0;
    long repeatDelay = 300;
    /**
     * onLongClick sets exactly one of these two, and stopIncrement or stopDecrement clears it.
     */
    boolean incrementing;
    boolean decrementing;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        // The layout must hold both ids as NumberPickerButton views, or the cast throws.
        for (int id : new int[] { R.id.increment, R.id.decrement }) {
            NumberPickerButton button = (NumberPickerButton) findViewById(id);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
            button.setPicker(this);
        }
        text = (EditText) findViewById(R.id.numberpicker_input);
        text.setOnFocusChangeListener(this);
        text.setFilters(new InputFilter[] { new PrefixInputFilter(this) });
        text.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        updateView();
    }

    /** The number in text, or the minimum when it is none. */
    static int parseValue(NumberPicker picker, String text) {
        // Empty or non-numeric text, or a number beyond int range, gives minValue instead of
        // throwing.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return picker.minValue;
        }
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
        // A new range always restarts at min and discards the old current.
        current = min;
        updateView();
    }

    public void setCurrent(int value) {
        // No clamping here, unlike changeCurrent, so a value outside the range is shown as given.
        current = value;
        updateView();
    }

    public int getCurrent() {
        validateInput();
        return current;
    }

    /** Sets the value, kept within the range. */
    void changeCurrent(int value) {
        // With range 0..23 and current 23, a click on increment gives 24, which is clamped back to
        // 23; a decrement from 0 stays at 0.
        current = Math.max(minValue, Math.min(maxValue, value));
        updateView();
    }

    void stopIncrement() {
        incrementing = false;
    }

    void stopDecrement() {
        decrementing = false;
    }

    public void onClick(View v) {
        validateInput();
        changeCurrent(v.getId() == R.id.increment ? current + 1 : current - 1);
    }

    public boolean onLongClick(View v) {
        validateInput();
        incrementing = v.getId() == R.id.increment;
        decrementing = !incrementing;
        handler.post(repeater);
        return true;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus)
            validateInput();
    }

    // Takes the typed value when it is in the range, then shows the current value again.
    private void validateInput() {
        String typed = text.getText().toString();
        // Empty text keeps current unchanged. With range 1..12 and current 5, typing 15 is
        // rejected and updateView puts the formatted 5 back.
        if (typed.length() > 0) {
            int value = parseValue(this, typed);
            if (value >= minValue && value <= maxValue)
                current = value;
        }
        updateView();
    }

    private void updateView() {
        text.setText(formatter.format(current));
        // Keeps the cursor after the last character, so further typing appends.
        text.setSelection(text.getText().length());
    }
}
