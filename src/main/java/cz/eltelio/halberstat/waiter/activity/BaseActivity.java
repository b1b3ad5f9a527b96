package cz.eltelio.halberstat.waiter.activity;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.dialog.ChoicesDialogFragment;
import cz.eltelio.halberstat.waiter.dialog.MessageDialogFragment;
import cz.eltelio.halberstat.waiter.dialog.WaitDialogFragment;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Common parent of all activities: dialogs (wait, error, message, choice), number formatting,
 * hiding the navigation bar and loading the data (catalogue) from the server.
 * Dialogs can be called from any thread (they run on the UI thread), even after finish() or after
 * the activity's state has been saved.
 */
public class BaseActivity extends AppCompatActivity {

    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(new Locale("cs", "CZ"));

    private WaitDialogFragment waitDialog;

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    public void showWaitDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null) {
                    waitDialog.dismissAllowingStateLoss();
                }
                waitDialog = WaitDialogFragment.getInstance(message);
                showDialog(waitDialog, "wait");
            }
        });
    }

    public void hideWaitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitDialog != null) {
                    waitDialog.dismissAllowingStateLoss();
                    waitDialog = null;
                }
            }
        });
    }

    public void showErrorDialog(String title, String message) {
        showMessageDialog(title, message);
    }

    public void showMessageDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(MessageDialogFragment.getInstance(title, message, "OK", false), "message");
            }
        });
    }

    public void showChoicesDialog(final String title, final String message, final String yesText, final String noText, final int dialogId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(ChoicesDialogFragment.getInstance(title, message, yesText, noText, dialogId), "choices");
            }
        });
    }

    // DialogFragment.show() would crash after the activity's state has been saved, hence commitAllowingStateLoss
    private void showDialog(DialogFragment dialog, String tag) {
        getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * An amount with two decimal places and a decimal comma ("1234,50"), without a currency (callers
     * append their own text); null is shown as 0.
     */
    public String formatNumber(Double value) {
        return new DecimalFormat("0.00", SYMBOLS).format(value == null ? 0d : value);
    }

    /**
     * A number of pieces: a whole number without decimals ("2"), otherwise at most three decimal places ("0,5").
     */
    public String formatCount(Double value) {
        return new DecimalFormat("0.###", SYMBOLS).format(value == null ? 0d : value);
    }

    /**
     * A short blink of the view (it fades and comes back), e.g. after the number of pieces changes.
     */
    public void blink(View v) {
        Animation animation = new AlphaAnimation(1f, 0.2f);
        animation.setDuration(150);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        v.startAnimation(animation);
    }

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Hides the navigation bar (immersive mode) if this is turned on in the settings.
     */
    public void hideNavigationBar() {
        if (PreferenceTool.getInstance().getHideNavigationBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void showNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Loads the data (users, items, tables, printers, payments...) from the server, or the demo data,
     * into App.data and clears the reload request (App.reload).
     */
    public void loadData() {
        showWaitDialog(getString(R.string.loading_data));
        Api.getData(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                String e = JsonParser.parseError(message);
                hideWaitDialog();
                if (e != null) {
                    showErrorDialog(getString(R.string.error), e);
                } else if (message.contains("wrongDeviceId")) {
                    showErrorDialog(getString(R.string.error), "Toto zařízení není povoleno!");
                } else {
                    App.data = JsonParser.parseData(message);
                    App.reload = null;
                }
            }

            @Override
            public void connectionFailed() {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
            }
        });
    }
}
