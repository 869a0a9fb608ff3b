package ru.SybeNia.picker;

import java.util.Formatter;

/**
 * Pads values to at least two digits, so 7 becomes "07" and 123 stays "123". The builder,
 * formatter and argument array are reused on every call.
 */
final class TwoDigitFormatter implements PickerFormatter {

    private StringBuilder builder = new StringBuilder();

    private Formatter formatter = new Formatter(builder);

    private Object[] args = new Object[1];

    public final String format(int value) {
        args[0] = value;
        // The builder must be cleared first, or the Formatter would append to the previous result.
        builder.delete(0, builder.length());
        formatter.format("%02d", args);
        return formatter.toString();
    }
}
