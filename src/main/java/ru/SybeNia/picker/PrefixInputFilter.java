/*
 * An input filter for the picker's text field. When displayedValues is set, it keeps an edit only
 * if the resulting text, ignoring case, is the start of some displayed value; otherwise it hands
 * the edit to picker.numberFilter.
 */
package ru.SybeNia.picker;

import android.text.InputFilter;
import android.text.Spanned;

final class PrefixInputFilter implements InputFilter {

    private NumberPicker picker;

    PrefixInputFilter(NumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (picker.displayedValues != null) {
            CharSequence filtered = String.valueOf(source.subSequence(start, end));
            // With values {"Jan","Feb"}, typing "f" into an empty field gives "f", the start of
            // "feb", so it is kept, while "x" matches none and the "" return discards it.
            String result = String.valueOf(dest.subSequence(0, dstart)) +
                    filtered +
                    dest.subSequence(dend, dest.length());
            result = result.toLowerCase();
            for (String prefix : picker.displayedValues) {
                String prefixLowerCase = prefix.toLowerCase();
                if (prefixLowerCase.startsWith(result)) {
                    return filtered;
                }
            }
            return "";
        } else {
            return picker.numberFilter.filter(source, start, end, dest, dstart, dend);
        }
    }
}
