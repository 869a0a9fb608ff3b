/*
 * A numeric key listener for the picker's text field that accepts only NumberPicker.ACCEPTED_CHARS
 * and rejects any edit whose resulting value would be above the picker's maxValue.
 */
package ru.SybeNia.picker;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

final class NumberPickerKeyListener extends NumberKeyListener {

    private NumberPicker picker;

    NumberPickerKeyListener(NumberPicker picker) {
        this.picker = picker;
    }

    // Rejects input that would make the value exceed the picker's maximum.
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result;
        CharSequence filtered  = super.filter(source, start, end, dest, dstart, dend);
        // super.filter returns null when it keeps the source unchanged, so this falls back to the
        // raw inserted span.
        if (filtered == null) {
            filtered = source.subSequence(start, end);
        }
        // Builds the text as it would look after the edit: dest "1" with "5" typed at the end
        // gives "15", which is parsed and compared with maxValue, and returning "" drops the
        // insertion.
        result = dest.subSequence(0, dstart) +
                filtered.toString() +
                dest.subSequence(dend, dest.length());
        // Text left empty, for example after deleting everything, is allowed without parsing.
        if ("".equals(result)) {
            return result;
        }
        return NumberPicker.parseValue(picker, result) > picker.maxValue ? "" : filtered;
    }

    protected final char[] getAcceptedChars() {
        return NumberPicker.ACCEPTED_CHARS;
    }

    public final int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
