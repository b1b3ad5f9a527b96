package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class CommonUtils {

    /**
     * Converts dp to pixels according to the display density.
     */
    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the soft keyboard of the window that windowToken belongs to.
     */
    public static void hideKeyboard(Context ctx, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
