/*
 * Robolectric tests of the tables screen, which the logged-in main screen opens through its
 * account choice "Stoly", against the PosServer that TestBase starts. Each test opens a table
 * group, then taps a table box or clicks a list row, and checks the account that the main screen
 * shows after backToMain. Two tests first send a request as "waiter-2" through otherDevice, so the
 * server already holds a second account or a lock when the screen loads.
 */
package cz.eltelio.halberstat.waiter;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.AccountsActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class TablesTest extends TestBase {

    /**
     * loggedIn leaves the account choice showing. Clicking "Stoly" starts AccountsActivity, which
     * next builds from the started intent.
     */
    private AccountsActivity openTables() throws Exception {
        loggedIn();
        clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Stoly");
        return next(main, AccountsActivity.class);
    }

    /**
     * Returns null when the field is hidden, so assertNull means the field is not shown, not that
     * it is empty.
     */
    private static String shown(View box, int id) {
        TextView v = box.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void tableShowsItsAccountAndTapOpensIt() throws Exception {
        AccountsActivity tables = openTables();
        // Waiting for "Zahrádka" first means the server's group list has arrived before "Sál" is
        // tapped.
        waitForText(tables, "Skupina\nZahrádka");
        // The label's parent is the tappable box, and boxes react to touch, not click.
        tap((View) waitForText(tables, "Skupina\nSál").getParent());

        View table3 = (View) waitForText(tables, "3").getParent();
        assertEquals("Celkem: 90,00", shown(table3, R.id.tvTotal));
        assertEquals("Účty: 1", shown(table3, R.id.tvAccounts));
        // Table 4 has no account, so its box shows no total.
        assertNull(shown((View) findText(table3.getRootView(), "4").getParent(), R.id.tvTotal));

        tick();
        // The tap goes to the container at table3's own position plus 10, so the touch reaches the
        // box through its parent's hit testing.
        tap((View) table3.getParent(), table3.getX() + 10, table3.getY() + 10);
        backToMain(tables);
        assertEquals("Účet 3", text(main, R.id.tvAccount));
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00"), orderRows());
        // The server records lock 1 on account 3 once this device has opened it.
        assertEquals(1, server.getOpenAccount("3").get("lock").getAsInt());
    }

    @Test
    public void emptyTableStartsNewAccountNamedAfterIt() throws Exception {
        AccountsActivity tables = openTables();
        tap((View) waitForText(tables, "Skupina\nZahrádka").getParent());
        tap((View) waitForText(tables, "5").getParent());
        backToMain(tables);

        assertEquals("Účet 5", text(main, R.id.tvAccount));
        // The new account has not been sent yet and carries id -1.
        assertEquals(-1, Active.account.getId().intValue());
    }

    @Test
    public void tableWithTwoAccountsLetsTheWaiterChooseOne() throws Exception {
        // Adds account 3.1 with one Kofola at 39,00 to table 3, so the box shows two accounts and
        // 90,00 + 39,00 = 129,00.
        otherDevice("{'command':'order','deviceId':'waiter-2','userId':2,'packetId':5,'account':{'id':-1,'value':'3.1',"
                + "'order':[{'id':21,'plu':201,'name':'Kofola 0,5 l','price':39.0,'count':1.0}]}}");
        AccountsActivity tables = openTables();
        tap((View) waitForText(tables, "Skupina\nSál").getParent());
        View table3 = (View) waitForText(tables, "3").getParent();
        assertEquals("Celkem: 129,00", shown(table3, R.id.tvTotal));
        assertEquals("Účty: 2", shown(table3, R.id.tvAccounts));
        tap(table3);

        assertEquals(View.VISIBLE, tables.findViewById(R.id.selectSubAccountDialog).getVisibility());
        ListView accounts = tables.findViewById(R.id.lvTableAccounts);
        assertEquals("3.1", rowText(accounts, 1, R.id.tvValue));
        // Row 1 holds 3.1, as checked just above.
        accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);
        backToMain(tables);
        assertEquals("Účet 3.1", text(main, R.id.tvAccount));
        assertEquals(Arrays.asList("1 Kofola 0,5 l 39,00"), orderRows());
    }

    @Test
    public void tableWhoseAccountAnotherDeviceHoldsIsRefused() throws Exception {
        // Another device locks account 1, and this test expects table 3 to be refused as a result.
        otherDevice("{'command':'setLock','packetId':1,'deviceId':'waiter-2','lock':1,'userId':2,'accountId':1}");
        AccountsActivity tables = openTables();
        tap((View) waitForText(tables, "Skupina\nSál").getParent());
        tap((View) waitForText(tables, "3").getParent());
        waitForDialog("Účet je uzamčen jiným zařízením!");
        // The screen stays open and no account becomes active.
        assertFalse(tables.isFinishing());
        assertNull(Active.account);
    }

    @Test
    public void listModeShowsGroupsThenTablesWithTotals() throws Exception {
        // This is set before openTables so the screen opens as a list.
        PreferenceTool.getInstance().storeAccountsVisual(false);
        AccountsActivity tables = openTables();
        ListView list = tables.findViewById(R.id.rootList);
        // The adapter appears only after the server replies.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("Skupina Sál", rowText(list, 0, R.id.tvId));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // After opening the Sál group there are four rows, and row 2 is table 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("3", rowText(list, 2, R.id.tvId));
        assertEquals("Celkem: 90,00", rowText(list, 2, R.id.tvTotal));
        // Long-pressing table 3 and saving an oval shape must leave the list usable, because a
        // click on the row after back still opens account 3.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        click(tables, R.id.btTableShapeChange);
        click(tables, R.id.rbOval);
        click(tables, R.id.btTableShapeSave);
        tables.onBackPressed();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        backToMain(tables);
        assertEquals("Účet 3", text(main, R.id.tvAccount));
    }

    private static String rowText(ListView list, int position, int id) {
        // getView with a null convertView builds a fresh row from the adapter's data, independent
        // of any layout.
        return text(list.getAdapter().getView(position, null, list), id);
    }
}
