/*
 * Runs the main order-taking screen of a waiter terminal: user login, item entry by PLU (a lookup
 * number) on a numeric keypad, cancelling (storno) items, sending orders, moving to payment, and
 * indicators for network, sync queue and printing. Most state is not held by the activity. It
 * lives in static App fields (App.active.user, App.active.account, App.data, App.storno,
 * App.unsuccessfulPrint) and in Api.QUEUE, and this class reads and changes them in place. Server
 * work goes through Api calls that take TcpClient.OnMessageReceived callbacks. These parse replies
 * with JsonParser and wrap view updates in runOnUiThread. A pending order is sent by the GLU
 * button, by the payment flow, or by a static idle timer that calls onGluClick once no PLU press
 * has happened for longer than the configured period.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.AccountData;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.response.User;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.dialog.ChoicesDialogFragment;
import cz.eltelio.halberstat.waiter.fragment.ItemListFragment;
import cz.eltelio.halberstat.waiter.fragment.NumBoardFragment;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.NetworkStateReceiver;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.PrintTask;
import cz.eltelio.halberstat.waiter.tool.PrintText;
import cz.eltelio.halberstat.waiter.tool.WoyouPrinter;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import woyou.aidlservice.jiuiv5.ICallback;

/**
 * Implements ChoicesDialogFragment.YesNoListener so the logout confirmation built in
 * showLogoutDialog reports back through onYes and onNo, matched by its dialog id.
 */
public class MainActivity extends BaseActivity implements ChoicesDialogFragment.YesNoListener {

    TextView tvUser, tvAccount, tvSum, btStorno;
    EditText etInput, etPassword, etAdminPassword;
    Button btPlu, btGlu, btEdit, btPayment;
    ItemListFragment itemListFragment;
    NumBoardFragment numBoardFragment, loginNumBoardFragment;
    ImageView ivMenu, ivSettings;
    NetworkStateReceiver networkStateReceiver;
    /**
     * Guards against sending twice. It is set before an order request goes out and cleared in that
     * request's callbacks, so a second GLU or payment tap, or the idle timer, does nothing while a
     * request is pending. onResume sets it back to false.
     */
    boolean block = false;
    /**
     * Holds the most recent text sent to the built-in printer, so the printer callback can add it
     * to App.unsuccessfulPrint when the print service raises an exception.
     */
    PrintText v1PrintText;
    /**
     * Stays null unless the local-printer preference is on; printV1 hands it to WoyouPrinter with
     * every print.
     */
    private ICallback callback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The printer service is bound and the callback created only when printing goes to the
        // built-in printer; otherwise printing uses PrintTask and this callback is never built.
        if (PreferenceTool.getInstance().isLocalPrinter()) {
            WoyouPrinter.getInstance().initPrinter(this);
            callback = new ICallback.Stub() {
                @Override
                public void onRunResult(final boolean isUsePrinter)
                        throws RemoteException {
                }

                @Override
                public void onReturnString(final String result)
                        throws RemoteException {
                    // Only logs the string result of a print; nothing else reacts to it.
                    Log.i(Constants.TAG, "printlength:" + result + "\n");
                }

                @Override
                public void onRaiseException(int code, final String msg)
                        throws RemoteException {
                    // Only the latest print is known here, so the failure is recorded against
                    // whatever v1PrintText holds when the service reports the exception.
                    App.unsuccessfulPrint.add(v1PrintText);
                }
            };
        }

        tvUser = (TextView) findViewById(R.id.tvUser);
        tvSum = (TextView) findViewById(R.id.tvSum);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        etInput = (EditText) findViewById(R.id.etInput);
        btPlu = (Button) findViewById(R.id.btPlu);
        btGlu = (Button) findViewById(R.id.btGlu);
        btEdit = (Button) findViewById(R.id.btEdit);
        btPayment = (Button) findViewById(R.id.btPayment);
        btStorno = (TextView) findViewById(R.id.btStorno);
        ivSettings = (ImageView) findViewById(R.id.ivSettings);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);

        // Creates the large keypad in code and places it into numBoardContainer; its keys append
        // to etInput through OnNumBoardFragmentListener.
        numBoardFragment = NumBoardFragment.newInstance(new OnNumBoardFragmentListener(), R.layout.fragment_num_board_large);
        getSupportFragmentManager().beginTransaction().replace(R.id.numBoardContainer, numBoardFragment).commit();

        itemListFragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.itemListFragment);
        // Each click on a row button recomputes the total and the GLU label from the active
        // account's order; the list content itself is handled by the fragment.
        itemListFragment.setShowButtons(true, new ItemListFragment.ButtonsListener() {
            @Override
            public void onButtonClick(View v) {
                countSum(App.active.account.getOrder());
            }
        });
        // Starts empty; onResume fills the list once an active account exists.
        itemListFragment.setData(null);
        // A tap reacts only to items whose getBlocked() is true, and only when the preference that
        // blocks storno after ordering is off; otherwise a toast says the item cannot be
        // cancelled.
        itemListFragment.setListenerClick(new ItemListFragment.ItemClickListener() {
            @Override
            public void onClick(Item i) {
                if (i.getBlocked()) {
                    if (!PreferenceTool.getInstance().isBlockStornoAfterOrder()) {
                        // The quantity to cancel defaults to 1. Input with exactly one x replaces
                        // it with the number before the x, e.g. "2.5x" gives ["2.5"] and a count
                        // of 2.5. "x5" gives an empty first part, which throws
                        // NumberFormatException and quietly keeps 1.
                        Double count = Double.valueOf(1);
                        String input = etInput.getText().toString();
                        if (input != null && !input.isEmpty()) {
                            if (StringUtils.countMatches(input.toLowerCase(), "x") == 1) {
                                if (input.toLowerCase().split("x").length > 0) {
                                    try {
                                        count = Double.valueOf(input.toLowerCase().split("x")[0]);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                        // In storno mode 2 the whole item is cancelled whatever count was typed;
                        // in modes 0 and 1 only count units are cancelled.
                        if (App.storno == 2) {
                            stornoItem(i.getId(), true);
                        } else {
                            stornoItem(i.getId(), count);
                        }
                        // The input is cleared after every cancellation so the typed count is not
                        // applied to the next tap.
                        etInput.setText("");
                    } else {
                        Toast.makeText(MainActivity.this, "Položku nelze stornovat!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A long press cancels the whole item at once, without checking the storno-after-order
        // preference or the current storno mode.
        itemListFragment.setListenerLongClick(new ItemListFragment.ItemClickListener() {
            @Override
            public void onClick(Item i) {
                if (i.getBlocked()) {
                    stornoItem(i.getId(), true);
                    etInput.setText("");
                }
            }
        });

        // The login keypad comes from the layout, so it is only looked up and given a listener
        // that types into etPassword.
        loginNumBoardFragment = (NumBoardFragment) getSupportFragmentManager().findFragmentById(R.id.loginNumBoardFragment);
        loginNumBoardFragment.setListener(new OnLoginNumBoardFragmentListener());
        etPassword = (EditText) findViewById(R.id.etPassword);

        etAdminPassword = (EditText) findViewById(R.id.etAdminPassword);

        // Both settings icons open the admin password dialog on a long press. The login icon also
        // does so on a short press, while the main icon's short press goes straight to
        // SettingsActivity.
        ImageView ivLoginSetting = (ImageView) findViewById(R.id.ivLoginSettings);
        ivLoginSetting.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  showAdminDialog();
                                              }
                                          }
        );
        ivLoginSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSettingsLongClick(v);
                return true;
            }
        });
        ImageView ivSetting = (ImageView) findViewById(R.id.ivSettings);
        ivSetting.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             onSettingsClick(v);
                                         }
                                     }
        );
        ivSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSettingsLongClick(v);
                return true;
            }
        });

        // Registers the connectivity receiver, which onDestroy unregisters, and stores a device id
        // on first run.
        initNetworkStateReceiver();
        initUid();

        findViewById(R.id.btAdminDialogBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.adminDialog).setVisibility(View.GONE);
            }
        });

        // With no server address set and demo mode off, the admin dialog opens at once, because
        // onResume skips all account handling in that state.
        if (PreferenceTool.getInstance().getServerIp() == null && !PreferenceTool.getInstance().isDemo())
            showAdminDialog();
    }

    /**
     * Sets the GLU label to the glu_2 text while the active account has unsent (active order)
     * items, and to glu otherwise. With no active account the label is left as it was.
     */
    private void updateButtons() {
        if (App.active != null) {
            if (App.active.account != null) {
                if (App.active.account.getActiveOrder().size() > 0) {
                    btGlu.setText(getString(R.string.glu_2));
                } else {
                    btGlu.setText(getString(R.string.glu));
                }
            }
        }
    }

    /**
     * On every return to the screen this restarts the idle timer and resets the send guard and
     * storno mode. If a server is configured or demo mode is on, it then either hands over to the
     * lock screen or refreshes the user, account, list, total and indicators.
     */
    @Override
    protected void onResume() {
        super.onResume();

        timerInit();

        block = false;
        // With customer loading on, the menu icon, which offers settings and customer search,
        // replaces the plain settings icon.
        if (PreferenceTool.getInstance().getLoadCustomers()) {
            ivMenu.setVisibility(View.VISIBLE);
            ivSettings.setVisibility(View.GONE);
        } else {
            ivMenu.setVisibility(View.GONE);
            ivSettings.setVisibility(View.VISIBLE);
        }
        // Storno mode never carries over from another screen; onPause resets it too.
        App.storno = 0;
        if (PreferenceTool.getInstance().getServerIp() != null || PreferenceTool.getInstance().isDemo()) {
            if (PreferenceTool.getInstance().isLocked()) {
                // A locked device opens SecurityActivity and this activity finishes, so none of
                // the account handling below runs.
                startActivity(new Intent(this, SecurityActivity.class));
                finish();
            } else {
                if (App.active.user == null) showLoginDialog();
                if (App.active.account != null) {
                    String acc = App.active.account.getValue();
                    // In debug mode the account shows as "id/name", e.g. id 12 with name "5" shows
                    // "12/5"; otherwise only the name is shown.
                    if (PreferenceTool.getInstance().getDebug())
                        acc = App.active.account.getId() + "/" + App.active.account.getValue();
                    tvAccount.setText(getString(R.string.account) + " " + acc);
                    itemListFragment.setData(App.active.account.getOrder());
                    countSum(App.active.account.getOrder());
                }
                // Data is loaded when nothing has been loaded yet or when App.reload has been set
                // to request a reload.
                if ((App.data == null) || (App.reload != null)) {
                    loadData();
                }
                // A logged-in user with no account goes straight to account selection. With no
                // user, the login dialog was opened above and selection waits for
                // onConfirmLoginClick.
                if ((App.active.account == null) && (App.active.user != null)) {
                    startSelectAccountActivity();
                }
                if (App.active.user != null) tvUser.setText(App.active.user.getValue());
                setPrintIndicator();
                // The badge shows 0 when Api.QUEUE has not been created yet.
                int i = 0;
                if (Api.QUEUE != null) i = Api.QUEUE.size();
                setSyncIndicator(i, false);
            }
        }
    }

    /**
     * Sends queued requests on demand. After a reply, the badge is updated to the current queue
     * size; a connection failure turns the sync indicator red and hides the count.
     */
    public void onSyncQueueClick(View v) {
        Api.processQueue(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                int i = 0;
                if (Api.QUEUE != null) i = Api.QUEUE.size();
                setSyncIndicator(i, false);
            }

            @Override
            public void connectionFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncIndicator(0, true);
                    }
                });
            }
        });
    }

    /**
     * Reads etInput in one of three forms and adds the matching item to the active account. "PLU"
     * adds one unit, "COUNTxPLU" adds COUNT units, and "COUNTxPRICExPLU" adds COUNT units at PRICE
     * for an item with no price. Empty input opens the item list instead, and more than two x
     * characters is rejected as wrong input.
     */
    public void onPluClick(View v) {
        String input = etInput.getText().toString();
        Logger.logLine(Logger.LogTag.UserAction, "On PLU button click - main screen - input=" + etInput.getText().toString());
        // Any PLU press counts as activity, which postpones the idle auto-send checked in
        // timerCheck.
        timerReset();
        if (StringUtils.countMatches(input.toLowerCase(), "x") <= 1) {
            if (input != null && !input.isEmpty()) { //je vstupní text
                if (input.toLowerCase().contains("x")) { //zadán znak X
                    if (input.toLowerCase().split("x").length > 0) {
                        // Example "3x12": the split gives ["3","12"], so count is 3 and PLU 12 is
                        // looked up and added three times.
                        Double count = Double.valueOf(0);
                        try {
                            count = Double.valueOf(input.toLowerCase().split("x")[0]);
                        } catch (NumberFormatException e) {
                            showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                            return;
                        }
                        // Counts of zero or less (anything under 0.00001) are rejected before the
                        // PLU is looked up.
                        if (count < 0.00001) {
                            showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                            return;
                        }
                        try {
                            // "3x" splits to ["3"] only, so index 1 throws
                            // ArrayIndexOutOfBoundsException, which the catch below reports as
                            // wrong input.
                            int pluId = Integer.parseInt(input.toLowerCase().split("x")[1]);
                            Item item = App.data.findItemByIdPlu(pluId);
                            if (item != null) {
                                // For an item with a null or zero price, the number before the x
                                // becomes its price and the count becomes 1. For example, "45x7"
                                // on priceless PLU 7 adds one unit at 45. setPrice is called on
                                // the object returned by findItemByIdPlu.
                                if ((item.getPrice() == null) || (item.getPrice() == 0)) {
                                    item.setPrice(count);
                                    count = Double.valueOf(1);
                                }
                                App.active.account.addItemImmutable(item, count, System.currentTimeMillis());
                                itemListFragment.setData(App.active.account.getOrder());
                                etInput.setText("");
                            } else {
                                showErrorDialog(getString(R.string.error), getString(R.string.item_not_found));
                            }
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                            showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                        }
                    }
                } else {
                    // With no x, the whole input must be an integer PLU; a parse failure returns
                    // early, before the total is recomputed.
                    int pluId;
                    try {
                        pluId = Integer.parseInt(input);
                    } catch (Exception e) {
                        showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                        return;
                    }
                    Item item = App.data.findItemByIdPlu(pluId);
                    if (item != null) {
                        App.active.account.addItemImmutable(item, 1d, System.currentTimeMillis());
                        itemListFragment.setData(App.active.account.getOrder());
                        etInput.setText("");
                    } else {
                        showErrorDialog(getString(R.string.error), getString(R.string.item_not_found));
                    }
                }
                // The total is recomputed after this branch even when an error dialog was shown,
                // so it stays in step with the order.
                countSum(App.active.account.getOrder());
            } else {
                // Empty input means browse, so the full item list opens and sliding animations are
                // applied.
                startActivity(new Intent(this, ItemListActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else if (StringUtils.countMatches(input.toLowerCase(), "x") == 2) { // zadáno "X" právě dvakrát
            // "xx" splits into an empty array, so this branch adds nothing and only the total
            // below is recomputed.
            if (input.toLowerCase().split("x").length > 0) {
                Double count = Double.valueOf(0);
                try {
                    count = Double.valueOf(input.toLowerCase().split("x")[0]);
                } catch (NumberFormatException e) {
                    showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                    return;
                }
                if (count < 0.00001) {
                    showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                    return;
                }
                Double price = Double.valueOf(0);
                try {
                    price = Double.valueOf(input.toLowerCase().split("x")[1]);
                } catch (NumberFormatException e) {
                    showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                    return;
                }
                try {
                    int pluId = Integer.parseInt(input.toLowerCase().split("x")[2]);
                    Item item = App.data.findItemByIdPlu(pluId);
                    if (item != null) {
                        if ((item.getPrice() == null) || (item.getPrice() == 0)) {
                            item.setPrice(price);
                            App.active.account.addItemImmutable(item, count, System.currentTimeMillis());
                            itemListFragment.setData(App.active.account.getOrder());
                            etInput.setText("");
                        } else {
                            showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                        }
                    } else {
                        showErrorDialog(getString(R.string.error), getString(R.string.item_not_found));
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
                }
            }
            countSum(App.active.account.getOrder());
        } else {
            showErrorDialog(getString(R.string.error), getString(R.string.wrong_input));
        }
    }

    /**
     * The preference value 0 shows the in-layout choice overlay, 1 opens AccountsActivity and 2
     * opens AccountsListActivity; any other value does nothing.
     */
    private void startSelectAccountActivity() {
        int preferredAccountSelection = PreferenceTool.getInstance().getPreferredAccountSelection();
        if (preferredAccountSelection == 0) {
            showPreferredAccountSelectionDialog();
        } else if (preferredAccountSelection == 1) {
            startActivity(new Intent(this, AccountsActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (preferredAccountSelection == 2) {
            startActivity(new Intent(this, AccountsListActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * GLU does one of three things for the active account. With unsent items it sends the order;
     * on success it prints the returned slip, unlocks the account and returns to account
     * selection. With nothing unsent and text typed, it switches to the account of that name
     * through loadAccount. Otherwise it just unlocks and returns to account selection.
     */
    public void onGluClick(View v) {
        if (App.active.account != null) {
            Logger.logLine(Logger.LogTag.UserAction, "On " + btGlu.getText() + " click, AccountID=\"" + App.active.account.getId() + "\", accountName=\"" + App.active.account.getValue() + "\"");
        } else {
            Logger.logLine(Logger.LogTag.UserAction, "On " + btGlu.getText() + " click, Account:unknown");
        }
        if (App.active.account != null) {
            if (!block) {
                block = true;
                Log.e("Block", "Block = true");
                // Unsent items exist, so the order is sent and no account switch happens, even if
                // a name was typed.
                if (!App.active.account.getActiveOrder().isEmpty()) {
                    //pokud je nová položka, tak objednávám a žádného nového účet nezakládám
                    showWaitDialog(getString(R.string.loading_data));

                    TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {

                        @Override
                        public void messageReceived(String message) {
                            // parseError returns null for a reply without an error; only then is
                            // the reply parsed as a Response, which may itself be null.
                            String e = JsonParser.parseError(message);
                            if (e == null) {
                                final Response r = JsonParser.parseResponse(message);
                                if (r!=null) {
                                    // A non-empty print text from the server goes to the built-in
                                    // printer through printV1 or to a PrintTask. A newline is
                                    // added, and the account id, name and formatted active-order
                                    // price are passed along.
                                    if (r.getPrint()!=null) {
                                        if (!r.getPrint().isEmpty()) {
                                            if (PreferenceTool.getInstance().isLocalPrinter()) {
                                                printV1(MainActivity.this, r.getPrint() + "\n", "order", App.active.account.getId(), App.active.account.getValue(), formatNumber(App.active.account.getActiveOrderPrice()));
                                            } else {
                                                PrintTask pt = new PrintTask(MainActivity.this, r.getPrint() + "\n", "order", App.active.account.getId(), App.active.account.getValue(), formatNumber(App.active.account.getActiveOrderPrice()));
                                                pt.execute();
                                            }
                                        }
                                    }
                                }
                                // The account is unlocked on the server without waiting for a
                                // reply and cleared locally. Account selection then opens on the
                                // UI thread.
                                Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                                App.active.account = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startSelectAccountActivity();
                                        hideWaitDialog();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideWaitDialog();
                                        showErrorDialog(getString(R.string.error), e);
                                    }
                                });
                            }
                            // The guard is released after both the success and the error reply.
                            block = false;
                            Log.e("Block", "Block = false");
                        }

                        @Override
                        public void connectionFailed() {
                            // On connection failure a toast reports the order as added to the
                            // queue. Locally the active items are removed, the list, total and
                            // input are refreshed, and the badge shows the queue size; the account
                            // stays active.
                            block = false;
                            Log.e("Block", "Block = false");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideWaitDialog();
                                    Toast.makeText(MainActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                                    App.active.account.removeActiveOrder();
                                    itemListFragment.setData(App.active.account.getOrder());
                                    countSum(App.active.account.getOrder());
                                    etInput.setText("");
                                    int i = 0;
                                    if (Api.QUEUE != null) i = Api.QUEUE.size();
                                    setSyncIndicator(i, false);
                                }
                            });
                        }
                    };
                    // Api.order takes the whole active account; the callback above handles both
                    // the reply and a failed connection.
                    Api.order(o, App.active.account);
                } else {
                    // Nothing unsent: typed text is taken as the name of the account to switch to.
                    final String input = etInput.getText().toString();
                    if (input != null && !input.isEmpty()) {
                        showWaitDialog(getString(R.string.loading_data));
                        // On an error-free reply the current account is unlocked and cleared, and
                        // loadAccount then looks up the typed name. Errors and connection failures
                        // only hide the wait dialog and show a message, so the current account
                        // stays.
                        Api.getAccounts(new TcpClient.OnMessageReceived() {
                            @Override
                            public void messageReceived(String message) {
                                String e = JsonParser.parseError(message);
                                if (e == null) {
                                    Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                                    App.active.account = null;
                                    loadAccount(input);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideWaitDialog();
                                            showErrorDialog(getString(R.string.error), e);
                                        }
                                    });
                                }
                                block = false;
                                Log.e("Block", "Block = false");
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
                                block = false;
                                Log.e("Block", "Block = false");
                            }
                        });
                    } else {
                        // Nothing typed: release the account on the server and pick another.
                        Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                        App.active.account = null;
                        startSelectAccountActivity();
                    }
                }
            }
        }
    }

    /**
     * The choice is an overlay inside the layout, not a separate dialog; onPreferredVisualClick
     * and onPreferredAccountClick hide it again.
     */
    public void showPreferredAccountSelectionDialog() {
        findViewById(R.id.preferredAccountSelectionDialog).setVisibility(View.VISIBLE);
    }

    /**
     * Opens AccountsActivity this one time; the stored preference is not changed here, so the
     * overlay appears again on the next selection.
     */
    public void onPreferredVisualClick(View v) {
        findViewById(R.id.preferredAccountSelectionDialog).setVisibility(View.GONE);
        startActivity(new Intent(this, AccountsActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Opens AccountsListActivity this one time, also without changing the stored preference.
     */
    public void onPreferredAccountClick(View v) {
        findViewById(R.id.preferredAccountSelectionDialog).setVisibility(View.GONE);
        startActivity(new Intent(this, AccountsListActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reached only from onEditClick after the server answered the lock request with "ok".
     */
    private void startEditListsActivity() {
        startActivity(new Intent(this, EditListsActivity.class));
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Editing is allowed only when nothing is unsent. The account is locked with LOCK_PAYMENT,
     * EditListsActivity opens on an "ok" result, and any other result is shown as an
     * account-locked error.
     */
    public void onEditClick(View v) {
        if (App.active.account != null) {
            Logger.logLine(Logger.LogTag.UserAction, "On ÚPRAVA click, AccountID=\"" + App.active.account.getId() + "\", accountName=\"" + App.active.account.getValue() + "\"");
        } else {
            Logger.logLine(Logger.LogTag.UserAction, "On ÚPRAVA click, Account:unknown");
            // With no active account only the click is logged.
            return;
        }
        if (App.active.account.getActiveOrder().size() == 0) {
            showWaitDialog("Načítám ...");
            TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    Response r = JsonParser.parseResponse(message);
                    // A null response or any result other than "ok" is shown as a locked account.
                    if (r != null && r.getResult().equals("ok")) {
                        startEditListsActivity();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                            }
                        });
                    }
                    // The wait dialog is hidden after either result; on connection failure it is
                    // hidden inside the UI-thread block below.
                    hideWaitDialog();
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
            };
            Api.setLock(o, Api.LOCK_PAYMENT, App.active.account.getId());
        } else {
            // Unsent items must be ordered before the account can be edited.
            Toast.makeText(this, getString(R.string.order_first), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Payment needs an account with no unsent items. With none, it locks the account with
     * LOCK_PAYMENT and opens PaymentActivity on "ok". With unsent items it first sends the order,
     * then finds the account again by name, loads it with LOCK_ORDERING, shows it, locks it with
     * LOCK_PAYMENT and only then opens PaymentActivity.
     */
    public void onPaymentClick(View v) {
        if (App.active.account != null) {
            Logger.logLine(Logger.LogTag.UserAction, "On PLATBA click, AccountID=\"" + App.active.account.getId() + "\", accountName=\"" + App.active.account.getValue() + "\"");
        } else {
            Logger.logLine(Logger.LogTag.UserAction, "On PLATBA click, Account:unknown");
            return;
        }
        if (App.active.account.getActiveOrder().size() == 0) {
            // Nothing unsent: a single lock request decides whether the payment screen opens.
            TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    Response r = JsonParser.parseResponse(message);
                    if (r != null && r.getResult().equals("ok")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // getOrder() is cast to ArrayList to match
                                // PaymentActivity.createIntent.
                                startActivity(PaymentActivity.createIntent(MainActivity.this, (ArrayList) App.active.account.getOrder(), false));
                                overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                            }
                        });
                    }

                }

                @Override
                public void connectionFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                        }
                    });
                }
            };
            Api.setLock(o, Api.LOCK_PAYMENT, App.active.account.getId());
        } else {
            // The guard keeps a second tap from sending the same unsent items again while this
            // chain of requests runs.
            if (!block) {
                block = true;
                showWaitDialog(getString(R.string.loading_data));
                TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {

                    @Override
                    public void messageReceived(String message) {
                        // The guard is released as soon as the order reply arrives, before the
                        // account is reloaded and locked.
                        block = false;
                        String e = JsonParser.parseError(message);
                        if (e == null) {
                            Response r = JsonParser.parseResponse(message);
                            if (r!=null) {
                                if (r.getPrint()!=null) {
                                    if (!r.getPrint().isEmpty()) {
                                        if (PreferenceTool.getInstance().isLocalPrinter()) {
                                            printV1(MainActivity.this, r.getPrint() + "\n", "order", App.active.account.getId(), App.active.account.getValue(), formatNumber(App.active.account.getActiveOrderPrice()));
                                        } else {
                                            PrintTask pt = new PrintTask(MainActivity.this, r.getPrint() + "\n", "order", App.active.account.getId(), App.active.account.getValue(), formatNumber(App.active.account.getActiveOrderPrice()));
                                            pt.execute();
                                        }
                                    }
                                }
                            }
                            // The name is kept because the account is found again by name in the
                            // server's list, not by its id.
                            final String value = App.active.account.getValue();
                            Api.getAccounts(new TcpClient.OnMessageReceived() {
                                @Override
                                public void messageReceived(String message) {
                                    String e = JsonParser.parseError(message);
                                    if (e == null) {
                                        // The first account with the same name is used; break
                                        // stops the loop after one getAccount request.
                                        List<Account> accounts = JsonParser.parseAccounts(message).getAccounts();
                                        for (Account a : accounts) {
                                            if (a.getValue().equals(value)) {
                                                Api.getAccount(a.getId(), a.getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                                                    @Override
                                                    public void messageReceived(String message) {
                                                        String e = JsonParser.parseError(message);
                                                        if (e == null) {
                                                            hideWaitDialog();
                                                            // A reply equal to "locked" is not parsed and is
                                                            // shown as the account-locked error.
                                                            if (!message.equals("locked")) {
                                                                AccountData accountData = JsonParser.parseAccount(message);
                                                                // The first account in the reply replaces the local
                                                                // copy as the active account, so the list and total
                                                                // below show the server's version of the order.
                                                                App.active.account = accountData.getAccount().get(0);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        String acc = App.active.account.getValue();
                                                                        if (PreferenceTool.getInstance().getDebug())
                                                                            acc = App.active.account.getId() + "/" + App.active.account.getValue();
                                                                        tvAccount.setText(getString(R.string.account) + " " + acc);
                                                                        itemListFragment.setData(App.active.account.getOrder());
                                                                        countSum(App.active.account.getOrder());
                                                                        etInput.setText("");

                                                                        TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {

                                                                            @Override
                                                                            public void messageReceived(String message) {
                                                                                Response r = JsonParser.parseResponse(message);
                                                                                if (r != null && r.getResult().equals("ok")) {
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            startActivity(PaymentActivity.createIntent(MainActivity.this, (ArrayList) App.active.account.getOrder(), false));
                                                                                            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void connectionFailed() {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                                                                                    }
                                                                                });
                                                                            }
                                                                        };
                                                                        // The lock for payment is requested only after the
                                                                        // reloaded account is on screen; PaymentActivity
                                                                        // opens only on an "ok" result.
                                                                        Api.setLock(o, Api.LOCK_PAYMENT, App.active.account.getId());
                                                                    }
                                                                });
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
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
                                                                showErrorDialog(getString(R.string.error), getString(R.string.get_account_failed));
                                                            }
                                                        });
                                                    }
                                                });
                                                break; //ukoncim cyklus
                                            }
                                        }
                                        // This runs after the loop as well, so the wait dialog is
                                        // hidden even when no account matched the name.
                                        hideWaitDialog();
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
                                            showErrorDialog(getString(R.string.error), getString(R.string.open_accounts_failed));
                                        }
                                    });
                                }
                            });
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
                        // As in onGluClick, an unreachable server leaves the order reported as
                        // queued and removes the active items locally; the payment screen does not
                        // open.
                        block = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                Toast.makeText(MainActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                                App.active.account.removeActiveOrder();
                                itemListFragment.setData(App.active.account.getOrder());
                                countSum(App.active.account.getOrder());
                                etInput.setText("");
                                int i = 0;
                                if (Api.QUEUE != null) i = Api.QUEUE.size();
                                setSyncIndicator(i, false);
                            }
                        });
                    }
                };
                Api.order(o, App.active.account);
            }
        }
    }

    /**
     * The user label acts as a toggle: with a user logged in it asks to log out, otherwise it
     * opens the login dialog.
     */
    public void onLoginClick(View v) {
        if (App.active.user != null) {
            showLogoutDialog();
        } else {
            showLoginDialog();
        }
    }

    /**
     * Cycles storno mode 0 → 1 → 2 → 0, coloured green, orange and red. In modes 0 and 1 a tap on
     * an item cancels the typed count; mode 1 drops back to 0 after one cancellation in
     * stornoItem, while mode 2 stays on and cancels whole items.
     */
    public void onStornoClick(View v) {
        if (App.active != null)
            if (App.active.account != null) {
                if (App.storno == 0) {
                    App.storno = 1;
                    btStorno.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_orange_selector));
                } else if (App.storno == 1) {
                    App.storno = 2;
                    btStorno.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_red_selector));
                } else if (App.storno == 2) {
                    App.storno = 0;
                    btStorno.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_green_selector));
                }
            }
    }

    /**
     * Cancels the whole item when all is true, refreshes the list and total, and ends mode 1,
     * which lasts for one cancellation.
     */
    public void stornoItem(Integer itemId, boolean all) {
        App.active.account.storno(itemId, all);
        itemListFragment.setData(App.active.account.getOrder());
        countSum(App.active.account.getOrder());
        if (App.storno == 1) {
            App.storno = 0;
            btStorno.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_green_selector));
        }
    }

    /**
     * Cancels count units of the item, e.g. 2.0 from a row of 5 leaves 3 if storno subtracts, then
     * refreshes the list and total and ends mode 1 in the same way.
     */
    public void stornoItem(Integer itemId, Double count) {
        App.active.account.storno(itemId, count);
        itemListFragment.setData(App.active.account.getOrder());
        countSum(App.active.account.getOrder());
        if (App.storno == 1) {
            App.storno = 0;
            btStorno.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_green_selector));
        }
    }

    public void onSettingsClick(View v) {
        startActivity(SettingsActivity.createIntent(this, false));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void onSettingsLongClick(View v) {
        showAdminDialog();
    }

    /**
     * Opens the failed-print list only when App.unsuccessfulPrint has entries; otherwise a toast
     * says there are no texts to print.
     */
    public void onPrintClick(View v) {
        if ((App.unsuccessfulPrint != null) && (!App.unsuccessfulPrint.isEmpty())) {
            startActivity(new Intent(this, UnsuccessfulPrintActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            Toast.makeText(this, "Texty pro tisk nenalezeny!", Toast.LENGTH_LONG).show();
        }
    }

    public void onCustomerClick(View view) {
        startActivity(new Intent(this, FindCustomerActivity.class));
    }

    /**
     * The popup offers settings and customer search; any other menu id returns false. The
     * navigation bar is hidden again after the popup is shown.
     */
    public void onMenuClick(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = false;
                if (item.getItemId() == R.id.action_settings) {
                    ret = true;
                    onSettingsClick(null);
                }
                if (item.getItemId() == R.id.action_select_customer) {
                    ret = true;
                    onCustomerClick(null);
                }
                return ret;
            }
        });
        popup.show();
        hideNavigationBar();
    }

    /**
     * Builds input such as "2x15" one key at a time by appending to etInput; clear empties it.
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

    /**
     * Same as the main keypad, but for the login password field.
     */
    class OnLoginNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {
        @Override
        public void onKey(String key) {
            etPassword.setText(etPassword.getText().toString() + key);
        }

        @Override
        public void onClear() {
            etPassword.setText("");
        }
    }

    /**
     * Unregisters the receiver from initNetworkStateReceiver so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
        }
    }

    /**
     * Listens for the app's CONNECTION_CHANGED broadcast. The "connection" extra defaults to true,
     * so an intent without it counts as connected. Loss turns the wifi indicator red; on reconnect
     * a non-empty queue is sent and the indicator turns green.
     */
    private void initNetworkStateReceiver() {
        networkStateReceiver = new NetworkStateReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = intent.getBooleanExtra("connection", true);
                Log.d(Constants.TAG, "Connection changed > " + isConnected);
                if (!isConnected) {
                    Logger.logLine(Logger.LogTag.Communication, "Wifi signal lost");

                    findViewById(R.id.wifiIndicator).setBackgroundColor(getResources().getColor(R.color.red));
                } else {
                    Logger.logLine(Logger.LogTag.Communication, "Wifi signal OK");

                    // The queue is sent on reconnect only when it exists and has entries.
                    if ((Api.QUEUE != null) && (!Api.QUEUE.isEmpty()))
                        Api.processQueue(new TcpClient.OnMessageReceived() {
                            @Override
                            public void messageReceived(String message) {
                                int i = 0;
                                if (Api.QUEUE != null) i = Api.QUEUE.size();
                                setSyncIndicator(i, false);
                            }

                            @Override
                            public void connectionFailed() {
                                hideWaitDialog();
                            }
                        });
                    findViewById(R.id.wifiIndicator).setBackgroundColor(getResources().getColor(R.color.green));
                }
            }
        };
        registerReceiver(networkStateReceiver, new IntentFilter(Constants.CONNECTION_CHANGED));
    }

    /**
     * Posts to the UI thread, so network callbacks can call it directly. With error, the count is
     * hidden and the problem icon is shown on red. Otherwise the count shows queue on orange when
     * it is above 0, or on green at 0.
     */
    private void setSyncIndicator(final int queue, final boolean error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error) {
                    ((TextView) findViewById(R.id.tvQueueIndicator)).setText(String.valueOf(0));
                    ((TextView) findViewById(R.id.tvQueueIndicator)).setVisibility(View.GONE);
                    findViewById(R.id.syncIndicator).setBackgroundColor(getResources().getColor(R.color.red));
                    ((ImageView) findViewById(R.id.syncIndicator)).setImageResource(R.drawable.ic_sync_problem_white_48dp);
                } else {
                    ((TextView) findViewById(R.id.tvQueueIndicator)).setText(String.valueOf(queue));
                    ((TextView) findViewById(R.id.tvQueueIndicator)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.syncIndicator)).setImageResource(R.drawable.ic_sync_white_48dp);
                    if (queue > 0) {
                        findViewById(R.id.syncIndicator).setBackgroundColor(getResources().getColor(R.color.orange));
                    } else {
                        findViewById(R.id.syncIndicator).setBackgroundColor(getResources().getColor(R.color.green));
                    }
                }
            }
        });
    }

    /**
     * The print icon turns red while any failed print waits in App.unsuccessfulPrint.
     */
    public void setPrintIndicator() {
        if (!App.unsuccessfulPrint.isEmpty()) {
            findViewById(R.id.ivPrint).setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_red_selector));
        } else {
            findViewById(R.id.ivPrint).setBackgroundDrawable(getResources().getDrawable(R.drawable.background_button_settings_selector));
        }
    }

    /**
     * Adds count × price over the list, e.g. 2 × 35 plus 1 × 40 gives 110; a null list gives 0. It
     * also refreshes the GLU label through updateButtons.
     */
    private void countSum(List<Item> list) {
        double sum = 0;
        if (list != null) {
            for (Item i : list) {
                sum += i.getCount() * i.getPrice();
            }
        }
        tvSum.setText(getString(R.string.total) + ": " + formatNumber(sum));
        updateButtons();
    }

    /**
     * The password field is emptied each time the login overlay is shown.
     */
    private void showLoginDialog() {
        etPassword.setText("");
        findViewById(R.id.loginDialog).setVisibility(View.VISIBLE);
    }

    private void showLogoutDialog() {
        // 646 is the id that onYes checks to recognise this logout dialog.
        showChoicesDialog(getString(R.string.logout), getString(R.string.really_logout), getString(R.string.dialog_Yes), getString(R.string.dialog_No), 646);
    }

    /**
     * Logout clears the user and the active account locally, empties the list, total, input and
     * user label, and opens login again. No unlock request is sent here.
     */
    @Override
    public void onYes(int dialogId) {
        if (dialogId == 646) {
            App.active.user = null;
            App.active.account = null;
            itemListFragment.setData(null);
            countSum(null);
            etInput.setText("");
            tvUser.setText("");
            showLoginDialog();
        }
    }

    @Override
    public void onNo(int dialogId) {

    }

    public void onDialogBackgroundClick(View v) {
        //dummy
    }

    /**
     * Checks the typed code with App.data.login. Empty input or data not loaded yet does nothing.
     * Success hides the overlay and, with no active account, continues to account selection;
     * failure clears the field and shows an error.
     */
    public void onConfirmLoginClick(View v) {
        String input = etPassword.getText().toString();
        if (input != null && !input.isEmpty() && App.data != null) {
            User user = App.data.login(input);
            if (user != null) {
                App.active.user = user;
                tvUser.setText(user.getValue());
                etInput.setText("");
                findViewById(R.id.loginDialog).setVisibility(View.GONE);
                if (App.active.account == null) startSelectAccountActivity();
            } else {
                etPassword.setText("");
                showErrorDialog(getString(R.string.error), getString(R.string.user_not_found));
            }
        }
    }

    /**
     * A stored id is kept. Otherwise ANDROID_ID is used, or, if that is null, the current time in
     * milliseconds. It is then stored so later starts reuse it.
     */
    private void initUid() {
        String deviceId = PreferenceTool.getInstance().getUid();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) deviceId = String.valueOf(System.currentTimeMillis());
            PreferenceTool.getInstance().storeUid(deviceId);
        }
    }

    private void showAdminDialog() {
        etAdminPassword.setText("");
        findViewById(R.id.adminDialog).setVisibility(View.VISIBLE);
    }

    /**
     * Settings open in admin mode (flag true) only when the input matches the stored admin
     * password; otherwise the field shows an error and stays open.
     */
    public void onConfirmAdminLoginClick(View v) {
        String input = etAdminPassword.getText().toString();
        if (input != null && !input.isEmpty() && input.equals(PreferenceTool.getInstance().getAdminPassword())) {
            findViewById(R.id.adminDialog).setVisibility(View.GONE);
            startActivity(SettingsActivity.createIntent(this, true));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            etAdminPassword.setError(getString(R.string.wrong_input));
        }
    }

    /**
     * Makes the account with the given name active. A match in the server's list is fetched with
     * LOCK_ORDERING and shown. No match creates a local Account with id -1 and that name, and a
     * toast reports it as created. Any account still active is unlocked before being replaced.
     */
    private void loadAccount(final String value) {
        showWaitDialog(getString(R.string.loading_data));
        Api.getAccounts(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                String e = JsonParser.parseError(message);
                if (e == null) {
                    List<Account> accounts = JsonParser.parseAccounts(message).getAccounts();
                    boolean loaded = false;
                    for (Account a : accounts) {
                        if (a.getValue().equals(value)) {
                            Api.getAccount(a.getId(), a.getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                                @Override
                                public void messageReceived(String message) {
                                    String e = JsonParser.parseError(message);
                                    if (e == null) {
                                        hideWaitDialog();
                                        // A reply equal to "locked" is shown as the account-locked
                                        // error, and the current account stays active.
                                        if (!message.equals("locked")) {
                                            // The previously active account, if there is one, is
                                            // unlocked before the fetched one replaces it.
                                            if (App.active != null)
                                            if (App.active.account != null)
                                                Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                                            AccountData accountData = JsonParser.parseAccount(message);
                                            App.active.account = accountData.getAccount().get(0);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String acc = App.active.account.getValue();
                                                    if (PreferenceTool.getInstance().getDebug())
                                                        acc = App.active.account.getId() + "/" + App.active.account.getValue();
                                                    tvAccount.setText(getString(R.string.account) + " " + acc);
                                                    itemListFragment.setData(App.active.account.getOrder());
                                                    countSum(App.active.account.getOrder());
                                                    etInput.setText("");
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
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
                                            showErrorDialog(getString(R.string.error), getString(R.string.get_account_failed));
                                        }
                                    });
                                }
                            });
                            // loaded only records that a match was found; the getAccount reply
                            // arrives later and updates the screen on its own.
                            loaded = true;
                            break; //ukoncim cyklus
                        }
                    }
                    if (!loaded) {
						if (App.active != null)
                        if (App.active.account != null)
                            Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                        // The new account gets id -1 and the typed name and is shown with an empty
                        // order.
                        App.active.account = new Account();
                        App.active.account.setId(-1);
                        App.active.account.setValue(value);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String acc = App.active.account.getValue();
                                if (PreferenceTool.getInstance().getDebug())
                                    acc = App.active.account.getId() + "/" + App.active.account.getValue();
                                tvAccount.setText(getString(R.string.account) + " " + acc);
                                itemListFragment.setData(App.active.account.getOrder());
                                countSum(App.active.account.getOrder());
                                etInput.setText("");
                                Toast.makeText(MainActivity.this, getString(R.string.account_created), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Hides the wait dialog for the no-match case; a match hides it again when its
                    // getAccount reply arrives.
                    hideWaitDialog();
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
                        showErrorDialog(getString(R.string.error), getString(R.string.open_accounts_failed));
                    }
                });
            }
        });
    }

    /**
     * Releases the built-in printer and resets storno mode whenever the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (PreferenceTool.getInstance().isLocalPrinter()) WoyouPrinter.getInstance().closePrinter(this);
        App.storno = 0;
    }

    /**
     * Stops the idle timer, subject to the screen-on check in timerStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timerStop();
    }

    /**
     * Stores the text with its account id, name and price in v1PrintText, where the callback can
     * queue it after a failure, then prints data through WoyouPrinter with the shared callback.
     */
    public void printV1(Context context, String data, String printType, Integer accountId, String accountValue, String accountPrice) {
        v1PrintText = new PrintText(data, printType, accountId, accountValue, accountPrice);
        WoyouPrinter.getInstance().print(data, callback);
    }

    /**
     * Hides the note overlay in the layout.
     */
    public void onCloseDialogClick(View v) {
        findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
    }

    /**
     * Static, so the timer and its settings are shared across instances of this activity.
     * timerPeriod starts at 30000 ms until timerInit reads the preference.
     */
    static long timerPeriod = 30000, timerReset = System.currentTimeMillis();
    static Timer timer;
    static TimerTask timerTask;

    /**
     * Cancels any earlier timer and schedules timerCheck every timerPeriod ms, starting after one
     * period; e.g. with 30000 the check runs every 30 s. timerReset is set to now, so the idle
     * time starts again on every resume.
     */
    private void timerInit() {
        timerPeriod = PreferenceTool.getInstance().getTimerPeriod();
        timerReset = System.currentTimeMillis();
        if (timer != null) timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerCheck();
            }
        };
        timer.schedule(timerTask, timerPeriod, timerPeriod);
    }

    /**
     * In this class only onPluClick calls it, so keypad taps alone do not postpone the auto-send.
     */
    private void timerReset() {
        timerReset = System.currentTimeMillis();
    }

    // sends a pending order automatically once the input has been idle longer than the timer period
    private void timerCheck() {
        // Runs on the Timer's own thread. Example: period 30000 and last reset 45 s ago give a
        // diff of 45000, which is above 30000, so a non-empty active order is sent through
        // onGluClick.
        long diff = System.currentTimeMillis() - timerReset;
        if (diff > timerPeriod) {
            if (App.active != null)
                if (App.active.account != null)
                    if (App.active.account.getActiveOrder() != null)
                        if (!App.active.account.getActiveOrder().isEmpty()) {
                            Logger.logLine(Logger.LogTag.UserAction, "Auto-timmer handle Glu click");
                            onGluClick(null);
                        }
        }
    }

    private void timerStop() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The timer is cancelled only while the screen is on. When onStop comes from the screen
        // turning off, it keeps running and can still auto-send a pending order.
        if (pm.isScreenOn()) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                // After cancel, purge removes the cancelled task from the timer's queue, and the
                // field is nulled so timerInit builds a new timer.
                timer.purge();
                timer = null;
            }
        }
    }
}
