package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;
import cz.eltelio.halberstat.waiter.activity.SecurityActivity;
import cz.eltelio.halberstat.waiter.activity.SettingsActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemoModeTest extends TestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void demoModeRunsWithoutServer() throws Exception {
        server.stop();
        PreferenceTool.getInstance().storeServerIp(null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.adminDialog).getVisibility());
        SettingsTest.adminDialog(first.get(), "123");
        SettingsActivity settings = next(first.get(), SettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.ibSync).getVisibility());
        click(settings, R.id.swDemo);
        SettingsTest.save(settings);

        first.pause().resume();
        SecurityActivity security = next(first.get(), SecurityActivity.class);
        clickText(security.getWindow().getDecorView(), "Odemknout");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                shadowOf(security).getNextStartedActivity()).setup();
        MainActivity main = c.get();
        login(main, "1111");
        assertEquals("Jana", text(main, R.id.tvUser));

        LoginTest.openAccount(main, "1");
        c.pause().resume();
        assertEquals("Účet 1", text(main, R.id.tvAccount));
        View keypad = main.findViewById(R.id.numBoardContainer);
        for (String key : new String[]{"1", "0", "1"})
            clickText(keypad, key);
        click(main, R.id.btPlu);
        assertEquals("Celkem: 135,00", text(main, R.id.tvSum));
        click(main, R.id.btGlu);
        assertNull(Active.account);
        assertEquals(View.VISIBLE, main.findViewById(R.id.preferredAccountSelectionDialog).getVisibility());

        LoginTest.openAccount(main, "1");
        c.pause().resume();
        click(main, R.id.btPayment);
        final PaymentActivity payment = next(main, PaymentActivity.class);
        assertEquals("90,00", text(payment, R.id.tvTotalPayment));
        clickText(payment.findViewById(R.id.llPaymentTypeButtons), "Hotovost");
        assertEquals("0,00", text(payment, R.id.tvRemainingPayment));
        clickText(payment.getWindow().getDecorView(), "Zaplatit");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !App.unsuccessfulPrint.isEmpty();
            }
        });
        assertTrue(App.unsuccessfulPrint.get(0).getText().startsWith("UCET 1\n"));
        assertTrue(payment.isFinishing());
        assertNull(Active.account);
    }

    @Test
    public void demoSwitchSwapsCatalogueAndLogsOut() throws Exception {
        MainActivity main = startMain();
        login(main, "1111");
        SettingsTest.adminDialog(main, "123");
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, R.id.swDemo);
        assertTrue(PreferenceTool.getInstance().isDemo());
        assertNull(Active.user);
        assertEquals("Pivo 0,5", App.data.findItemByIdPlu(101).getValue());

        click(settings, R.id.swDemo);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Pivo 0,5 l".equals(App.data.findItemByIdPlu(101).getValue());
            }
        });
    }
}
