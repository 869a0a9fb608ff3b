package ru.SybeNia.ui;

/**
 * The type-icon mapping of the CallsAdapter
 */
final class CallIconType {
    /**
     * Pairs a call type code with the drawable shown for it.
     */
    int type;
    int iconResId;
    private CallsAdapter owner;
    CallIconType(CallsAdapter owner, int type, int iconResId) {
        this.owner = owner;
        this.type = type;
        this.iconResId = iconResId;
    }
}
