/*
 * Callback that receives an int color and whether the user caused the change.
 */
package cz.eltelio.halberstat.waiter.dialog.customColorPicker;

public interface ColorObserver {

    void onColor(int color, boolean fromUser);

}
