/*
 * Locks the app until the server accepts this device. The screen shows a layout, and an unlock
 * action sends an unlock request through Api.unlock with a callback. The reply is checked in this
 * order: an error that JsonParser.parseError finds in the reply is shown as is; a reply containing
 * "wrongDeviceId" gets a fixed refusal message; any other reply unlocks. A failed connection shows
 * the server connection error.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

/**
 * Lock screen; unlocks the app once the server accepts this device.
 */
public class SecurityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
    }

    /**
     * Every path through the callback calls hideWaitDialog before anything else, so the wait
     * dialog opened here never stays up, whatever the reply is or if the connection fails.
     */
    public void onUnlockClick(View v) {
        showWaitDialog(getString(R.string.loading_data));
        Api.unlock(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                String e = JsonParser.parseError(message);
                if (e == null) {
                    // The device refusal is found by a substring test on the raw reply, not
                    // through the parser, so a reply that parseError passes can still be refused
                    // here.
                    if (!message.contains("wrongDeviceId")) {
                        hideWaitDialog();
                        unlock();
                    } else {
                        hideWaitDialog();
                        showErrorDialog(getString(R.string.error), "Toto zařízení není povoleno!");
                    }
                } else {
                    hideWaitDialog();
                    showErrorDialog(getString(R.string.error), e);
                }
            }

            @Override
            public void connectionFailed() {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
            }
        });
    }

    /**
     * The unlocked flag is stored before MainActivity starts, and finish() takes this screen off
     * the back stack, so pressing Back in MainActivity does not return to the lock screen.
     */
    private void unlock() {
        PreferenceTool.getInstance().unlock();
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
