/*
 * Robolectric tests of the settings screen reached through the admin password or as a logged-in
 * waiter. The admin route shows every panel and stores every switch and spinner in PreferenceTool.
 * The waiter route hides the admin panels and keeps the stored server address and debug flag,
 * while other choices such as the timer are still saved. The sync button reloads the catalogue and
 * replaces App.data.
 */
package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.SettingsActivity;
import cz.eltelio.halberstat.waiter.api.response.Data;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends TestBase {

    /**
     * Small casts over findViewById so the assertions read shorter.
     */
    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private static boolean checked(Activity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void adminSettingsAreSavedAndShownAgain() throws Exception {
        startMain();
        // Password "123" opens settings in admin mode, where the server IP panel is visible.
        adminDialog(main, "123");
        SettingsActivity settings = next(main, SettingsActivity.class);
        assertEquals(View.VISIBLE, visibility(settings, R.id.llIp));
        assertEquals("127.0.0.1", text(settings, R.id.etServerIp));
        // The customers-from-list panel is hidden until loading customers is switched on.
        assertEquals(View.GONE, visibility(settings, R.id.llSelectCustomersFromListPanel));

        ((EditText) settings.findViewById(R.id.etServerIp)).setText("localhost");
        click(settings, R.id.swDebug);
        click(settings, R.id.swLoadCustomers);
        click(settings, R.id.swLogCommunication);
        // Spinner positions map to stored values as the assertions below show. Printer position 1
        // is stored as 2, grid position 2 as size 4, and timer position 2 as 120000 ms. Payment
        // position 2 is stored as "Karta". Panel and account selection are stored as their
        // positions.
        spinner(settings, R.id.spPrinter).setSelection(1);
        spinner(settings, R.id.spGridSize).setSelection(2);
        spinner(settings, R.id.spTimer).setSelection(2);
        spinner(settings, R.id.spPreferredPayment).setSelection(2);
        spinner(settings, R.id.spPreferredPanel).setSelection(1);
        spinner(settings, R.id.spPreferredAccountSelection).setSelection(2);
        saveSettings(settings);

        PreferenceTool prefs = PreferenceTool.getInstance();
        assertEquals("localhost", prefs.getServerIp());
        assertTrue(prefs.getDebug());
        assertTrue(prefs.getLoadCustomers());
        assertTrue(prefs.isLogCommunication());
        assertEquals(2, (int) prefs.getPrinter());
        assertEquals(4, (int) prefs.getGridSize());
        // 120000 ms is the two minutes shown as "2m" when the screen is reopened.
        assertEquals(120000L, prefs.getTimerPeriod());
        assertEquals("Karta", prefs.getPreferredPayment());
        assertEquals(1, (int) prefs.getPreferredPanel());
        assertEquals(2, (int) prefs.getPreferredAccountSelection());

        adminDialog(main, "123");
        settings = next(main, SettingsActivity.class);
        assertEquals("localhost", text(settings, R.id.etServerIp));
        assertTrue(checked(settings, R.id.swDebug));
        assertTrue(checked(settings, R.id.swLoadCustomers));
        assertTrue(checked(settings, R.id.swLogCommunication));
        assertFalse(checked(settings, R.id.swDemo));
        // The customers-from-list panel becomes visible because swLoadCustomers was switched on
        // and saved.
        assertEquals(View.VISIBLE, visibility(settings, R.id.llSelectCustomersFromListPanel));
        // Stored printer 2 is shown by name when settings reopen.
        assertEquals("Kuchyně", spinner(settings, R.id.spPrinter).getSelectedItem().toString());
        assertEquals(4, spinner(settings, R.id.spGridSize).getSelectedItem());
        assertEquals("2m", spinner(settings, R.id.spTimer).getSelectedItem());
        assertEquals("Karta", spinner(settings, R.id.spPreferredPayment).getSelectedItem());
        assertEquals(1, spinner(settings, R.id.spPreferredPanel).getSelectedItemPosition());
        assertEquals(2, spinner(settings, R.id.spPreferredAccountSelection).getSelectedItemPosition());
    }

    @Test
    public void wrongPasswordAndNonAdminMode() throws Exception {
        startMain();
        adminDialog(main, "999");
        // A wrong password marks the field with an error, keeps the dialog open and starts no
        // activity.
        assertEquals("Chybný vstup!", String.valueOf(((EditText) main.findViewById(R.id.etAdminPassword)).getError()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adminDialog).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.btAdminDialogBack);
        assertEquals(View.GONE, main.findViewById(R.id.adminDialog).getVisibility());

        // PIN "1111" logs in a waiter, and settings opened that way are in non-admin mode.
        login(main, "1111");
        SettingsActivity settings = openSettings(main);
        assertAdminPanelsHidden(settings);
        assertEquals(View.VISIBLE, visibility(settings, R.id.printerWrap));

        ((EditText) settings.findViewById(R.id.etServerIp)).setText("10.0.0.1");
        click(settings, R.id.swDebug);
        spinner(settings, R.id.spTimer).setSelection(3);
        saveSettings(settings);
        assertEquals("127.0.0.1", PreferenceTool.getInstance().getServerIp());
        assertFalse(PreferenceTool.getInstance().getDebug());
        assertEquals(300000L, PreferenceTool.getInstance().getTimerPeriod());
    }

    private static void assertAdminPanelsHidden(SettingsActivity settings) {
        // The resource name serves as the failure message, so a failing assertion names the panel
        // that was not hidden.
        for (int id : new int[]{R.id.llIp, R.id.debugWrap, R.id.demoWrap, R.id.printerLocalWrap, R.id.llCustomersPanel,
                R.id.llHideNavigationBarPanel, R.id.llSelectCustomersFromListPanel})
            assertEquals(settings.getResources().getResourceEntryName(id), View.GONE, visibility(settings, id));
    }

    @Test
    public void nonAdminModeThroughMenuWithCustomersOn() throws Exception {
        // Loading customers is switched on first, so the test shows the customers panels stay
        // hidden in non-admin mode even then.
        PreferenceTool.getInstance().setLoadCustomers(true);
        loggedIn();
        // Once a waiter is logged in the settings icon is gone, and settings are reached through
        // the popup menu instead.
        assertEquals(View.GONE, visibility(main, R.id.ivSettings));
        click(main, R.id.ivMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(R.id.action_settings);
        assertEquals("Nastavení", item.getTitle().toString());
        // Calls the popup's click listener directly with the settings item, as a tap on that entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        assertAdminPanelsHidden(next(main, SettingsActivity.class));
    }

    @Test
    public void syncReloadsCatalogue() throws Exception {
        startMain();
        Data before = App.data;
        adminDialog(main, "123");
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, R.id.ibSync);
        // App.data is compared by reference, so the wait ends once a new Data object has been
        // loaded.
        waitUntil(() -> App.data != before);
        int loads = 0;
        for (JsonObject r : server.getRequests())
            if (r.get("command").getAsString().equals("getData(*)"))
                loads++;
        // the lock screen's unlock, the main screen's load and the sync
        assertEquals(3, loads);
    }
}
