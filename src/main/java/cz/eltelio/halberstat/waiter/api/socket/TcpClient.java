package cz.eltelio.halberstat.waiter.api.socket;

import android.util.Log;

import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.Utils;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

public class TcpClient {

    /**
     * Milliseconds passed to setSoTimeout: a readLine waiting longer than 35 s throws, and run
     * returns null.
     */
    public static final int TIMEOUT = 35000;
    public static String SERVER_IP = "";
    public static int SERVER_PORT = -1;

    // used to send messages
    private PrintWriter mBufferOut;
    // used to read messages from the server
    private BufferedReader mBufferIn;
    private String mServerMessage;

    /**
     * Reads the server address from the preferences and sets the server port
     */
    public TcpClient() {
        SERVER_IP = PreferenceTool.getInstance().getServerIp();
        // SERVER_IP and SERVER_PORT are static, so each new client overwrites them for every
        // instance.
        SERVER_PORT = 695;
    }

    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public void sendMessage(String message) {
        // The message is dropped silently if this is called before run opens the stream, after
        // stopClient, or after an earlier write error.
        if (mBufferOut != null && !mBufferOut.checkError()) {
            mBufferOut.println(message);
            Log.i("TCP", "Client: Sent message: '" + message + "'");
            mBufferOut.flush();
        }
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient() {
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        // After this, sendMessage does nothing until the next run creates new streams.
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    /**
     * Blocking call: opens one connection, sends the messages in order and reads one reply line
     * after each. Returns the replies joined, or null on any failure.
     */
    public String run(List<String> msgs) {

        try {
            // With an empty address or a negative port, no connection is attempted and null is
            // returned.
            if (SERVER_PORT > -1 && !SERVER_IP.isEmpty()) {
                InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

                //create a socket to make the connection with the server
                Socket socket = new Socket(serverAddr, SERVER_PORT);
                socket.setSoTimeout(TIMEOUT);

                try {
                    //sends the message to the server
                    mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);

                    //receives the message which the server sends back
                    mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));

                    // each sent message is answered by one line from the server
                    StringBuffer replies = new StringBuffer();

                    for (int i = 0; i < msgs.size(); i++) {
                        Logger.logLine(Logger.LogTag.Communication, "Odesláno: " + msgs.get(i));
                        sendMessage(msgs.get(i));
                        // Replies are joined without separators, so replies "A" and "B" give "AB".
                        // A server that closes the stream before answering is a failure (null).
                        String reply = mBufferIn.readLine();
                        if (reply == null) return null;
                        replies.append(reply);
                    }

                    mServerMessage = replies.toString();

                    Logger.logLine(Logger.LogTag.Communication, "Přijato: " + mServerMessage);

                    socket.close();

                    return mServerMessage;

                } catch (Exception e) {

                    Logger.logLine(Logger.LogTag.Communication, "Chyba komunikace: " + Utils.exceptionStackTraceToStr(e));
                    // This catch does not rethrow, so the outer catch sees only failures from
                    // lookup, connect, setSoTimeout or the close in finally.
                    return null;

                } finally {
                    //the socket must be closed. It is not possible to reconnect to this socket
                    // after it is closed, which means a new socket instance has to be created.
                    socket.close();
                }
            }

        } catch (Exception e) {

            Logger.logLine(Logger.LogTag.Communication, "Chyba komunikace: " + Utils.exceptionStackTraceToStr(e));

            Log.e("TCP", "Client: Error", e);

        }

        return null;

    }

    // Callback for the result of the communication with the server
    public interface OnMessageReceived {

        void messageReceived(String message);

        void connectionFailed();
    }
}
