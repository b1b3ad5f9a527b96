/*
 * Checks that a customer picked on the customer search screen is stored on the open account, both
 * on the test server and in App.active. Customer loading is switched on first, and the test
 * expects the menu button to be visible after opening an account.
 */
package cz.eltelio.halberstat.waiter;

import android.view.View;
import android.widget.ListView;

import cz.eltelio.halberstat.waiter.activity.FindCustomerActivity;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;

public class FindCustomerTest extends TestBase {

    @Test
    public void pickedCustomerIsAssignedToActiveAccount() throws Exception {
        PreferenceTool.getInstance().setLoadCustomers(true);
        loggedIn();
        openAccount("3");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivMenu).getVisibility());
        click(main, R.id.ivMenu);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_select_customer, 0);

        FindCustomerActivity find = next(main, FindCustomerActivity.class);
        ListView customers = find.findViewById(R.id.lvCustomers);
        // The customer list loads asynchronously, so the test polls until an adapter is set and
        // then expects exactly two customers.
        waitUntil(() -> customers.getAdapter() != null);
        assertEquals(2, customers.getAdapter().getCount());
        tapRow(customers, "Marie Svobodová");

        // Picking a customer closes the screen. Only after that are the server's and the local
        // account checked for customer id 6.
        waitUntil(find::isFinishing);
        JsonObject account = server.getOpenAccount("3");
        assertEquals(6, account.get("idCust").getAsInt());
        assertEquals("Marie Svobodová", account.get("custName").getAsString());
        assertEquals(Integer.valueOf(6), App.active.account.getIdCust());
    }
}
