/*
 * Drives the accounts list through TestBase helpers against the test server. Opening a free
 * account locks it on the server and loads it onto the main screen. An account locked by another
 * device is refused, the list stays open and no account becomes active.
 */
package cz.eltelio.halberstat.waiter;

import android.view.View;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.tool.Active;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class AccountsListTest extends TestBase {

    @Test
    public void openAccountFromListLocksItAndLoadsItOntoMainScreen() throws Exception {
        loggedIn();
        AccountsListActivity list = openAccountsList();
        View tile = waitForText(list, "3");
        // The price sits in the tile's parent row. 90,00 is the two beers at 45,00 that the main
        // screen shows after opening.
        assertEquals("90,00", text((View) tile.getParent(), R.id.tvPrice));

        ((View) tile.getParent()).performClick();
        backToMain(list);

        assertEquals("Účet 3", text(main, R.id.tvAccount));
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00"), orderRows());
        assertEquals("Celkem: 90,00", text(main, R.id.tvSum));
        // The server must now record the account as locked, which is what keeps other devices out.
        assertEquals(1, server.getOpenAccount("3").get("lock").getAsInt());
    }

    @Test
    public void accountHeldByAnotherDeviceIsRefused() throws Exception {
        // Another device locks accountId 1 before this device logs in. The tile labelled 3 below
        // is expected to be that account.
        otherDevice("{'command':'setLock','packetId':1,'deviceId':'waiter-2','lock':1,'userId':2,'accountId':1}");
        loggedIn();
        AccountsListActivity list = openAccountsList();
        ((View) waitForText(list, "3").getParent()).performClick();
        waitForDialog("Účet je uzamčen jiným zařízením!");

        // After the refusal the list must not finish, and Active.account must stay unset.
        assertFalse(list.isFinishing());
        assertNull(Active.account);
    }
}
