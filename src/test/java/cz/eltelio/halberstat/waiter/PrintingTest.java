/*
 * Robolectric tests of where the order ticket and the payment receipt go once an order is sent or
 * an account is paid. The tests pair fake Bluetooth devices or swap in the stub local printer
 * service, and read either the bytes written to the device or PrinterService.PRINTED. A print that
 * cannot be delivered has to end up in App.unsuccessfulPrint with its text, print type and account
 * details.
 */
package cz.eltelio.halberstat.waiter;

import android.bluetooth.BluetoothSocket;

import cz.eltelio.halberstat.waiter.tool.PrintText;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import stub.woyou.PrinterService;

import static org.junit.Assert.assertEquals;

/** J12: order ticket after GLU and payment receipt on the device's printer. */
public class PrintingTest extends TestBase {

    /**
     * Ticket expected after ordering PLU 201 (one Kofola) on account 3 by the user logged in as
     * Jana.
     */
    private static final String TICKET = "OBJEDNAVKA 3\nObsluha: Jana\n1 x Kofola 0,5 l\n\n";

    private String receipt() {
        // Receipt text as recorded by the server for printer 1.
        return server.getPrintLog(1).get(0).get("text").getAsString();
    }

    @Test
    public void bluetoothPrinterGetsTicketAndReceipt() throws Exception {
        // The local names "imaging" and "uncategorized" match the Bluetooth major device classes
        // 1536 and 7936. Both kinds are used here as printers.
        BluetoothSocket imaging = pairPrinter(1536);
        loggedIn();
        openAccount("3");
        order("201");
        assertEquals(TICKET, printed(imaging));

        // A second device, of the other class, is paired before the payment, and the receipt is
        // expected on it.
        BluetoothSocket uncategorized = pairPrinter(7936);
        openAccount("3");
        payAccountInCash();
        assertEquals(receipt(), printed(uncategorized));
        assertEquals(0, App.unsuccessfulPrint.size());
    }

    @Test
    public void printerThatFailsTheWriteKeepsThePrintAsFailed() throws Exception {
        BluetoothSocket printer = pairPrinter(1536);
        ((ShadowBluetoothSocket) Shadow.extract(printer)).getOutputStreamSink().close();
        loggedIn();
        openAccount("3");
        order("201");
        waitUntil(() -> App.unsuccessfulPrint.size() == 1);
        assertEquals(TICKET, App.unsuccessfulPrint.get(0).getText());
    }

    @Test
    public void withoutPairedPrinterPrintIsKeptAsFailed() throws Exception {
        // A device of this class is not taken as a printer. The ticket is kept as failed, and a
        // toast reports that no printer is paired.
        pairPrinter(1024);
        loggedIn();
        openAccount("3");
        order("201");
        waitUntil(() -> App.unsuccessfulPrint.size() == 1);
        assertEquals("Zažízení není spárováno s žádnou tiskárnou!", ShadowToast.getTextOfLatestToast());
        PrintText failed = App.unsuccessfulPrint.get(0);
        assertEquals(TICKET, failed.getText());
        assertEquals("order", failed.getPrintType());
        assertEquals(Integer.valueOf(1), failed.getAccountId());
        assertEquals("3", failed.getAccountValue());
        // The account price kept with the failed ticket is the ordered Kofola's 39,00.
        assertEquals("39,00", failed.getAccountPrice());
    }

    @Test
    public void localPrinterServiceGetsTicketAndFailedReceiptIsKept() throws Exception {
        useLocalPrinterService();
        loggedIn();
        openAccount("3");
        order("201");
        waitUntil(() -> PrinterService.PRINTED.size() == 1);
        assertEquals(TICKET, PrinterService.PRINTED.get(0));

        // failCode makes the stub service fail the next print, so the receipt is kept as failed
        // and PRINTED stays at the one ticket.
        PrinterService.failCode = 3;
        openAccount("3");
        payAccountInCash();
        waitUntil(() -> App.unsuccessfulPrint.size() == 1);
        PrintText failed = App.unsuccessfulPrint.get(0);
        assertEquals(receipt(), failed.getText());
        assertEquals("payment", failed.getPrintType());
        assertEquals("3", failed.getAccountValue());
        // 129,00 is the account paid: 2 Pivo at 45 plus the Kofola at 39.
        assertEquals("129,00", failed.getAccountPrice());
        assertEquals(1, PrinterService.PRINTED.size());
    }
}
