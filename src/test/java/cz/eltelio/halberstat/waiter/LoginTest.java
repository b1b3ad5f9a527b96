package cz.eltelio.halberstat.waiter;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class LoginTest extends TestBase {

    /** Po přihlášení: volba "Účty", seznam otevřených účtů, klepnutí na účet s tímto názvem. */
    static void openAccount(MainActivity main, String value) throws Exception {
        clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Účty");
        final AccountsListActivity list = next(main, AccountsListActivity.class);
        final RecyclerView rv = list.findViewById(R.id.rvAccounts);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter() != null;
            }
        });
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (value.equals(((TextView) row.findViewById(R.id.tvValue)).getText().toString())) {
                row.findViewById(R.id.click).performClick();
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return list.isFinishing();
                    }
                });
                return;
            }
        }
        fail("no account " + value);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void catalogueLoginAndLogout() throws Exception {
        MainActivity main = startMain();
        assertEquals("Pivo 0,5 l", App.data.findItemByIdPlu(101).getValue());
        assertEquals("Kuchyně", App.data.getPrinters().get(1).toString());
        assertEquals(3, App.data.getPayments().size());

        login(main, "1111");
        assertEquals("Jana", text(main, R.id.tvUser));
        assertEquals(View.GONE, main.findViewById(R.id.loginDialog).getVisibility());
        openAccount(main, "3");
        assertEquals("3", Active.account.getValue());

        click(main, R.id.tvUser);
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
        MainActivity main = startMain();
        login(main, "9999");
        waitForDialog("Uživatel nebyl nalezen!");
        assertNull(Active.user);
        assertEquals("", text(main, R.id.etPassword));
        assertEquals("", text(main, R.id.tvUser));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginDialog).getVisibility());
    }

    @Test
    public void catalogueRefusedByServer() throws Exception {
        PreferenceTool.getInstance().unlock();
        PreferenceTool.getInstance().storeUid("waiter-2");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("Toto zařízení není povoleno!");

        PreferenceTool.getInstance().storeUid("waiter-1");
        server.setDatabaseDown(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("Nepodařilo se spojit se serverem!");
        assertNull(App.data);
    }
}
