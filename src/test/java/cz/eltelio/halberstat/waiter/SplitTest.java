/*
 * Robolectric tests of the split screen opened by the edit button on an account. Tapping a row in
 * the top list moves pieces into the bottom list, by default one piece or the amount entered in
 * the amount dialog. The bottom part is then moved to a new named account, to an existing account
 * chosen from a list or on the tables screen, or paid as its own sub-account. Each result is
 * checked against the pieces and requests the fake server recorded.
 */
package cz.eltelio.halberstat.waiter;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.AccountsActivity;
import cz.eltelio.halberstat.waiter.activity.EditListsActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplitTest extends TestBase {

    private static final String PIVO = "Pivo 0,5 l";
    /**
     * Ids of the count and name views in a row, which rows() joins into texts such as "1 Pivo 0,5
     * l".
     */
    private static final int[] COUNT_AND_NAME = {R.id.tvCount, R.id.tvValue};

    /** Account opened from the main screen, Edit button (lock 2 on the server) → split screen. */
    private EditListsActivity openSplit(String account) throws Exception {
        // A second split in the same test reuses the main screen that is already logged in.
        if (main == null)
            loggedIn();
        openAccount(account);
        click(main, R.id.btEdit);
        return waitNext(main, EditListsActivity.class);
    }

    private static ListView list(EditListsActivity edit, int fragment) {
        // Each list lives in its own fragment, so the ListView is found inside that fragment's
        // view.
        return edit.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.listView);
    }

    /**
     * The target account list is filled after "Oddělit" is pressed, so this waits until it has at
     * least one row.
     */
    private static ListView targets(EditListsActivity edit) throws Exception {
        clickText(root(edit), "Oddělit");
        ListView targets = edit.findViewById(R.id.lvTargetAccounts);
        waitUntil(() -> targets.getAdapter().getCount() > 0);
        return targets;
    }

    @Test
    public void movedItemsGoToNewNamedAccountAndThenToAnExistingOne() throws Exception {
        // Another device opens account 8 with 2 Pivo at 45 and 0.5 Svíčková at 189, a total of 90
        // + 94.5 = 184.5.
        otherDevice("{'command':'order','deviceId':'waiter-2','userId':2,'packetId':5,'account':{'id':-1,'value':'8','order':["
                + "{'id':11,'plu':101,'name':'Pivo 0,5 l','price':45.0,'count':2.0},{'id':31,'plu':301,'name':'Svíčková','price':189.0,'count':0.5}]}}");
        EditListsActivity edit = openSplit("3");
        // One tap moves a single piece, leaving one Pivo in each list and 45 in the bottom sum.
        tapRow(list(edit, R.id.topListFragment), PIVO);
        assertEquals(Arrays.asList("1 " + PIVO), rows(list(edit, R.id.topListFragment), COUNT_AND_NAME));
        assertEquals(Arrays.asList("1 " + PIVO), rows(list(edit, R.id.bottomListFragment), COUNT_AND_NAME));
        assertEquals("Celkem: 45,00", text(edit, R.id.tvBottomSum));
        ListView targets = targets(edit);
        List<String> totals = rows(targets, R.id.tvValue, R.id.tvTotal);
        assertTrue(totals.toString(), totals.contains("8 Celkem: 184,50"));
        // Choosing to create a new account asks for its name on the number board, and the moved
        // piece goes to the new account 7.
        tapRow(targets, "Vytvořit nový");
        type(edit.findViewById(R.id.numBoardContainer), "7");
        click(edit, R.id.btConfirmAccountName);
        backToMain(edit);
        assertEquals(1, pieces(server.getOpenAccount("3")), 0);
        assertEquals(1, pieces(server.getOpenAccount("7")), 0);
        // After the split the main screen has no active account.
        assertNull(App.active.account);

        // The second split moves the last Pivo of account 3 to the existing account 7. Account 3
        // is closed and account 7 holds 2 pieces.
        edit = openSplit("3");
        tapRow(list(edit, R.id.topListFragment), PIVO);
        tapRow(targets(edit), "7");
        backToMain(edit);
        assertNull(server.getOpenAccount("3"));
        assertEquals(2, pieces(server.getOpenAccount("7")), 0);
    }

    @Test
    public void targetPickedOnTablesScreen() throws Exception {
        EditListsActivity edit = openSplit("3");
        tapRow(list(edit, R.id.topListFragment), PIVO);
        targets(edit);
        // The tables button starts AccountsActivity for a result. The test builds that activity
        // from the captured intent and delivers its result back to the split screen by hand.
        click(edit, R.id.btVisual);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        AccountsActivity tables = Robolectric.buildActivity(AccountsActivity.class, pick).setup().get();
        // The tappable box is the parent of the text view: first the group "Zahrádka", then table
        // 5 inside it.
        tap((View) waitForText(tables, "Skupina\nZahrádka").getParent());
        tap((View) waitForText(tables, "5").getParent());
        waitUntil(tables::isFinishing);
        shadowOf(edit).receiveResult(pick, shadowOf(tables).getResultCode(), shadowOf(tables).getResultIntent());

        waitUntil(edit::isFinishing);
        assertEquals(1, pieces(server.getOpenAccount("5")), 0);
        assertEquals(1, pieces(server.getOpenAccount("3")), 0);
        // The flag set while the target is being picked on the tables screen has to be cleared
        // once the move is done.
        assertEquals(false, App.selectingAccountToSeparate);
    }

    @Test
    public void movedPartIsPaidOnItsOwnAccount() throws Exception {
        EditListsActivity edit = openSplit("3");
        tapRow(list(edit, R.id.topListFragment), PIVO);
        clickText(root(edit), "Zaplatit");
        PaymentActivity pay = waitNext(edit, PaymentActivity.class);
        // The moved part is paid as sub-account "3.1" holding one Pivo at 45, while the other
        // piece stays on account 3.
        assertEquals("3.1", text(pay, R.id.tvAccount));
        assertEquals("45,00", text(pay, R.id.tvTotalPayment));
        payInCash(pay);

        waitUntil(pay::isFinishing);
        assertNull(server.getOpenAccount("3.1"));
        assertEquals(1, pieces(server.getOpenAccount("3")), 0);
        // Paying the sub-account prints exactly one receipt on printer 1.
        assertEquals(1, server.getPrintLog(1).size());
    }

    /** Part of a row: the entered amount, 1 piece by default, a fraction goes back whole, rows of the same item merge. */
    @Test
    public void partOfLineMovesBetweenListsAndIsSeparated() throws Exception {
        EditListsActivity edit = openSplit("3");
        ListView top = list(edit, R.id.topListFragment);
        ListView bottom = list(edit, R.id.bottomListFragment);
        clickText(root(edit), "Množství");
        type(edit.findViewById(R.id.numBoardContainerAmount), "0.5");
        clickText(edit.findViewById(R.id.selectAmountDialog), "OK");
        // The entered 0.5 applies to this tap: 2 − 0.5 leaves 1.5 on top and 0.5 below.
        tapRow(top, PIVO);
        assertEquals(Arrays.asList("1,5 " + PIVO), rows(top, COUNT_AND_NAME));
        assertEquals(Arrays.asList("0,5 " + PIVO), rows(bottom, COUNT_AND_NAME));

        // The next tap moves the default single piece again, so top goes from 1.5 to 0.5 and
        // bottom from 0.5 to 1.5.
        tapRow(top, PIVO);
        assertEquals(Arrays.asList("0,5 " + PIVO), rows(top, COUNT_AND_NAME));
        assertEquals(Arrays.asList("1,5 " + PIVO), rows(bottom, COUNT_AND_NAME));
        // The first tap back moves one piece (top 1.5, bottom 0.5). The second moves the leftover
        // 0.5 whole, and the two top rows merge into one row of 2.
        tapRow(bottom, PIVO);
        tapRow(bottom, PIVO);
        assertEquals(Arrays.asList("2 " + PIVO), rows(top, COUNT_AND_NAME));
        assertEquals(Collections.emptyList(), rows(bottom, COUNT_AND_NAME));

        clickText(root(edit), "Množství");
        type(edit.findViewById(R.id.numBoardContainerAmount), "5");
        clickText(edit.findViewById(R.id.selectAmountDialog), "OK");
        // An amount of 5 exceeds the 2 on the row, so the whole row moves down.
        tapRow(top, PIVO);
        assertEquals(Collections.emptyList(), rows(top, COUNT_AND_NAME));
        assertEquals(Arrays.asList("2 " + PIVO), rows(bottom, COUNT_AND_NAME));
        clickText(root(edit), "Množství");
        type(edit.findViewById(R.id.numBoardContainerAmount), "1.5");
        clickText(edit.findViewById(R.id.selectAmountDialog), "OK");
        // Moving 1.5 back leaves 0.5 below, so the sums are 1.5 × 45 = 67.5 and 0.5 × 45 = 22.5.
        tapRow(bottom, PIVO);
        assertEquals("Celkem: 67,50", text(edit, R.id.tvTopSum));
        assertEquals("Celkem: 22,50", text(edit, R.id.tvBottomSum));

        tapRow(targets(edit), "Vytvořit nový");
        type(edit.findViewById(R.id.numBoardContainer), "7");
        click(edit, R.id.btConfirmAccountName);
        waitUntil(edit::isFinishing);
        assertEquals(1.5, pieces(server.getOpenAccount("3")), 1e-9);
        assertEquals(0.5, pieces(server.getOpenAccount("7")), 1e-9);
        JsonObject separate = null;
        // Keeps the last "separate" request; its first item total must be 0.5 × 45 = 22.5.
        for (JsonObject r : server.getRequests())
            if (r.get("command").getAsString().equals("separate"))
                separate = r;
        assertEquals(22.5, separate.getAsJsonArray("items").get(0).getAsJsonObject().get("total").getAsDouble(), 1e-9);
    }
}
