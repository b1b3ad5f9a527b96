/*
 * Robolectric tests of the payment screen and of Api.pay called directly. Each test opens a server
 * account, enters amounts on the number board, taps payment type buttons and checks the remaining
 * amount and the rows per type. The tests then check what the fake server recorded: the closed or
 * changed account, the printer's log and the request flags. Printed text is checked both on the
 * server's print log and in App.unsuccessfulPrint, or in the stub PrinterService when the local
 * service is used.
 */
package cz.eltelio.halberstat.waiter;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.PaymentActivity;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Payment;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.AccountPayment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.woyou.PrinterService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PaymentTest extends TestBase {

    /**
     * Login, open the account and press payment, then return the PaymentActivity that the main
     * screen started.
     */
    private PaymentActivity openPayment(String account) throws Exception {
        loggedIn();
        openAccount(account);
        click(main, R.id.btPayment);
        return waitNext(main, PaymentActivity.class);
    }

    /** Amount in a payment method row (the row is tagged with the type id). */
    private static String paymentRow(PaymentActivity pay, int typeId) {
        // The row shows the entered amount, followed by its home-currency value in parentheses for
        // a foreign currency, or "-" when nothing is entered.
        return ((TextView) pay.findViewById(R.id.llPaymentTypes).findViewWithTag(String.valueOf(typeId)).findViewById(R.id.tvValue)).getText().toString();
    }

    @Test
    public void payAccountSettlesItOnTheServerAndPrintsTheReceipt() throws Exception {
        PaymentActivity pay = openPayment("3");
        View buttons = pay.findViewById(R.id.llPaymentTypeButtons);
        // Account 3 holds 2 Pivo at 45, so the total is 90.
        assertEquals("90,00", text(pay, R.id.tvTotalPayment));

        type(pay.findViewById(R.id.numBoardContainer), "100");
        clickText(buttons, "Hotovost");
        // Cash of 100 against a total of 90 leaves 90 − 100 = −10.
        assertEquals("-10,00", text(pay, R.id.tvRemainingPayment));
        clickText(root(pay), "Vynulovat");
        assertEquals("90,00", text(pay, R.id.tvRemainingPayment));
        // A lone decimal point is not a number, so the cash button refuses it with a dialog.
        type(pay.findViewById(R.id.numBoardContainer), ".");
        clickText(buttons, "Hotovost");
        assertEquals("Chybný vstup!", dialogMessage());
        // "C" clears the board. The card button with an empty board then takes the whole remaining
        // 90, so the remaining amount drops to 0.
        type(pay.findViewById(R.id.numBoardContainer), "C");
        clickText(buttons, "Karta");
        assertEquals("0,00", text(pay, R.id.tvRemainingPayment));
        // The DPH button puts the reverse-charge line on the receipt, which the receipt check
        // below looks for.
        click(pay, R.id.btChangeDph);
        ((Spinner) pay.findViewById(R.id.spPrinter)).setSelection(1);
        // The spinner position 1 chosen above is the printer whose server print log (id 2) is read
        // after payment; SettingsTest shows the same position-to-id mapping.
        clickText(root(pay), "Zaplatit");

        waitForDialog("Platba proběhla úspěšně");
        assertTrue(pay.isFinishing());
        assertNull(server.getOpenAccount("3"));
        List<JsonObject> receipts = server.getPrintLog(2);
        assertEquals(1, receipts.size());
        String receipt = receipts.get(0).get("text").getAsString();
        assertTrue(receipt, receipt.contains("Karta 90,00\n") && receipt.contains("PRENESENI DANOVE POVINNOSTI"));
        // With no paired Bluetooth printer, the local copy of the same receipt ends up in
        // App.unsuccessfulPrint.
        waitUntil(() -> !App.unsuccessfulPrint.isEmpty());
        assertEquals(receipt, App.unsuccessfulPrint.get(0).getText());
        assertNull(App.active.account);
    }

    @Test
    public void billPreviewIsPrintedAndScannedCustomerCardIsAssigned() throws Exception {
        // The local printer service stub records each printed text in PrinterService.PRINTED.
        useLocalPrinterService();
        PaymentActivity pay = openPayment("3");

        clickText(root(pay), "Náhled");
        waitUntil(() -> PrinterService.PRINTED.size() == 1);
        assertEquals("UCET 3 (nahled)\nPivo 0,5 l  2 x 45,00 = 90,00\nCELKEM 90,00\n", PrinterService.PRINTED.get(0));

        // An unknown barcode leads to the "not found" dialog. A known one asks for confirmation
        // with the customer's name and note.
        scanBarcode(pay, "Zákazník", "8590000000000");
        waitForDialog("Zákazník nenalezen");
        scanBarcode(pay, "Zákazník", "8594001234567");
        waitForDialog("Přiřadit zákazníka Jan Novák (stálý host)?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wait covers both the server update and the local account's customer id, since each
        // arrives separately after the confirmation.
        waitUntil(() -> server.getOpenAccount("3").has("idCust") && App.active.account.getIdCust() != null);
        assertEquals(5, server.getOpenAccount("3").get("idCust").getAsInt());
        assertEquals("Jan Novák", App.active.account.getCustName());
        // Assigning a customer leaves the amount still to pay at 90.
        assertEquals("90,00", text(pay, R.id.tvRemainingPayment));
    }

    /** A server with a single payment type: its button is shown. */
    @Test
    public void singlePaymentTypeHasItsButton() throws Exception {
        loggedIn();
        // Removes every payment type but the first from the loaded catalogue before the payment
        // screen builds its buttons.
        App.data.getPayments().subList(1, App.data.getPayments().size()).clear();
        openAccount("3");
        click(main, R.id.btPayment);
        PaymentActivity pay = waitNext(main, PaymentActivity.class);
        payInCash(pay);
        waitUntil(pay::isFinishing);
    }

    @Test
    public void foreignCurrencyCountsAtItsRateTowardsTheRemainingAmount() throws Exception {
        PaymentActivity pay = openPayment("3");
        View buttons = pay.findViewById(R.id.llPaymentTypeButtons);

        type(pay.findViewById(R.id.numBoardContainer), "2");
        clickText(buttons, "EUR");
        // 2 EUR counts as 50, so the rate is 25, and 90 − 50 = 40 remains.
        assertEquals("2,00 (50,00)", paymentRow(pay, 3));
        assertEquals("40,00", text(pay, R.id.tvRemainingPayment));
        clickText(root(pay), "Zaplatit");
        // Paying is refused while the entered amounts do not cover the total.
        assertEquals("Zaplacená částka nepokrývá celý účet!", dialogMessage());

        // With an empty board the EUR button adds the remaining 40 / 25 = 1.60 EUR, giving 3.60
        // EUR worth 90 and leaving 0.
        clickText(buttons, "EUR");
        assertEquals("3,60 (90,00)", paymentRow(pay, 3));
        assertEquals("0,00", text(pay, R.id.tvRemainingPayment));
        assertEquals("-", paymentRow(pay, 1));
        clickText(root(pay), "Zaplatit");
        waitUntil(pay::isFinishing);
        String receipt = server.getPrintLog(1).get(0).get("text").getAsString();
        assertTrue(receipt, receipt.contains("EUR 3,60 (90,00)\n"));
    }

    /** whole = the account's whole quantity is paid; with a fractional quantity (0,5 l) it must not be rounded. */
    @Test
    public void paymentIsWholeOnlyWhenAllPiecesArePaid() throws Exception {
        loggedIn();
        openAccount("3");
        // Ordering 0.5 of PLU 101 gives account 3 a second Pivo line beside the two whole pieces.
        // Reopening the account loads both lines into App.active.account.
        order("0.5x101");
        openAccount("3");
        List<Item> order = App.active.account.getOrder();
        assertEquals(2, order.size());

        // Paying only the first line (2 × 45 = 90) leaves 0.5 piece open on the server.
        pay(new ArrayList<>(order.subList(0, 1)), 90);
        assertEquals(0.5, pieces(server.getOpenAccount("3")), 1e-9);
        // The second call passes both lines and pays 0.5 × 45 = 22.5, which closes the account.
        pay(order, 22.5);
        assertNull(server.getOpenAccount("3"));
        List<Boolean> whole = new ArrayList<>();
        // Collects the account's "whole" flag from every request that carried a payment, in the
        // order they were sent.
        for (JsonObject r : server.getRequests())
            if (r.has("payment"))
                whole.add(r.getAsJsonObject("account").get("whole").getAsBoolean());
        assertEquals(Arrays.asList(false, true), whole);
    }

    /**
     * Calls Api.pay without the payment screen, with one cash payment of type id 1 at rate 1.0
     * covering the given amount.
     */
    private void pay(List<Item> items, double cash) throws Exception {
        Payment hotovost = new Payment(1, "Hotovost", 1.0);
        hotovost.setAmount(cash);
        // The one-element array lets the anonymous callback hand the reply back to this method.
        final String[] reply = new String[1];
        Api.pay(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                reply[0] = message;
            }

            @Override
            public void connectionFailed() {
                // A connection failure stores a marker text, so the wait still ends and the
                // assertion shows what came back.
                reply[0] = "failed";
            }
        }, App.active.account, 1, false, new AccountPayment(cash, Collections.singletonList(hotovost)), items);
        waitUntil(() -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"result\":\"ok\""));
    }
}
