package cz.eltelio.halberstat.waiter.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Print resource utilized to handle bluetooth resources.
 */
public class PrinterUtils {

    /**
     * One instance serves one print. print() sets up the device, socket and worker thread, and the
     * worker closes them again.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    volatile boolean stopWorker;
    // set by the worker thread when writing the text to the printer failed
    volatile boolean sendFailed;

    /**
     * Interface used to get feedback from worker thread.
     *
     * @see #onThreadStarted()
     */
    public interface ConnectionListener {
        void onThreadStarted();
    }


    /**
     * Sending text to printer.
     *
     * @param context Application context.
     * @param text    text to send to printer.
     * @return if is successful returns null. Else error message is returned which is showed to user.
     */
    public String print(final Context context, final String text) {
        String result = null;
        // isPrinter() also picks mmDevice, which openConnection needs, so it must run first.
        if (isPrinter()) {
            try {

                // openConnection returns as soon as the worker thread starts. Sending and closing
                // happen on that thread, which is awaited so that a failed write is reported too.
                openConnection(context, new ConnectionListener() {
                    @Override
                    public void onThreadStarted() {
                        sendData(text);
                        closeConnection();
                    }
                });
                if (workerThread != null) workerThread.join();
                if (sendFailed) result = "Nepodařilo se spojit s tiskárnou!";
            } catch (Exception e) {
                Log.d("PRINT", "Print failed", e);
                // This message is shown to the user by PrintTask.
                result = "Nepodařilo se spojit s tiskárnou!";
            }
        } else {
            result = "Zažízení není spárováno s žádnou tiskárnou!";
        }
        return result;
    }

    /**
     * Construct a Socket to printer and calls listener when done.
     *
     * @param context  Application context.
     * @param listener listener called when the connection is opened.
     */
    private void openConnection(Context context, final ConnectionListener listener) throws Exception {
        // If a socket is already connected, nothing is done and the listener is never called, so
        // nothing is sent.
        if (mmSocket == null || !mmSocket.isConnected()) {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            try {
                mmSocket.connect();
            } catch (IOException ex) {
                Log.e("PRINT", "Print socket connection failed, trying fallback ...");
                try {
                    mmSocket.close();
                    // The fallback calls the hidden createRfcommSocket(int) by reflection on
                    // RFCOMM channel 1, skipping the service lookup by UUID.
                    mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice, 1);
                    mmSocket.connect();
                } catch (Exception e) {
                    Log.e("PRINT", "Print socket fallback failed!");
                    closeConnection();
                    // Wrapped and rethrown so print() reports the failure to the user.
                    throw new IOException(e);
                }
            }
            // Streams are taken only after a successful connect; the worker thread polls
            // mmInputStream.
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            Log.d("PRINT", "Socket connected");
            listenForData(context, listener);
        }
    }

    /**
     * Starts new thread which notifies the listener and then listens to the printer. If a line is received
     * a toast is shown.
     *
     * @param context  Application context.
     * @param listener listener to notify.
     */
    private void listenForData(final Context context, final ConnectionListener listener) {
        try {
            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Reset for each connection so a stop flag left set by closeConnection does not end
            // the new worker at once.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    Log.d("PRINT", "Print thread started");
                    // The listener runs on the worker thread before the read loop. In print() it
                    // sends and then closes, setting stopWorker, so the loop usually ends right
                    // after.
                    listener.onThreadStarted();

                    // Polls available() instead of blocking in read(), so the stop flag is
                    // noticed; the loop spins while no bytes arrive.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                Log.d("PRINT", "Some bytes found");
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Each newline ends a line: the bytes collected so far are
                                    // decoded as US-ASCII and logged, and the buffer restarts at
                                    // 0. The newline itself is not kept.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        Log.d("PRINT", data);
                                        readBufferPosition = 0;
                                        Toast.makeText(context, "Tisk zahájen.", Toast.LENGTH_LONG).show();
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            Log.d("PRINT", "Stopping print thread with exception", ex);
                            // Closing the streams in closeConnection can also end the loop through
                            // this path.
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (Exception e) {
            Log.d("PRINT", "Print failed", e);
        }
    }

    /**
     * Sends the text to printer.
     *
     * @param text text to print.
     * @see #print(Context, String)
     */
    private void sendData(String text) {
        try {
            // getBytes() uses the platform default charset, and those bytes go to the printer
            // unchanged.
            mmOutputStream.write(text.getBytes());
            mmOutputStream.flush();
            Log.d("PRINT", "Data write");
        } catch (Exception e) {
            Log.d("PRINT", "Print failed", e);
            sendFailed = true;
        }
    }

    /**
     * Closes current connections to printer.
     *
     * @see #print(Context, String)
     */
    private void closeConnection() {
        try {
            // Set first so the worker loop stops before the streams it polls are closed.
            stopWorker = true;
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
            if (mmInputStream != null) {
                mmInputStream.close();
            }
            if (mmSocket != null) {
                mmSocket.close();
            }
        } catch (Exception e) {
            Log.d("PRINT", "Print failed", e);
        }
    }

    /**
     * Finds printer in device. If is printer is found then it is assumed this printer will be used.
     *
     * @return true is printer is found.
     */
    public boolean isPrinter() {
        boolean result = false;
        // Rescans the bonded devices on every call and overwrites mmDevice.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> pairedDevicesList = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice bt : pairedDevices) {
            if (isBluetoothPrinter(bt)) {
                pairedDevicesList.add(bt);
            }
        }
        if (pairedDevicesList != null && !pairedDevicesList.isEmpty()) {
            // The first match is used. The bonded set has no defined order, so with several
            // printers paired the choice may vary.
            mmDevice = pairedDevicesList.get(0);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Checks if device major class is imaging (1536) or uncategorized (7936).
     *
     * @param bluetoothDevice device to check class.
     * @return true if device major class is one of the classes accepted as printer.
     */
    private static boolean isBluetoothPrinter(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == 1536 || bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == 7936;
    }
}
