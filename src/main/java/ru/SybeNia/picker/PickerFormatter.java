/*
 * Turns a picker's integer value into the text shown for it.
 */
package ru.SybeNia.picker;

public abstract interface PickerFormatter {

    public abstract String format(int value);
}
