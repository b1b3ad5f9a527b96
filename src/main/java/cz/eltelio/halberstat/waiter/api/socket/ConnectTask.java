/*
 * Runs one TcpClient exchange off the main thread. Each execute argument is sent as one message,
 * and the joined reply, or a failure, is reported to the listener on the main thread.
 */
package cz.eltelio.halberstat.waiter.api.socket;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ConnectTask extends AsyncTask<String, String, String> {

    TcpClient.OnMessageReceived socketListener;
    private TcpClient mTcpClient;

    public ConnectTask(TcpClient.OnMessageReceived listener) {
        socketListener = listener;
    }

    @Override
    protected String doInBackground(String... messages) {
        mTcpClient = new TcpClient();
        List<String> msgs = new ArrayList<>();
        for (int i = 0; i < messages.length; i++) {
            msgs.add(messages[i]);
        }
        return mTcpClient.run(msgs);
    }

    @Override
    protected void onPostExecute(String reply) {
        // The client is stopped before the listener runs. A null reply comes from run when the
        // server address is empty, the connection or a read fails, or the server closes early, and
        // it is reported as connectionFailed.
        mTcpClient.stopClient();
        if (reply != null) {
            socketListener.messageReceived(reply);
        } else {
            socketListener.connectionFailed();
        }
    }
}
