package cz.eltelio.halberstat.waiter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;

import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Průchody obrazovkami, po kterých aplikace tiskne (objednávka a platba účtu "3" na hlavní
 * obrazovce), a spárovaná Bluetooth tiskárna ze stínů Robolectricu.
 */
public abstract class PrintingBase extends TestBase {

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    protected void startLoggedIn() throws Exception {
        mainController = WaiterSteps.loggedIn();
        main = mainController.get();
    }

    protected void openAccount(String value) throws Exception {
        WaiterSteps.openAccount(mainController, value);
    }

    /** PLU na klávesnici hlavní obrazovky, tlačítko PLU a odeslání objednávky (GLU). */
    protected void order(String plu) throws Exception {
        WaiterSteps.type(main.findViewById(R.id.numBoardContainer), plu);
        click(main, R.id.btPlu);
        click(main, R.id.btGlu);
        waitUntil(() -> App.active.account == null);
    }

    /** Platba celého účtu hotově (Platba, Hotovost, Zaplatit). */
    protected void pay() throws Exception {
        click(main, R.id.btPayment);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        mainController.pause();
        PaymentActivity payment = next(main, PaymentActivity.class);
        mainController.stop();
        clickText(payment.findViewById(R.id.llPaymentTypeButtons), "Hotovost");
        clickText(payment.getWindow().getDecorView(), "Zaplatit");
        waitUntil(payment::isFinishing);
        mainController.restart().resume();
    }

    /** Spárovaná tiskárna s danou hlavní třídou zařízení; vrátí její (nový) RFCOMM socket. */
    protected static BluetoothSocket pairPrinter(int majorClass) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothDevice.reset();
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** Text, který aplikace zapsala do socketu tiskárny a socket pak zavřela. */
    protected static String printed(BluetoothSocket socket) throws Exception {
        PipedInputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        waitUntil(() -> sink.available() > 0 && !socket.isConnected());
        byte[] bytes = new byte[sink.available()];
        int n = 0;
        while (n < bytes.length)
            n += sink.read(bytes, n, bytes.length - n);
        return new String(bytes, Charset.defaultCharset());
    }
}
