/*
 * Exposes a current int color and lets observers subscribe and unsubscribe.
 */
package cz.eltelio.halberstat.waiter.dialog.customColorPicker;

public interface ColorObservable {

    int getColor();

    void subscribe(ColorObserver observer);

    void unsubscribe(ColorObserver observer);
}
