/*
 * Payment screen that splits the price of a list of items across payment types, sends the payment
 * to the server and prints the receipt it returns. onCreate reads the items from the intent and
 * sums price times count into an AccountPayment built over fresh copies of the configured payment
 * types. It also builds one display row and one button per type; buttons and the keypad feed
 * setPayment, which adds amounts to a type, and setAccountData redraws the totals after each
 * change. onPaymentClick calls Api.pay only once nothing remains, then prints through printV1 or
 * PrintTask, unlocks the account and closes the screen. All of it works on App.active.account,
 * which must be set before the screen starts and is cleared after payment.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Customer;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Payment;
import cz.eltelio.halberstat.waiter.api.response.Printer;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.dialog.ChoicesDialogFragment;
import cz.eltelio.halberstat.waiter.fragment.NumBoardFragment;
import cz.eltelio.halberstat.waiter.tool.AccountPayment;
import cz.eltelio.halberstat.waiter.tool.CommonUtils;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.PrintTask;
import cz.eltelio.halberstat.waiter.tool.PrintText;
import cz.eltelio.halberstat.waiter.tool.PrinterUtils;
import cz.eltelio.halberstat.waiter.tool.WoyouPrinter;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;

/**
 * Implements YesNoListener so the customer-assignment question, shown from onActivityResult with
 * dialog id 5555, comes back through onYes.
 */
public class PaymentActivity extends BaseActivity implements ChoicesDialogFragment.YesNoListener {

    TextView tvTotalPayment;
    TextView tvRemainingPayment;
    TextView tvAccount;
    LinearLayout llPaymentTypes;
    LinearLayout llPaymentTypeButtons;
    EditText etInput;
    Spinner spPrinter;
    NumBoardFragment numBoardFragment;
    /**
     * Running split of the total across payment types; onFixClick and reloadAccount replace it
     * whole, which drops every amount entered so far.
     */
    AccountPayment payment;
    /**
     * Items being paid; their price times count gives the total, and the list is passed to
     * Api.pay. After a customer is assigned it is replaced by the whole account order.
     */
    List<Item> itemsToPay;

    /**
     * Read from the "separate" intent extra that createIntent sets.
     */
    boolean separate;
    /**
     * Flipped by onChangeDphClick and sent with the payment in Api.pay.
     */
    boolean vatShift = false;

    /**
     * Hold raw dp numbers until onCreate converts them to pixels; initPaymentButtons uses dp48 as
     * the row height, so it must run after that conversion.
     */
    int dp4 = 4;
    int dp48 = 48;


    /**
     * Last text handed to the local printer, kept so the callback can add it to
     * App.unsuccessfulPrint when printing fails.
     */
    PrintText v1PrintText;


    /**
     * Stays null unless the local printer is enabled in preferences; printV1 passes it to every
     * print.
     */
    ICallback callback = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        /*
            local printer: initialise it and remember prints that failed
            through the callback
         */
        if (PreferenceTool.getInstance().isLocalPrinter()) {
            WoyouPrinter.getInstance().initPrinter(this);
            callback = new ICallback.Stub() {
                @Override
                public void onRunResult(boolean isUsePrinter) throws RemoteException {
                }

                @Override
                public void onReturnString(String value) throws RemoteException {
                    Log.i(Constants.TAG, "printlength:" + value + "\n");
                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    // Records v1PrintText, the text from the most recent printV1 call, so printV1
                    // must assign it before printing.
                    App.unsuccessfulPrint.add(v1PrintText);
                }
            };
        }

        dp4 = CommonUtils.dpToPx(this, 4);
        dp48 = CommonUtils.dpToPx(this, 48);

        etInput = findViewById(R.id.etInput);
        tvAccount = findViewById(R.id.tvAccount);
        tvTotalPayment = findViewById(R.id.tvTotalPayment);
        tvRemainingPayment = findViewById(R.id.tvRemainingPayment);
        llPaymentTypes = findViewById(R.id.llPaymentTypes);
        llPaymentTypeButtons = findViewById(R.id.llPaymentTypeButtons);
        spPrinter = findViewById(R.id.spPrinter);

        // The printer spinner is filled only when shared data is loaded; the stored printer id is
        // mapped to its spinner position so the last choice is preselected.
        if(App.data != null) {
            ArrayAdapter<Printer> adapter = new ArrayAdapter<Printer>(this, R.layout.simple_spinner_item, App.data.getPrinters());
            spPrinter.setAdapter(adapter);
            int printerId = PreferenceTool.getInstance().getPrinter();
            spPrinter.setSelection(App.data.getPrinterPosition(printerId));
        }

        // Every selection is stored at once, so the next payment starts from the same printer.
        spPrinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Printer p = (Printer) parent.getAdapter().getItem(position);
                PreferenceTool.getInstance().storePrinter(p.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        // Keypad presses go to OnNumBoardFragmentListener, which edits etInput directly.
        numBoardFragment = NumBoardFragment.newInstance(new OnNumBoardFragmentListener(), R.layout.fragment_num_board_large);
        getSupportFragmentManager().beginTransaction().replace(R.id.numBoardContainer, numBoardFragment).commit();

        // Each display row is tagged with its payment id as a string; setAccountData finds the
        // rows by that tag, so the rows and AccountPayment must come from the same payment list.
        for (Payment p : App.data.getPayments()) {
            llPaymentTypes.addView(createPaymentType(p));
        }
        initPaymentButtons(App.data.getPayments());

        // New Payment objects carrying only id, value and course, so amounts entered on this
        // screen go onto these copies and not onto the objects in App.data.
        List<Payment> paymentList = new ArrayList();
        for(Payment p : App.data.getPayments()) {
            paymentList.add(new Payment(p.getId(), p.getValue(), p.getCourse()));
        }
        // Unboxing cast: the extra must be present, which createIntent ensures.
        separate = (boolean)getIntent().getSerializableExtra("separate");
        itemsToPay = (ArrayList<Item>)getIntent().getSerializableExtra("items_to_pay");
        // The total is price times count summed over the items, e.g. items 30 x 2 and 15 x 1 give
        // 75.
        Double total = 0.0;
        for(Item i : itemsToPay) {
            total += i.getPrice() * i.getCount();
        }

        payment = new AccountPayment(total, paymentList);
        setAccountData();
    }

    /**
     * Lays out payment buttons in rows of gridSize. The default is 4, large screens use 6, and any
     * positive preference value overrides both.
     */
    private void initPaymentButtons(List<Payment> payments) {
        int gridSize = 4;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            gridSize = 6;
        }
        if(PreferenceTool.getInstance().getGridSizePayment() > 0) {
            gridSize = PreferenceTool.getInstance().getGridSizePayment();
        }

        LinearLayout llRow = new LinearLayout(this);
        llRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp48));
        llRow.setOrientation(LinearLayout.HORIZONTAL);

        if (payments != null && payments.size() > 0) {
            for (int i = 0; i < payments.size(); i++) {
                View v = createPaymentTypeButton(payments.get(i), llRow);
                llRow.addView(v);

                // Closes a row after every gridSize buttons and after the last button. With
                // gridSize 4 and six payment types, i = 3 adds a row of four and i = 5 adds a row
                // of two. A new row is started each time, so the last one is created but never
                // added.
                if(((i + 1) % gridSize) == 0 || i == payments.size() - 1) {
                    llPaymentTypeButtons.addView(llRow);
                    llRow = new LinearLayout(this);
                    llRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp48));
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }
    }


    /**
     * Both extras are read back in onCreate; the items must be an ArrayList because onCreate casts
     * the serializable extra to one.
     */
    public static Intent createIntent(Context context, ArrayList<Item> itemsToPay, boolean separate) {
        Intent i = new Intent(context, PaymentActivity.class);
        i.putExtra("items_to_pay", itemsToPay);
        i.putExtra("separate", separate);
        return i;
    }


    /**
     * Inflates a row showing one payment type's name; its value field is filled later by
     * setAccountData.
     */
    private View createPaymentType(Payment p) {
        View v = getLayoutInflater().inflate(R.layout.view_payment, llPaymentTypes, false);
        TextView tvName = v.findViewById(R.id.tvId);
        tvName.setText(p.getValue());
        v.setTag(String.valueOf(p.getId()));
        return v;
    }


    private View createPaymentTypeButton(Payment p, LinearLayout parent) {
        Button b = (Button) getLayoutInflater().inflate(R.layout.view_button_payment, parent, false);
        b.setText(p.getValue());
        // Narrows the label when there are many types: more than 4 types scale it to 0.6, and more
        // than 6 override that with 0.4.
        if (App.data.getPayments().size() > 4) {
            b.setTextScaleX(0.6f);
        }
        if (App.data.getPayments().size() > 6) {
            b.setTextScaleX(0.4f);
        }
        // Each button captures its own Payment, so a click adds to that type by id.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayment(p.getId());
            }
        });
        return b;
    }

    /**
     * Scanned card code, kept in a field because the confirmation dialog answers later, in onYes.
     */
    String cardCode = null;

    @Override
    public void onYes(int dialogId) {
        // 5555 is the id given to showChoicesDialog in onActivityResult; other dialog ids are
        // ignored.
        if(dialogId == 5555) {
            setCustomer(cardCode);
        }
    }

    @Override
    public void onNo(int dialogId) {}


    /**
     * Stores the chosen printer; a missing printer only shows a toast and is sent as null. It then
     * tops up the preferred payment type with whatever remains and submits once the remaining
     * amount is at most zero; otherwise it shows the invalid-payment error.
     */
    public void onPaymentClick(View v) {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Payment click");
        Printer p = (Printer) spPrinter.getSelectedItem();
        Integer printerId = null;
        if(p != null) {
            PreferenceTool.getInstance().storePrinter(p.getId());
            printerId = p.getId();
        } else {
            Toast.makeText(PaymentActivity.this, getString(R.string.no_printer), Toast.LENGTH_LONG).show();
        }

        // A preferred type other than the "require payment" choice receives the remaining amount
        // as it is, with no course conversion, so the user can pay without picking a type.
        if(PreferenceTool.getInstance().getPreferredPayment() != null && !PreferenceTool.getInstance().getPreferredPayment().equals(getString(R.string.require_payment))) {
            Payment pa = payment.findPaymentType(PreferenceTool.getInstance().getPreferredPayment());
            if (pa != null) {
                pa.setAmount(pa.getAmount() + payment.getRemaining());
                setAccountData();
            }
        }

        if (payment.getRemaining() <= 0) {
            showWaitDialog(getString(R.string.loading_data));
            TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    String e = JsonParser.parseError(message);
                    if(e == null) {
                        Response response = JsonParser.parseResponse(message);
                        if(response != null && response.getResult().toLowerCase().equals("ok")){
                            showMessageDialog("Platba", getString(R.string.payment_success));
                        }

                        // Printing happens only when the server returned receipt text; the price
                        // printed on it is recomputed from itemsToPay.
                        if(response != null && response.getPrint() != null && !response.getPrint().isEmpty()) {
                            Double price = 0.0;
                            for (Item i : itemsToPay) {
                                price += i.getPrice() * i.getCount();
                            }

                            // The account id is parsed from the response only on an ok result; any
                            // parse failure leaves it null.
                            Integer accountId = null;
                            if(response != null && response.getResult().toLowerCase().equals("ok")) {
                                try {
                                    accountId = Integer.parseInt(response.getId());
                                } catch (Exception ignored) {}
                            }

                            // Local printing goes to the device printer with its failure callback;
                            // otherwise PrintTask handles the text.
                            if(PreferenceTool.getInstance().isLocalPrinter()) {
                                Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Payment proceeding - calling printV1");
                                printV1(PaymentActivity.this, response.getPrint(), "payment", accountId,
                                        App.active.account.getValue(), formatNumber(price));
                            } else {
                                Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Payment proceeding - calling PrintTask");
                                PrintTask pt = new PrintTask(PaymentActivity.this, response.getPrint(), "payment", accountId,
                                        App.active.account.getValue(), formatNumber(price));
                                pt.execute();
                            }


                        }
                        // Unlocking and clearing come after printing starts, because both print
                        // calls read App.active.account.getValue() as an argument, so the account
                        // must still be set.
                        Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                        App.active.account = null;

                        PaymentActivity.this.finish();
                        PaymentActivity.this.hideWaitDialog();
                    } else {
                        PaymentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaymentActivity.this.hideWaitDialog();
                                PaymentActivity.this.showMessageDialog(getString(R.string.error), e);
                            }
                        });
                    }
                }

                @Override
                public void connectionFailed() {
                    PaymentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PaymentActivity.this.hideWaitDialog();
                            Toast.makeText(PaymentActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                            Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                            App.active.account = null;
                            PaymentActivity.this.finish();
                        }
                    });
                }
            };
            // The reply arrives through o; each branch there hides the wait dialog shown above.
            Api.pay(o, App.active.account, printerId, vatShift, payment, itemsToPay);
        } else {
            showMessageDialog(getString(R.string.error), getString(R.string.payment_invalid));
        }
    }


    /**
     * Drops all entered amounts by rebuilding AccountPayment from fresh payment copies and the
     * current itemsToPay total, the same way onCreate does.
     */
    public void onFixClick(View v) {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Fix click");
        List<Payment> paymentList = new ArrayList();
        for(Payment p : App.data.getPayments()) {
            paymentList.add(new Payment(p.getId(), p.getValue(), p.getCourse()));
        }
        Double total = 0.0;
        for(Item i : itemsToPay) {
            total += i.getPrice() * i.getCount();
        }

        payment = new AccountPayment(total, paymentList);
        setAccountData();
    }


    /**
     * Keeps vatShift and the button's selected state flipping together on every click.
     */
    public void onChangeDphClick(View v) {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Change DPH click");
        vatShift = !vatShift;
        Button b = findViewById(R.id.btChangeDph);
        b.setSelected(!b.isSelected());
    }


    /**
     * Redraws the account name (its id when it has no value), the total, the remaining amount and
     * each type's amount. It then clears the input so the next keypad entry starts empty.
     */
    private void setAccountData() {
        tvAccount.setText(App.active.account.getValue() != null ? App.active.account.getValue() : String.valueOf(App.active.account.getId()));
        tvTotalPayment.setText(formatNumber(payment.getTotal()));
        tvRemainingPayment.setText(formatNumber(payment.getRemaining()));
        for (Payment p : payment.getPayments()) {
            TextView tvValue = llPaymentTypes.findViewWithTag(String.valueOf(p.getId())).findViewById(R.id.tvValue);
            // Types with a course above 1.0 show the amount followed by its home-currency value in
            // parentheses; other types show only the home-currency value. A null or non-positive
            // home-currency amount shows "-".
            if(p.getCourse() != null && p.getCourse() > 1.0) {
                tvValue.setText((p.getAmountHomeCurrency() != null && p.getAmountHomeCurrency() > 0)? formatNumber(p.getAmount()) + " (" + formatNumber(p.getAmountHomeCurrency()) + ")" : "-");
            } else {
                tvValue.setText((p.getAmountHomeCurrency() != null && p.getAmountHomeCurrency() > 0) ? formatNumber(p.getAmountHomeCurrency()) : "-");
            }

        }
        etInput.setText("");
    }


    private void setPayment(int paymentId) {
        // A typed amount is added to the chosen type; one that does not parse as a Double is
        // refused. Input that is empty or contains "x" instead takes the whole remaining amount.
        if (etInput.getText() != null && (!etInput.getText().toString().isEmpty() && !(etInput.getText().toString().toLowerCase().contains("x")))) {
            Payment p = payment.findPaymentType(paymentId);
            try {
                p.setAmount(p.getAmount() + Double.valueOf(etInput.getText().toString()));
            } catch (NumberFormatException e) {
                showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                return;
            }
            setAccountData();
        } else {
            // Empty or "x" input pays the whole remaining amount in this type, divided by its
            // course when the course is positive. Remaining 100 with course 25 adds 4; with no
            // course, the full 100 is added.
            Payment p = payment.findPaymentType(paymentId);
            Double remaining = payment.getRemaining();
            if(p.getCourse() != null && p.getCourse() > 0.0) {
                remaining = remaining / p.getCourse();
            }
            p.setAmount(p.getAmount() + remaining);
            setAccountData();
        }
    }


    /**
     * Leaving without paying sets the account lock back to ordering with a listener that ignores
     * the reply, then closes with the slide animation.
     */
    @Override
    public void onBackPressed() {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Back click");
        TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {}

            @Override
            public void connectionFailed() {}
        };

        Api.setLock(o, Api.LOCK_ORDERING, App.active.account.getId());
        finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }


    /**
     * Assigns v1PrintText before printing, so a failure reported through callback records this
     * text and not an earlier one.
     */
    public void printV1(Context context, String text, String printType, Integer accountId, String accountValue, String accountPrice)
    {
        v1PrintText = new PrintText(text, printType, accountId, accountValue, accountPrice);
        WoyouPrinter.getInstance().print(text, callback);
    }

    /*
        releases the local printer connection when the screen is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        WoyouPrinter.getInstance().closePrinter(this);
    }


    /**
     * Asks the server for the receipt text and prints it as a preview, either locally with the
     * account id and current total or through PrinterUtils. Server errors and connection failures
     * are shown on the UI thread.
     */
    public void onPreviewClick(View v) {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Preview click");
        Api.getPrint(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(final String message) {
                final String e = JsonParser.parseError(message);
                if(e == null) {
                    String print = JsonParser.parsePrint(message);
                    if(PreferenceTool.getInstance().isLocalPrinter()) {
                       printV1(PaymentActivity.this, print, "preview", App.active.account.getId(), App.active.account.getValue(), formatNumber(payment.getTotal()));
                    } else {
                        PrinterUtils p = new PrinterUtils();
                        p.print(PaymentActivity.this, print);
                    }
                } else {
                    PaymentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PaymentActivity.this.showErrorDialog(getString(R.string.error), e);
                        }
                    });
                }
            }

            @Override
            public void connectionFailed() {
                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PaymentActivity.this, getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * Starts a one-dimensional barcode scan with the orientation locked; the result arrives in
     * onActivityResult.
     */
    public void onCustomerClick(View v) {
        Logger.logLine(Logger.LogTag.UserAction, "Payment Screen - on Customer click");
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a non-empty scan result goes on to the customer lookup; a cancelled scan does
        // nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null && !scanResult.getContents().isEmpty()) {
            cardCode = scanResult.getContents();
            showWaitDialog("Načítám zákazníka...");
            TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(final String message) {
                    String e = JsonParser.parseError(message);
                    if (e == null) {
                        Customer c = JsonParser.parseCustomer(message);
                        // A customer with no name or info is assigned at once; otherwise the user
                        // is asked first, and onYes assigns on dialog id 5555.
                        if (c.getName() == null || c.getName().isEmpty() || c.getInfo() == null || c.getInfo().isEmpty()) {
                            setCustomer(cardCode);
                        } else {
                            hideWaitDialog();
                            showChoicesDialog("", "Přiřadit zákazníka " + c.getName() + " (" + c.getInfo() + ")?", "ANO", "NE", 5555);
                        }
                    } else {
                        hideWaitDialog();
                        showErrorDialog(getString(R.string.error), e);
                    }
                }

                @Override
                public void connectionFailed() {
                    hideWaitDialog();
                    showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                }
            };
            Api.getCustomer(o, cardCode, App.active.account.getId().toString());
        }
    }


    /**
     * Assigns the customer to the active account on the server and, on success, reloads the
     * account; errors hide the wait dialog and show a message.
     */
    private void setCustomer(String cardCode) {
        showWaitDialog("Načítám  účet...");
        TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(final String message) {
                String e = JsonParser.parseError(message);
                if (e == null) {
                    Customer c = JsonParser.parseCustomer(message);
                    reloadAccount(c);
                } else {
                    hideWaitDialog();
                    showErrorDialog(getString(R.string.error), e);
                }
            }

            @Override
            public void connectionFailed() {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
            }
        };
        Api.setCustomer(o, cardCode, App.active.account.getId().toString());
    }


    /**
     * Fetches the account again with the payment lock, and a reply of exactly "locked" shows the
     * account-locked error. Otherwise the first parsed account replaces App.active.account and
     * gets the customer's id and name. Its whole order then becomes itemsToPay, with a new total
     * and all amounts reset.
     */
    private void reloadAccount(Customer c) {
        Api.getAccount(App.active.account.getId(), App.active.account.getValue(), Api.LOCK_PAYMENT, new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(final String message) {
                String e = JsonParser.parseError(message);
                if (e == null) {
                    if (!message.equals("locked")) {
                        PaymentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.active.account = JsonParser.parseAccount(message).getAccount().get(0);
                                App.active.account.setIdCust(c.getId());
                                App.active.account.setCustName(c.getName());

                                // The total comes from the reloaded order, so any earlier split
                                // across types is dropped.
                                Double total = 0.0;
                                for(Item i : App.active.account.getOrder()) {
                                    total += i.getPrice() * i.getCount();
                                }

                                List<Payment> paymentList = new ArrayList();
                                for(Payment p : App.data.getPayments()) {
                                    paymentList.add(new Payment(p.getId(), p.getValue(), p.getCourse()));
                                }

                                payment = new AccountPayment(total, paymentList);
                                itemsToPay = App.active.account.getOrder();
                                setAccountData();
                                hideWaitDialog();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            showErrorDialog(getString(R.string.error), e);
                        }
                    });
                }
            }

            @Override
            public void connectionFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitDialog();
                        showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                    }
                });
            }
        });
    }


    /**
     * Builds the amount in etInput by appending each key as text; setPayment parses the result.
     */
    class OnNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {

        @Override
        public void onKey(String key) {
            etInput.setText(etInput.getText().toString() + key);
        }

        @Override
        public void onClear() {
            etInput.setText("");
        }
    }
}
