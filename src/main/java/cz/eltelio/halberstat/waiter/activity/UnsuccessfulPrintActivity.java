/*
 * Shows the app-wide list of prints that failed earlier and lets the user retry or delete each
 * one. Tapping a row opens a choice panel built from a fixed option with id 0, the server's
 * printers and a delete option with id -1, and the chosen id picks the path: the built-in printer
 * through WoyouPrinter, a PrintTask, a server print through Api.print, or plain removal. Each path
 * removes the entry from App.unsuccessfulPrint by its date and rebuilds the list adapter. The
 * local and task paths remove it before printing, and the server path removes it only after a
 * reply without error. The built-in printer is set up in onCreate only when the preference asks
 * for it, and it is closed in onPause.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Printer;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.PrintChoice;
import cz.eltelio.halberstat.waiter.tool.PrintTask;
import cz.eltelio.halberstat.waiter.tool.PrintText;
import cz.eltelio.halberstat.waiter.tool.WoyouPrinter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;

/**
 * The wait and error dialogs used below come from BaseActivity.
 */
public class UnsuccessfulPrintActivity extends BaseActivity {

    ListView lvUnsuccessfulPrints;
    ListView lvPrintChoices;

    /**
     * Stays null unless the local-printer preference is on, and it is passed to WoyouPrinter only
     * in the branch that checks the same preference.
     */
    ICallback callback = null;
    /**
     * Only one copy is held. A second local print replaces it, and the failure callback re-queues
     * whichever copy is held when the failure arrives.
     */
    PrintText v1PrintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsuccessful_print);

        // Initialize WoyouPrinter
        if (PreferenceTool.getInstance().isLocalPrinter()) {
            WoyouPrinter.getInstance().initPrinter(this);
            callback = new ICallback.Stub() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                }

                @Override
                public void onReturnString(String result) throws RemoteException {
                    // Logs the string the print service hands back.
                    Log.i(Constants.TAG, "printlength:" + result + "\n");
                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    // Re-queues the copy made just before the local print, so a print that fails
                    // on the built-in printer shows up in the list again. The list and its view
                    // change on the UI thread.
                    final PrintText failed = v1PrintText;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.unsuccessfulPrint.add(failed);
                            initUnsuccessfulPrints();
                        }
                    });
                }
            };
        }

        // Both lists must be found before initUnsuccessfulPrints, which uses lvUnsuccessfulPrints
        // straight away.
        lvUnsuccessfulPrints = (ListView) findViewById(R.id.lvUnsuccessfulPrints);
        lvPrintChoices = (ListView) findViewById(R.id.lvPrintChoices);
        initUnsuccessfulPrints();
    }

    /**
     * Builds a fresh adapter over the current App.unsuccessfulPrint. deletePrintText swaps in a
     * new list object instead of changing the old one, so rebuilding here is what makes a removal
     * visible. The click listener is set again on each call.
     */
    private void initUnsuccessfulPrints() {
        lvUnsuccessfulPrints.setAdapter(new PrintsListAdapter(App.unsuccessfulPrint));

        lvUnsuccessfulPrints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so it is the same object shown in the tapped
                // row.
                PrintText p = (PrintText) parent.getAdapter().getItem(position);
                showPrintChoiceDialog(p);
            }
        });
    }

    @Override
    public void onBackClick(View v) {
        finish();
        // The fade transition is applied after finish so the closing activity fades out.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The panel is a view in this layout, not a separate window, so hiding it is enough to close
     * it.
     */
    public void onCloseDialogClick(View v) {
        findViewById(R.id.printChoiceDialog).setVisibility(View.GONE);
    }

    private void showPrintChoiceDialog(PrintText p) {
        findViewById(R.id.printChoiceDialog).setVisibility(View.VISIBLE);

        // Day.month.year followed by 24-hour time with seconds, the same pattern the row adapter
        // uses.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        TextView tvChoiceFor = (TextView) findViewById(R.id.tvChoiceFor);
        String dateAndType = "";
        // Only "order" and "payment" get a label. Any other type leaves the prefix empty, so the
        // text shows just a space and the date.
        if (p.getPrintType().equals("order")) {
            dateAndType += "Objedn\u00e1vka z";
        }
        if (p.getPrintType().equals("payment")) {
            dateAndType += "Platba z";
        }
        tvChoiceFor.setText("Vyberte jednu z mo\u017enost\u00ed pro: " + dateAndType + " " + sdf.format(new Date(p.getDate())));

        List<PrintChoice> choices = new ArrayList<>();
        // Id 0 marks the local or Bluetooth path and is always listed first.
        choices.add(new PrintChoice(0, "Moje Bluetooth tisk\u00e1rna", p));

        for (Printer printer : App.data.getPrinters()) {
            choices.add(new PrintChoice(printer.getId(), printer.getValue(), p));
        }
        // Id -1 marks deletion and is always listed last. Server printers reach the network branch
        // only when their id is above zero.
        choices.add(new PrintChoice(-1, "Smazat", p));
        lvPrintChoices.setAdapter(new PrintsChoiceAdapter(choices));

        // Replaced each time the panel opens, so taps always act on the entry that was picked
        // last. That entry is carried inside each PrintChoice.
        lvPrintChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrintChoice choice = (PrintChoice) parent.getItemAtPosition(position);

                // The three checks are separate ifs, but the ids -1, 0 and above zero cannot
                // overlap, so only one branch runs.
                if (choice.getId() == -1) {
                    deletePrintText(choice.getPrint());
                    findViewById(R.id.printChoiceDialog).setVisibility(View.GONE);
                    initUnsuccessfulPrints();
                }

                if (choice.getId() == 0) {
                    // The wait dialog is hidden right after the print is handed to the printer,
                    // and the entry leaves the list. Any failure arrives later through the
                    // callback, which puts the copy back.
                    showWaitDialog(getString(R.string.sending_print));
                    if (PreferenceTool.getInstance().isLocalPrinter()) {
                        // Built from the text, type and account fields before the entry leaves the
                        // list, so the failure callback has something to add back.
                        v1PrintText = new PrintText(choice.getPrint().getText(), choice.getPrint().getPrintType(), choice.getPrint().getAccountId(), choice.getPrint().getAccountValue(), choice.getPrint().getAccountPrice());
                        deletePrintText(choice.getPrint());
                        // The text is read from the original object, which is still usable after
                        // it has been dropped from the list.
                        WoyouPrinter.getInstance().print(choice.getPrint().getText(), callback);
                        findViewById(R.id.printChoiceDialog).setVisibility(View.GONE);
                        initUnsuccessfulPrints();
                        hideWaitDialog();
                    } else {
                        // The task gets its own copy of the print's fields. Its listener rebuilds
                        // the list and closes the panel once it reports that it has finished.
                        PrintTask task = new PrintTask(UnsuccessfulPrintActivity.this, choice.getPrint().getText(), choice.getPrint().getPrintType(), choice.getPrint().getAccountId(), choice.getPrint().getAccountValue(), choice.getPrint().getAccountPrice());
                        task.setListener(new PrintTask.PrintListener() {
                            @Override
                            public void onPrintFinished() {
                                findViewById(R.id.printChoiceDialog).setVisibility(View.GONE);
                                initUnsuccessfulPrints();
                                hideWaitDialog();
                            }
                        });
                        // The entry is removed before the task starts, so the list rebuilt in
                        // onPrintFinished no longer shows it.
                        deletePrintText(choice.getPrint());
                        task.execute();
                    }
                }

                // On this path the entry stays in the list until the server confirms the print.
                if (choice.getId() > 0) {
                    showWaitDialog(getString(R.string.sending_print));
                    Api.print(new TcpClient.OnMessageReceived() {
                        @Override
                        public void messageReceived(String message) {
                            // A null result means the reply carried no error.
                            String e = JsonParser.parseError(message);
                            if (e == null) {
                                // Posted to the UI thread because the list and the views are
                                // changed here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deletePrintText(choice.getPrint());
                                        findViewById(R.id.printChoiceDialog).setVisibility(View.GONE);
                                        initUnsuccessfulPrints();
                                        hideWaitDialog();
                                    }
                                });
                            } else {
                                // On an error the entry stays listed and the panel stays open, so
                                // the user can try another printer.
                                hideWaitDialog();
                                showErrorDialog(getString(R.string.error), e);
                            }
                        }

                        @Override
                        public void connectionFailed() {
                            hideWaitDialog();
                            showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                        }
                    }, choice.getId(), choice.getPrint().getText(), choice.getPrint().getAccountId());
                }
            }
        });
    }

    /**
     * Builds a new list without every entry whose date equals the given one, then replaces the
     * shared list. Entries with the same millisecond date are removed together; for example, dates
     * 100, 200 and 200, deleting 200, leave only 100. An adapter that still holds the old list
     * keeps showing it until initUnsuccessfulPrints runs.
     */
    public void deletePrintText(PrintText p) {
        List<PrintText> newList = new ArrayList<>();
        for (PrintText pt : App.unsuccessfulPrint) {
            if (pt.getDate().longValue() != p.getDate().longValue())
                newList.add(pt);
        }
        App.unsuccessfulPrint = newList;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause whatever the preference says, while this activity calls initPrinter
        // only in onCreate.
        WoyouPrinter.getInstance().closePrinter(this);
    }

    /**
     * Shows one text row per PrintChoice in the choice panel.
     */
    class PrintsChoiceAdapter extends BaseAdapter {

        List<PrintChoice> list = new LinkedList<>();

        public PrintsChoiceAdapter(List<PrintChoice> prints) {
            this.list = prints;
        }

        @Override
        public int getCount() {
            // A null list yields no rows instead of a crash.
            return (list == null) ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id. Clicks read the item itself, not this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its text is rewritten below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_print_choice, parent, false);
            }

            PrintChoice item = (PrintChoice) getItem(position);

            TextView tvText = (TextView) convertView.findViewById(R.id.tvText);

            tvText.setText(item.getText());

            return convertView;
        }
    }

    /**
     * Shows one row per failed print, with its type, time and account figures.
     */
    class PrintsListAdapter extends BaseAdapter {

        List<PrintText> list = new LinkedList<>();

        /**
         * Each adapter has its own formatter, used only on the UI thread while rows are drawn.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        public PrintsListAdapter(List<PrintText> prints) {
            this.list = prints;
        }

        @Override
        public int getCount() {
            return (list == null) ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_print, parent, false);
            }

            PrintText item = (PrintText) getItem(position);

            TextView tvDateAndType = (TextView) convertView.findViewById(R.id.tvDateAndType);
            String dateAndType = "";
            if (item.getPrintType().equals("order")) {
                dateAndType += "Objedn\u00e1vka z";
            }
            if (item.getPrintType().equals("payment")) {
                dateAndType += "Platba z";
            }
            // Uses the same type labels and date pattern as the choice panel heading.
            tvDateAndType.setText(dateAndType + " " + sdf.format(new Date(item.getDate())));

            TextView tvValueAndPrice = (TextView) convertView.findViewById(R.id.tvValueAndPrice);
            // Shows the account value and price separated by a slash, after the localized account
            // label.
            tvValueAndPrice.setText(getString(R.string.account) + " " + item.getAccountValue() + "/" + item.getAccountPrice());

            return convertView;
        }

        public void setData(List<PrintText> list) {
            if (list == null) this.list = new ArrayList<>();
            this.list = list;
            notifyDataSetChanged();
        }

        public List<PrintText> getData() {
            // Never returns null: a missing list is replaced by an empty one, and that empty list
            // is kept.
            if (this.list == null) this.list = new ArrayList<>();
            return this.list;
        }
    }
}
