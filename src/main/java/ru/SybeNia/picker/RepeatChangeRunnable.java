/*
 * Steps the picker's current value by one while incrementing or decrementing is set, reposting
 * itself on picker.handler every repeatDelay milliseconds. Once both flags clear, run returns
 * without reposting and the loop ends.
 */
package ru.SybeNia.picker;

final class RepeatChangeRunnable implements Runnable {

    private NumberPicker picker;

    RepeatChangeRunnable(NumberPicker picker) {
        this.picker = picker;
    }

    public final void run() {
        if (picker.incrementing) {
            picker.changeCurrent(picker.current + 1);
            picker.handler.postDelayed(this, picker.repeatDelay);
        } else if (picker.decrementing) {
            picker.changeCurrent(picker.current - 1);
            picker.handler.postDelayed(this, picker.repeatDelay);
        }
    }
}
