/*
 * Robolectric tests that drive the waiter's ordering screen through its views. Each test logs in,
 * opens an account, enters PLU strings or storno taps, and checks the list rows and the sum. The
 * tests then press the send button and check the ticket text that reached App.unsuccessfulPrint,
 * along with the account stored by the fake server. The static state in App and Active carries
 * over between these steps, so each test keeps the order login, open account, enter, send.
 */
package cz.eltelio.halberstat.waiter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.NewAccountActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OrderingTest extends TestBase {

    /**
     * Counts live threads named with the "Timer-" prefix that java.util.Timer gives its worker
     * threads. The idle-timer test compares this count before and after pause and resume cycles.
     */
    private static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-") && t.isAlive())
                n++;
        return n;
    }

    /** GLU; returns the order text that reached printing (with no paired printer it ends up in App.unsuccessfulPrint). */
    private String glu() throws Exception {
        click(main, R.id.btGlu);
        // The wait ends only when the account selection dialog is visible and exactly one print
        // has failed, so the ticket read from index 0 is the one this send produced.
        waitUntil(() -> main.findViewById(R.id.preferredAccountSelectionDialog).getVisibility() == View.VISIBLE
                && App.unsuccessfulPrint.size() == 1);
        return App.unsuccessfulPrint.get(0).getText();
    }

    @Test
    public void orderIsStoredTicketGoesToPrintingAndAccountSelectionFollows() throws Exception {
        loggedIn();
        openAccount("3");
        plu("2x201");
        plu("102");
        // Account 3 already holds a line of 2 Pivo 0,5 l at 45. "2x201" adds two Kofola and "102"
        // adds one Pivo 0,3 l, so the sum is 2×45 + 2×39 + 32 = 200.
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00", "2 Kofola 0,5 l 39,00", "1 Pivo 0,3 l 32,00"), orderRows());
        assertEquals("Celkem: 200,00", text(main, R.id.tvSum));
        assertEquals("Odeslat", text(main, R.id.btGlu));

        // The ticket lists only the lines entered in this session. The Pivo 0,5 l that was already
        // on the account is left out.
        assertEquals("OBJEDNAVKA 3\nObsluha: Jana\n2 x Kofola 0,5 l\n1 x Pivo 0,3 l\n\n", glu());
        // Sending the order clears the active account, so the edit and payment clicks that follow
        // have no open account to act on.
        assertNull(Active.account);
        click(main, R.id.btEdit);
        click(main, R.id.btPayment);
        JsonObject account = server.getOpenAccount("3");
        assertEquals(200.0, account.get("total").getAsDouble(), 0.001);
        // The server's lock on account 3 has to drop back to 0 once the account is no longer open
        // on this device.
        waitUntil(() -> server.getOpenAccount("3").get("lock").getAsInt() == 0);
    }

    @Test
    public void pluInputForms() throws Exception {
        loggedIn();
        openAccount("3");
        plu("101");
        plu("2.5x102");
        plu("3x50x303");
        plu("1x60x303");
        plu("2x303");
        // The rows expected here come from these inputs. "101" gives one piece at list price and
        // "2.5x102" gives a fractional count of 2.5. "3x50x303" and "1x60x303" give a count and an
        // entered price. "2x303" ends up as one piece at 2,00.
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00", "1 Pivo 0,5 l 45,00", "2,5 Pivo 0,3 l 32,00",
                "3 Denní menu 50,00", "1 Denní menu 60,00", "1 Denní menu 2,00"), orderRows());
        // 90 (already on the account) + 45 + 2.5×32 + 3×50 + 60 + 2 = 427.
        assertEquals("Celkem: 427,00", text(main, R.id.tvSum));
    }

    @Test
    public void badInputAndUnknownPluAreRefused() throws Exception {
        loggedIn();
        openAccount("3");
        // Each pair is an input and the dialog message it must raise. An unknown PLU in any of the
        // three forms gives "not found". A zero count, missing parts, a price on a priced item,
        // too many parts or a fractional PLU give "bad input".
        String[][] cases = {{"999", "Položka nebyla nalezena!"}, {"2x999", "Položka nebyla nalezena!"},
                {"1x5x999", "Položka nebyla nalezena!"}, {"0x101", "Chybný vstup!"}, {"2x", "Chybný vstup!"},
                {"x101", "Chybný vstup!"}, {"2x50x101", "Chybný vstup!"}, {"1x1x1x101", "Chybný vstup!"},
                {"1.2.3", "Chybný vstup!"}, {"2x1.5", "Chybný vstup!"}, {"1x5x1.5", "Chybný vstup!"}};
        for (String[] c : cases) {
            plu(c[0]);
            waitForDialog(c[1]);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // A refused input stays in the field instead of being cleared, so the same text is
            // shown after the dialog is dismissed.
            assertEquals(c[0], text(main, R.id.etInput));
        }
        // After all refused inputs the account still has only its original line.
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00"), orderRows());
    }

    @Test
    public void stornoOfOneOrderedPiece() throws Exception {
        loggedIn();
        openAccount("3");
        click(main, R.id.btStorno);
        // One storno press followed by a tap on the ordered line adds a negative line for one
        // piece, so the sum falls from 90 to 45.
        rowViews(main.findViewById(R.id.listView)).get(0).performClick();
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00", "-1 Pivo 0,5 l 45,00"), orderRows());
        assertEquals("Celkem: 45,00", text(main, R.id.tvSum));
        // App.storno is expected back at 0 once the row tap has used it.
        assertEquals(0, App.storno);
        assertEquals("OBJEDNAVKA 3\nObsluha: Jana\nSTORNO 1 x Pivo 0,5 l\n\n", glu());
        JsonObject account = server.getOpenAccount("3");
        // The server keeps the stornoed line with its count lowered from 2 to 1.
        assertEquals(1.0, account.getAsJsonArray("items").get(0).getAsJsonObject().get("count").getAsDouble(), 0.001);
    }

    /** A row view reused for a new line must not storno the ordered line it showed before. */
    @Test
    public void reusedRowOfOrderedLineDoesNotStornoIt() throws Exception {
        loggedIn();
        openAccount("3");
        plu("201");
        ListView list = main.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        // The recycled row is given a parent view before the long click, as a row shown in the
        // list would have.
        new FrameLayout(main).addView(row);
        click(main, R.id.btStorno);
        // A long click on the recycled row in storno mode must leave both lines as they are; no
        // negative row appears.
        row.performLongClick();
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00", "1 Kofola 0,5 l 39,00"), orderRows());
    }

    @Test
    public void stornoOfAllOrderedPieces() throws Exception {
        loggedIn();
        openAccount("3");
        click(main, R.id.btStorno);
        // Two storno presses before the row tap storno both ordered pieces, so the sum is 90 − 90
        // = 0 and the server drops the line.
        click(main, R.id.btStorno);
        rowViews(main.findViewById(R.id.listView)).get(0).performClick();
        assertEquals(Arrays.asList("2 Pivo 0,5 l 45,00", "-2 Pivo 0,5 l 45,00"), orderRows());
        assertEquals("Celkem: 0,00", text(main, R.id.tvSum));
        assertEquals("OBJEDNAVKA 3\nObsluha: Jana\nSTORNO 2 x Pivo 0,5 l\n\n", glu());
        assertEquals(0, server.getOpenAccount("3").getAsJsonArray("items").size());
    }

    @Test
    public void idleTimerSendsPendingOrderOfNewAccount() throws Exception {
        // The idle timer period is in milliseconds here: 300 ms, compared with the 120000 that
        // SettingsTest shows for a "2m" choice.
        PreferenceTool.getInstance().setTimerPeriod(300);
        NewAccountActivity screen = openNewAccount();
        type(screen.findViewById(R.id.numBoardContainer), "7");
        clickText(root(screen), "OK");
        backToMain(screen);
        int timers = timerThreads();
        // Two pause and resume cycles must not leave extra Timer threads behind. The wait below
        // expects the count to return to what it was before the cycles.
        mainController.pause().resume().pause().resume();
        waitUntil(() -> timerThreads() == timers);
        plu("101");

        // No send button is pressed. The idle timer alone must send the new line of account 7,
        // clear the active account and print the ticket.
        waitUntil(() -> Active.account == null && App.unsuccessfulPrint.size() == 1);
        assertEquals(45.0, server.getOpenAccount("7").get("total").getAsDouble(), 0.001);
        assertEquals("OBJEDNAVKA 7\nObsluha: Jana\n1 x Pivo 0,5 l\n\n", App.unsuccessfulPrint.get(0).getText());
    }
}
