package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.eltelio.halberstat.waiter.App;

/**
 * Asynchronously sends text to a bluetooth printer so that the caller is not blocked. Failed prints are kept in
 * {@link App#unsuccessfulPrint}.
 */
public class PrintTask extends AsyncTask<Void, Void, String> {

    String text;
    Context context;
    PrintListener listener;
    PrinterUtils utils;
    String printType;
    Integer accountId;
    String accountValue;
    String accountPrice;

    public PrintTask(Context context, String text, String printType, Integer accountId, String accountValue, String accountPrice) {
        this.text = text;
        this.context = context;
        this.accountValue = accountValue;
        this.accountPrice = accountPrice;
        this.printType = printType;
        this.accountId = accountId;
    }

    public PrintListener getListener() {
        return listener;
    }

    public void setListener(PrintListener listener) {
        this.listener = listener;
    }

    /**
     * Interface used to post process after print is done.
     */
    public interface PrintListener {
        void onPrintFinished();
    }

    @Override
    protected String doInBackground(Void... params) {
        // A new PrinterUtils is created for every task, so each print opens its own connection.
        utils = new PrinterUtils();
        // Null means the text was written to the printer; a failed connection or write gives the
        // message.
        return utils.print(context, text);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        // Runs on the UI thread, so the toast and the addition to App.unsuccessfulPrint happen
        // there.
        if (errorMessage != null) {
            PrintText pt = new PrintText(text, printType, accountId, accountValue, accountPrice);
            App.unsuccessfulPrint.add(pt);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }

        // Called whether or not printing failed.
        if (listener != null) {
            listener.onPrintFinished();
        }
    }
}
