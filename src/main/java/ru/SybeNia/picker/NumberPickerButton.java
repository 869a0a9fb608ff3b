/*
 * An image button that ends the picker's held-down repeating change when the user lets go. Touch
 * or trackball UP/CANCEL events and DPAD_CENTER or ENTER key-up all lead to stopPicker, and every
 * handler still passes the event on to ImageButton. setPicker must be called before any release
 * arrives, because picker is used without a null check.
 */
package ru.SybeNia.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import ru.SybeNia.R;

public class NumberPickerButton extends ImageButton {

    private NumberPicker picker;

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Called when the button is released; tells the picker to stop the running change.
    private void stopPicker() {
        // The view id decides which change to stop, and a button whose id matches neither
        // increment nor decrement does nothing on release.
        if (R.id.increment == this.getId()) {
            picker.stopIncrement();
        } else if (R.id.decrement == this.getId()) {
            picker.stopDecrement();
        }
    }

    private void handleRelease(MotionEvent event) {
        // CANCEL counts as a release too, so a gesture taken over by a parent view still stops the
        // repeat instead of leaving it running.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            stopPicker();
        }
    }

    public final void setPicker(NumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopPicker();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleRelease(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        handleRelease(event);
        return super.onTrackballEvent(event);
    }
}
