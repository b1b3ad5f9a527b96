/*
 * Drives the app end to end in demo mode with the test server stopped, and checks that switching
 * demo on and off swaps the item catalogue. The first test walks the whole path: admin dialog,
 * settings, lock screen, PIN login, ordering and a cash payment. The second toggles the demo
 * switch during a logged-in session. Both use the shared main and server fields and the App and
 * Active static state the app fills as it runs.
 */
package cz.eltelio.halberstat.waiter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;
import cz.eltelio.halberstat.waiter.activity.SecurityActivity;
import cz.eltelio.halberstat.waiter.activity.SettingsActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemoModeTest extends TestBase {

    @Test
    public void demoModeRunsWithoutServer() throws Exception {
        // With the server stopped and no server address stored, whatever the app shows later has
        // to come from demo mode.
        server.stop();
        PreferenceTool.getInstance().storeServerIp(null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Without a server address the main screen opens on the admin dialog, and PIN "123" leads
        // from there into settings.
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.adminDialog).getVisibility());
        adminDialog(first.get(), "123");
        SettingsActivity settings = next(first.get(), SettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.ibSync).getVisibility());
        click(settings, R.id.swDemo);
        saveSettings(settings);

        // Pausing and resuming the first main screen makes it start the lock screen. After
        // unlocking, the lock screen's next intent is handed to showMain.
        first.pause().resume();
        SecurityActivity security = next(first.get(), SecurityActivity.class);
        unlockClick(security);
        showMain(shadowOf(security).getNextStartedActivity());
        login(main, "1111");
        assertEquals("Jana", text(main, R.id.tvUser));
        // Saving settings without touching the demo switch keeps the logged-in user. In the second
        // test, toggling the switch clears it.
        saveSettings(openSettings(main));
        assertEquals("Jana", Active.user.getValue());

        AccountsListActivity list = openAccount("1");
        assertEquals("90,00", text((View) findText(root(list), "1").getParent(), R.id.tvPrice));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rvAccounts)).getAdapter().getItemCount());
        plu("101");
        // Worked numbers: account 1 holds 90,00, and PLU 101 adds one item at 45,00, so the main
        // screen shows 135,00.
        assertEquals("Celkem: 135,00", text(main, R.id.tvSum));
        // GLU clears the active account and brings back the preferred account selection dialog.
        click(main, R.id.btGlu);
        assertNull(Active.account);
        assertEquals(View.VISIBLE, main.findViewById(R.id.preferredAccountSelectionDialog).getVisibility());

        openAccount("1");
        click(main, R.id.btPayment);
        PaymentActivity payment = next(main, PaymentActivity.class);
        assertEquals("90,00", text(payment, R.id.tvTotalPayment));
        clickText(payment.findViewById(R.id.llPaymentTypeButtons), "Hotovost");
        assertEquals("0,00", text(payment, R.id.tvRemainingPayment));
        clickText(root(payment), "Zaplatit");
        // With no printer reachable, the receipt ends up in App.unsuccessfulPrint some time later,
        // so the test waits before checking its first line.
        waitUntil(() -> !App.unsuccessfulPrint.isEmpty());
        assertTrue(App.unsuccessfulPrint.get(0).getText().startsWith("UCET 1\n"));
        assertTrue(payment.isFinishing());
        assertNull(Active.account);
    }

    @Test
    public void demoSwitchSwapsCatalogueAndLogsOut() throws Exception {
        loggedIn();
        adminDialog(main, "123");
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, R.id.swDemo);
        assertTrue(PreferenceTool.getInstance().isDemo());
        // Turning demo on logs the user out and loads the demo catalogue, where PLU 101 is named
        // "Pivo 0,5".
        assertNull(Active.user);
        assertEquals("Pivo 0,5", App.data.findItemByIdPlu(101).getValue());

        click(settings, R.id.swDemo);
        // Turning demo off reloads the server catalogue asynchronously, so the test polls until
        // PLU 101 carries its server name again.
        waitUntil(() -> "Pivo 0,5 l".equals(App.data.findItemByIdPlu(101).getValue()));
    }
}
