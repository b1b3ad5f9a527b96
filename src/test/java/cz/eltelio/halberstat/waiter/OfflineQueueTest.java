/*
 * Covers requests queued in Api.QUEUE while the server cannot be reached, and how they are sent
 * again. Orders and payments sent with the server stopped are queued with a toast, and the main
 * screen shows the queue count and colours its sync indicator. The queue is resent either by
 * tapping that indicator or when a connectivity broadcast reports a network. Tests start and stop
 * the shared server between steps, so where those calls fall decides which requests go through.
 */
package cz.eltelio.halberstat.waiter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;
import cz.eltelio.halberstat.waiter.api.Api;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineQueueTest extends TestBase {

    private static final String QUEUED = "Server je nedostupný, požadavek byl zařazen do fronty";

    /**
     * Reads a view's background colour, which works only if the background is a ColorDrawable.
     */
    private static int color(MainActivity main, int view) {
        return ((ColorDrawable) main.findViewById(view).getBackground()).getColor();
    }

    /** Kofola (PLU 201) on account "3" and GLU while the server is down. */
    private void orderWhileServerIsDown() throws Exception {
        plu("201");
        server.stop();
        click(main, R.id.btGlu);
        waitUntil(() -> QUEUED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Api.QUEUE.size());
    }

    @Test
    public void orderAndPaymentQueuedOfflineAreResentBySyncTap() throws Exception {
        loggedIn();
        openAccount("3");
        orderWhileServerIsDown();
        assertEquals("1", text(main, R.id.tvQueueIndicator));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvQueueIndicator).getVisibility());
        // One queued request shows as "1" with the orange colour.
        assertEquals(main.getResources().getColor(R.color.orange), color(main, R.id.syncIndicator));

        // The server runs only while the payment screen opens and is stopped before paying, so the
        // cash payment is queued too.
        server.start();
        click(main, R.id.btPayment);
        PaymentActivity pay = waitNext(main, PaymentActivity.class);
        server.stop();
        payInCash(pay);
        backToMain(pay);
        assertEquals(QUEUED, ShadowToast.getTextOfLatestToast());
        assertEquals(2, Api.QUEUE.size());
        assertEquals("2", text(main, R.id.tvQueueIndicator));
        // The server still has only the two Pivo on account "3"; the queued Kofola has not reached
        // it.
        assertEquals(2, pieces(server.getOpenAccount("3")), 0);
        // A sync tap while the server is down turns the indicator red and keeps both requests.
        click(main, R.id.syncIndicator);
        waitUntil(() -> main.getResources().getColor(R.color.red) == color(main, R.id.syncIndicator));
        waitUntil(() -> Api.QUEUE.size() == 2);

        server.start();
        // With the database down the sync fails as well, and the queue keeps 2.
        server.setDatabaseDown(true);
        click(main, R.id.syncIndicator);
        settle();
        assertEquals(2, Api.QUEUE.size());
        server.setDatabaseDown(false);
        click(main, R.id.syncIndicator);
        // Once resent, the order and the payment reach the server: account 3 is closed, the count
        // drops to 0 and the indicator turns green.
        waitUntil(() -> server.getOpenAccount("3") == null && "0".equals(text(main, R.id.tvQueueIndicator)));
        assertEquals(main.getResources().getColor(R.color.green), color(main, R.id.syncIndicator));
        assertTrue(Api.QUEUE == null || Api.QUEUE.isEmpty());
        String receipt = server.getPrintLog(1).get(0).get("text").getAsString();
        // Receipt arithmetic: 2 × 45,00 = 90,00 plus 1 × 39,00 gives 129,00, so the queued Kofola
        // was added before the payment closed the account.
        assertTrue(receipt, receipt.contains("Pivo 0,5 l  2 x 45,00 = 90,00\nKofola 0,5 l  1 x 39,00 = 39,00\nCELKEM 129,00\n"));
    }

    /** A server that hangs up without answering counts as unreachable: the order is queued. */
    @Test
    public void orderAnsweredByHangUpIsQueued() throws Exception {
        loggedIn();
        openAccount("3");
        plu("201");
        server.stop();
        // The socket accepts one connection and closes it without writing a reply.
        // Try-with-resources closes the socket once the toast has shown.
        try (ServerSocket hangUp = new ServerSocket(695)) {
            new Thread(() -> {
                try {
                    hangUp.accept().close();
                } catch (IOException ignored) {
                }
            }).start();
            click(main, R.id.btGlu);
            waitUntil(() -> QUEUED.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(1, Api.QUEUE.size());
    }

    @Test
    public void connectivityChangeColoursWifiIndicatorAndResendsQueue() throws Exception {
        loggedIn();
        openAccount("3");
        orderWhileServerIsDown();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, the broadcast turns the wifi indicator red.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(main.getResources().getColor(R.color.red), color(main, R.id.wifiIndicator));

        server.start();
        // A connected Wi-Fi network turns it green and triggers a resend. The server's account 3
        // then has 3 pieces, the two Pivo plus the queued Kofola, and Api.QUEUE is null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(main.getResources().getColor(R.color.green), color(main, R.id.wifiIndicator));
        waitUntil(() -> pieces(server.getOpenAccount("3")) == 3);
        assertNull(Api.QUEUE);
    }
}
