/*
 * Checks the screen that lists failed prints, where each entry can be sent again to the device's
 * own printer or to the server's printer, or deleted. A test first fills App.unsuccessfulPrint by
 * ordering and paying while no printer works. It then opens the list from the main screen's print
 * icon and works through it with resend, comparing rows() after each step. The screen field must
 * be set before rows or resend is called.
 */
package cz.eltelio.halberstat.waiter;

import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.ListView;

import cz.eltelio.halberstat.waiter.activity.UnsuccessfulPrintActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stub.woyou.PrinterService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13: failed prints from the main screen, sent again to the own printer or to the server's printer, or deleted. */
public class FailedPrintsTest extends TestBase {

    private UnsuccessfulPrintActivity screen;

    /**
     * Builds one string per row, made of the type and account followed by the value. The type text
     * is cut at its first " z ".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(screen.findViewById(R.id.lvUnsuccessfulPrints)))
            rows.add(text(row, R.id.tvDateAndType).replaceAll(" z .*", "") + " " + text(row, R.id.tvValueAndPrice));
        return rows;
    }

    /** Taps the print in the list and the choice in the menu; waits until the menu closes. */
    private void resend(String row, String choice) throws Exception {
        shadowOf((ListView) screen.findViewById(R.id.lvUnsuccessfulPrints)).clickFirstItemContainingText(row);
        View dialog = screen.findViewById(R.id.printChoiceDialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        shadowOf((ListView) screen.findViewById(R.id.lvPrintChoices)).clickFirstItemContainingText(choice);
        waitUntil(() -> dialog.getVisibility() == View.GONE);
    }

    @Test
    public void failedPrintsGoToOwnPrinterToServerPrinterOrAreDeleted() throws Exception {
        loggedIn();
        openAccount("3");
        order("201");
        openAccount("3");
        order("102");
        openAccount("3");
        payAccountInCash();
        // Two orders and the payment each fail to print, giving three entries. The payment's
        // 161,00 is the 90,00 already on account 3 plus 39,00 and 32,00.
        waitUntil(() -> App.unsuccessfulPrint.size() == 3);
        String kofola = App.unsuccessfulPrint.get(0).getText();
        String receipt = App.unsuccessfulPrint.get(2).getText();

        click(main, R.id.ivPrint);
        mainController.pause();
        screen = next(main, UnsuccessfulPrintActivity.class);
        assertEquals("[Objednávka Účet 3/39,00, Objednávka Účet 3/32,00, Platba Účet 3/161,00]", rows().toString());

        // Choosing "Kuchyně" sends the payment print to the server. The server logs the same text
        // under account id 1, and the row disappears.
        resend("Platba", "Kuchyně");
        JsonObject served = server.getPrintLog(2).get(0);
        assertEquals(receipt, served.get("text").getAsString());
        assertEquals(1, served.get("accountId").getAsInt());
        assertEquals("[Objednávka Účet 3/39,00, Objednávka Účet 3/32,00]", rows().toString());

        resend("3/32,00", "Smazat");
        assertEquals("[Objednávka Účet 3/39,00]", rows().toString());

        // No Bluetooth printer is paired yet, so this resend fails and the row stays.
        resend("3/39,00", "Moje Bluetooth tiskárna");
        assertEquals("[Objednávka Účet 3/39,00]", rows().toString());

        // Once a printer is paired, the same choice prints the Kofola order text and empties the
        // list.
        BluetoothSocket printer = pairPrinter(1536);
        resend("3/39,00", "Moje Bluetooth tiskárna");
        assertEquals(kofola, printed(printer));
        assertEquals("[]", rows().toString());
    }

    @Test
    public void failedPrintGoesAgainToTheBuiltInPrinter() throws Exception {
        useLocalPrinterService();
        // failCode 3 makes the built-in printer service fail, so the order lands in the failed
        // list and its first resend fails too. With failCode 0 the second resend prints and the
        // row goes.
        PrinterService.failCode = 3;
        loggedIn();
        openAccount("3");
        order("201");
        waitUntil(() -> App.unsuccessfulPrint.size() == 1);
        click(main, R.id.ivPrint);
        mainController.pause();
        screen = next(main, UnsuccessfulPrintActivity.class);

        resend("3/39,00", "Moje Bluetooth tiskárna");
        assertEquals("[Objednávka Účet 3/39,00]", rows().toString());
        PrinterService.failCode = 0;
        resend("3/39,00", "Moje Bluetooth tiskárna");
        waitUntil(() -> PrinterService.PRINTED.size() == 1);
        assertEquals("[]", rows().toString());
    }
}
