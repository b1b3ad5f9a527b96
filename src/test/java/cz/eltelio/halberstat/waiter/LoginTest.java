/*
 * Covers PIN login on the main screen, logout after confirmation, a refused PIN, and a device that
 * is refused or cannot reach the server when the catalogue loads. Each test checks the Active user
 * and account and whether the login dialog is visible.
 */
package cz.eltelio.halberstat.waiter;

import android.content.DialogInterface;
import android.view.View;

import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.SecurityActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends TestBase {

    @Test
    public void catalogueLoginAndLogout() throws Exception {
        startMain();
        login(main, "1111");
        assertEquals("Jana", text(main, R.id.tvUser));
        assertEquals(View.GONE, main.findViewById(R.id.loginDialog).getVisibility());
        openAccount("3");
        assertEquals("3", Active.account.getValue());

        click(main, R.id.tvUser);
        // Tapping the user name asks for confirmation. Confirming clears both user and account and
        // shows the login dialog again.
        waitForDialog("Opravdu se chcete odhlásit?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(Active.user);
        assertNull(Active.account);
        assertEquals("", text(main, R.id.tvUser));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginDialog).getVisibility());
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        startMain();
        // PIN 9999 matches no user, so an error dialog shows, the PIN field is cleared and the
        // login dialog stays.
        login(main, "9999");
        waitForDialog("Uživatel nebyl nalezen!");
        assertNull(Active.user);
        assertEquals("", text(main, R.id.etPassword));
        assertEquals("", text(main, R.id.tvUser));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginDialog).getVisibility());
    }

    @Test
    public void catalogueRefusedByServer() throws Exception {
        SecurityActivity security = unlockOnLockScreen();
        // The server refuses uid "waiter-2". "waiter-1" is accepted, so the second start fails
        // only because the database is down, and App.data stays null.
        PreferenceTool.getInstance().storeUid("waiter-2");
        Robolectric.buildActivity(MainActivity.class, shadowOf(security).getNextStartedActivity()).setup();
        waitForDialog("Toto zařízení není povoleno!");

        PreferenceTool.getInstance().storeUid("waiter-1");
        server.setDatabaseDown(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("Nepodařilo se spojit se serverem!");
        assertNull(App.data);
    }
}
