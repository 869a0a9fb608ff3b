/*
 * Tests NumberPicker inflated from number_picker_pref with range 0 to 60. It covers clicks on the
 * increment and decrement views, a long press on the increment button timed by the main looper's
 * clock, and digits typed into the picker's own EditText. A fresh picker is built before each
 * test, so the shown text and getCurrent can be compared directly.
 */
package ru.SybeNia.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.SybeNia.AppTest;
import ru.SybeNia.R;

public class NumberPickerTest extends AppTest {

    private NumberPicker picker;
    private EditText text;

    @Before
    public void picker() {
        picker = (NumberPicker) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.number_picker_pref, null).findViewById(R.id.pref_num_picker);
        // Both bounds are reachable; the tests press past each end and type 61 to check that they
        // hold.
        picker.setRange(0, 60);
        text = (EditText) picker.findViewById(R.id.numberpicker_input);
    }

    @Test
    public void plusAndMinusStayInTheRange() {
        // The picker is expected to start at 0, so a decrement must leave it there instead of
        // going below the minimum.
        picker.findViewById(R.id.decrement).performClick();
        assertEquals(0, picker.getCurrent());
        picker.setCurrent(59);
        // From 59, two increments would reach 61: the first gives 60, and the second must be held
        // at 60, with the field showing 60 too.
        picker.findViewById(R.id.increment).performClick();
        picker.findViewById(R.id.increment).performClick();
        assertEquals(60, picker.getCurrent());
        assertEquals("60", text.getText().toString());
    }

    @Test
    public void aLongPressRepeatsUntilReleased() {
        picker.setCurrent(10);
        NumberPickerButton plus = (NumberPickerButton) picker.findViewById(R.id.increment);
        // performLongClick starts the repeat. Idling 1000 ms of looper time runs the posted
        // repeats, and a value above 12 shows at least three steps from 10.
        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int held = picker.getCurrent();
        assertEquals(true, held > 12);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch releases the button; after another second of idling the value must be
        // unchanged.
        plus.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(held, picker.getCurrent());
    }

    @Test
    public void aTypedValueCountsAndOneAboveTheMaximumIsRefused() {
        text.setText("");
        // Digits are appended one at a time as keystrokes would be, so each is checked on its own:
        // 4 then 2 makes 42.
        text.append("4");
        text.append("2");
        assertEquals(42, picker.getCurrent());
        text.setText("");
        text.append("6");
        // 6 is accepted, but adding 1 would make 61, above the maximum of 60, so the field must
        // keep 6.
        text.append("1");
        assertEquals("6", text.getText().toString());
    }
}
