/*
 * Lets a waiter split the active account's order between two lists. The order's items start in the
 * top list, and tapping a row moves some of its quantity to the bottom list or back, with the
 * totals recalculated after each move. The bottom list is then sent through Api.separate to one of
 * these targets: an existing account, a new account named on screen, an account picked in
 * AccountsActivity, or a new account that is reopened under a payment lock and passed to
 * PaymentActivity. App.active.account is read throughout and cleared after a successful split.
 * Active's count is a one-shot quantity that each move consumes and resets. Pressing back puts the
 * account's lock back to ordering before the screen closes.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.AccountItem;
import cz.eltelio.halberstat.waiter.api.response.AccountData;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.fragment.ItemListFragment;
import cz.eltelio.halberstat.waiter.fragment.NumBoardFragment;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the views and fragments looked up in onCreate. The two ItemListFragment lists are the
 * working state of the split and are rebuilt with new lists on every move.
 */
public class EditListsActivity extends BaseActivity {

    /**
     * Rows still left on the current account. The size of its list tells Api.separate whether
     * everything was moved out.
     */
    ItemListFragment topListFragment;
    /**
     * Rows chosen to leave the account. This list is what Api.separate sends as the moved items.
     */
    ItemListFragment bottomListFragment;
    /**
     * Keypad whose keys are appended to etName through OnNumBoardFragmentListener.
     */
    NumBoardFragment numBoardFragment;
    /**
     * Keypad whose keys are appended to etAmount, which onConfirmAmountClick turns into Active's
     * count.
     */
    NumBoardFragment amountNumBoardFragment;
    EditText etAmount;
    EditText etName;
    ListView lvTargetAccounts;
    TextView tvTopSum;
    TextView tvBottomSum;
    Button btConfirmAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lists);

        tvTopSum = (TextView) findViewById(R.id.tvTopSum);
        tvBottomSum = (TextView) findViewById(R.id.tvBottomSum);

        lvTargetAccounts = (ListView) findViewById(R.id.lvTargetAccounts);
        // The adapter starts empty and is filled once the server's account list arrives in the
        // callback below.
        lvTargetAccounts.setAdapter(new AccountsListAdapter());
        etName = (EditText) findViewById(R.id.etName);
        btConfirmAccountName = (Button) findViewById(R.id.btConfirmAccountName);


        //get account list
        Api.getAccounts(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String data) {
                // parseError returns null when the reply carries no error. Otherwise its message
                // is shown in the else branch.
                final String e = JsonParser.parseError(data);
                if (e == null) {
                    AccountData ad = JsonParser.parseAccounts(data);
                    // A placeholder account with id -1 is inserted at index 0 so it is the first
                    // row. The click handler treats any id that is not positive as a request to
                    // create a new account.
                    Account createNew = new Account();
                    createNew.setId(-1);
                    createNew.setValue("Vytvořit nový");
                    createNew.setAmount(0.0);
                    ad.getAccounts().add(0, createNew);
                    List<Account> targetAccounts = new ArrayList<Account>();
                    // The target list leaves out the current account. If no account is active,
                    // nothing is added, not even the placeholder, so the list is empty.
                    if (App.active.account != null) {
                        for (Account a : ad.getAccounts()) {
                            // Comparing intValue() compares the ids by number, not by Integer
                            // object identity.
                            if (App.active.account.getId().intValue() != a.getId().intValue()) {
                                targetAccounts.add(a);
                            }
                        }
                    }
                    ((AccountsListAdapter) lvTargetAccounts.getAdapter()).setData(targetAccounts);
                    lvTargetAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Account a = (Account) parent.getAdapter().getItem(position);
                            // For a positive id, separate gets a null name and so derives one
                            // through createSubAccountValue. Otherwise the name dialog opens with
                            // the placeholder account.
                            if (a.getId() > 0) {
                                separate(App.active.account.getId(), a.getId(), null);
                            } else {
                                showNewAccountNameDialog(a);
                            }
                        }
                    });

                } else {
                    // The dialog work is posted to the UI thread with runOnUiThread before views
                    // are touched.
                    runOnUiThread(new Runnable() {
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
                    public void run() {
                        // On connection failure only an error dialog is shown; the target list
                        // keeps whatever data it already had.
                        showErrorDialog("Chyba", "Nepodařilo se načíst účty!");
                    }
                });
            }
        });


        //item lists
        topListFragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.topListFragment);
        // A tap on a top row moves quantity down, and a tap on a bottom row (set below) moves it
        // back up.
        topListFragment.setListenerClick(new ItemListFragment.ItemClickListener() {
            @Override
            public void onClick(Item i) {
                moveItemDown(i);
            }
        });
        bottomListFragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.bottomListFragment);
        bottomListFragment.setListenerClick(new ItemListFragment.ItemClickListener() {
            @Override
            public void onClick(Item i) {
                moveItemUp(i);
            }
        });

        //num board for the account name
        numBoardFragment = NumBoardFragment.newInstance(new OnNumBoardFragmentListener(), R.layout.fragment_num_board_dot);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.numBoardContainer, numBoardFragment)
                .commit();
        numBoardFragment.setListener(new OnNumBoardFragmentListener());

        //account items
        List<Item> items = new ArrayList<Item>();
        // Each order item is wrapped in a new Item built from it, and the fragments edit these
        // wrappers. On every copy the blocked-order id is set from the source item and the blocked
        // flag is cleared.
        List<Item> order = App.active.account.getOrder();
        for (Item item : order) {
            Item i = new Item(item);
            if (i != null) {
                i.setIdBlockedOrderForLoadingItemsOnMainScreen(item.getIdBlockedOrderForLoadingItemsOnMainScreen());
                i.setBlocked(false);
                items.add(i);
            }
        }
        topListFragment.setData(items);
        // The bottom list starts with no data. countSums then shows a zero total for it.
        bottomListFragment.setData(null);
        countSums(items, null);

        etAmount = (EditText) findViewById(R.id.etAmount);
        // A second keypad, shown in the amount dialog, feeds etAmount.
        amountNumBoardFragment = NumBoardFragment.newInstance(new OnAmountNumBoardFragmentListener(), R.layout.fragment_num_board_dot);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.numBoardContainerAmount, amountNumBoardFragment)
                .commit();

        findViewById(R.id.btNewAccountBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.newAccountNameDialog).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btSeparatetBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.selectAccountDialog).setVisibility(View.GONE);
            }
        });

        // The button that opens the visual account picker is hidden unless the accounts-visual
        // preference is on.
        if (!PreferenceTool.getInstance().getAccountsVisual()) {
            findViewById(R.id.btVisual).setVisibility(View.GONE);
        }

    }


    /**
     * Hides the amount dialog and clears the text without touching Active's count, so any earlier
     * confirmed amount still applies.
     */
    public void onCloseDialogClick(View v) {
        findViewById(R.id.selectAmountDialog).setVisibility(View.GONE);
        etAmount.setText("");
    }


    /**
     * Opens the amount dialog with an empty field, so keypad input starts fresh.
     */
    public void onShowAmountDialogClick(View v) {
        findViewById(R.id.selectAmountDialog).setVisibility(View.VISIBLE);
        etAmount.setText("");
    }


    public void onConfirmAmountClick(View v) {
        try {
            // Active's count is only replaced when the text parses. For example, "2.5" makes the
            // next tap move 2.5 units. Empty or malformed text keeps the previous count, and the
            // dialog closes either way.
            Double d = Double.valueOf(etAmount.getText().toString());
            Active.setCount(d);
        } catch (NumberFormatException e) {
        }
        findViewById(R.id.selectAmountDialog).setVisibility(View.GONE);
    }


    /**
     * Works out how much to move: by default 1, or the tapped row's count if that is below 1, and
     * a positive Active count overrides both. Rows match when both id and price are equal, so the
     * same product at two prices stays in two rows.
     */
    private void moveItemDown(Item i) {
        Double activeCount = 1.0;
        //amount to move
        if (i.getCount() < 1.0) {
            activeCount = i.getCount();
        }
        if (Active.getCount() != null && Active.getCount() > 0) {
            activeCount = Active.getCount();
        }
        List<Item> newTopList = new ArrayList<Item>();
        for (Item topItem : topListFragment.getData()) {
            if (topItem.getId() == i.getId() && topItem.getPrice().doubleValue() == i.getPrice().doubleValue()) {
                //move the item
                if (activeCount > topItem.getCount() && activeCount > 1.0) {
                    //set amount count max to data count if we have more than 1
                    activeCount = topItem.getCount();
                }
                double c = topItem.getCount() - activeCount;
                // A row whose remainder is zero or negative is left out, which removes it from the
                // top list.
                if (c > 0) {
                    //we only add the item if there is a remaining amount
                    newTopList.add(new Item(topItem, c));
                }
            } else {
                newTopList.add(new Item(topItem));
            }
        }
        topListFragment.setData(newTopList);

        //bottom list
        List<Item> newBottomList = new ArrayList<Item>();
        boolean countUp = false;
        // Adds to an existing bottom row with the same id and price. If none exists, countUp stays
        // false and a new row is appended after the loop.
        for (Item bottomItem : bottomListFragment.getData()) {
            if (bottomItem.getId() == i.getId() && bottomItem.getPrice().doubleValue() == i.getPrice().doubleValue()) {
                countUp = true;
                // A fractional amount bigger than the bottom row's count is changed to 1 minus
                // that count. For example, row 0.25 with amount 0.5 gives amount 0.75, and the row
                // becomes 1.0.
                if (activeCount > bottomItem.getCount() && activeCount < 1.0) {
                    //set amount max to 1 if less than 1
                    activeCount = 1.0 - bottomItem.getCount();
                }
                double c = bottomItem.getCount() + activeCount;
                newBottomList.add(new Item(bottomItem, c));
            } else {
                newBottomList.add(new Item(bottomItem));
            }
        }
        if (!countUp) {
            // A new bottom row never gets more than the tapped row's count. For example, tapping a
            // 0.5 row with amount 2 adds 0.5.
            if (activeCount > i.getCount()) {
                activeCount = i.getCount();
            }
            newBottomList.add(new Item(i, activeCount.doubleValue()));
        }
        bottomListFragment.setData(newBottomList);

        // Totals are recomputed from the fragments' new data, then the count is cleared so a typed
        // amount applies to only one tap.
        countSums(topListFragment.getData(), bottomListFragment.getData());
        Active.setCount(null);
    }


    /**
     * Mirrors moveItemDown with the lists swapped: it takes quantity from the tapped bottom row
     * and adds it to the matching top row, using the same amount, capping and removal rules.
     */
    private void moveItemUp(Item i) {
        Double activeCount = 1.0;
        //amount to move
        if (i.getCount() < 1.0) {
            activeCount = i.getCount();
        }
        if (Active.getCount() != null && Active.getCount() > 0) {
            activeCount = Active.getCount();
        }
        List<Item> newBottomList = new ArrayList<Item>();
        for (Item bottomItem : bottomListFragment.getData()) {
            if (bottomItem.getId() == i.getId() && bottomItem.getPrice().doubleValue() == i.getPrice().doubleValue()) {
                //move the item
                if (activeCount > bottomItem.getCount() && activeCount > 1.0) {
                    //set amount count max to data count if we have more than 1
                    activeCount = bottomItem.getCount();
                }
                double c = bottomItem.getCount() - activeCount;
                if (c > 0) {
                    //we only add the item if there is a remaining amount
                    newBottomList.add(new Item(bottomItem, c));
                }
            } else {
                newBottomList.add(new Item(bottomItem));
            }
        }
        bottomListFragment.setData(newBottomList);

        //top list
        List<Item> newTopList = new ArrayList<Item>();
        boolean countUp = false;
        for (Item topItem : topListFragment.getData()) {
            if (topItem.getId() == i.getId() && topItem.getPrice().doubleValue() == i.getPrice().doubleValue()) {
                countUp = true;
                if (activeCount > topItem.getCount() && activeCount < 1.0) {
                    //set amount max to 1 if less than 1
                    activeCount = 1.0 - topItem.getCount();
                }
                double c = topItem.getCount() + activeCount;
                newTopList.add(new Item(topItem, c));
            } else {
                newTopList.add(new Item(topItem));
            }
        }
        // Unlike moveItemDown, a new top row takes the amount as computed, with no cap against the
        // tapped row's count.
        if (!countUp) {
            newTopList.add(new Item(i, activeCount.doubleValue()));
        }
        topListFragment.setData(newTopList);

        countSums(topListFragment.getData(), bottomListFragment.getData());
        Active.setCount(null);
    }


    /**
     * Each list's total is the sum of count times price. For example, 2 × 35.0 + 0.5 × 20.0 gives
     * 80.0.
     */
    private void countSums(List<Item> topItems, List<Item> bottomItems) {

        //top list
        Double sum = 0d;
        // The top label is only rewritten when the top list is non-null. The bottom label is
        // always written and reads zero when there is no data.
        if (topItems != null) {
            for (Item i : topItems) {
                sum += i.getCount() * i.getPrice();
            }
            tvTopSum.setText(getString(R.string.total) + ": " + formatNumber(sum));
        }

        //bottom list
        sum = 0d;
        if (bottomItems != null) {
            for (Item i : bottomItems) {
                sum += i.getCount() * i.getPrice();
            }
        }
        tvBottomSum.setText(getString(R.string.total) + ": " + formatNumber(sum));
    }


    /**
     * Opens the account chooser only when at least one item has been moved to the bottom list.
     */
    public void onSeparateClick(View v) {
        List<Item> items = bottomListFragment.getData();
        if (items == null || items.isEmpty()) {
            showErrorDialog(getString(R.string.error), getString(R.string.no_items_selected));
        } else {
            showSelectAccountDialog();
        }
    }


    public void showSelectAccountDialog() {
        findViewById(R.id.selectAccountDialog).setVisibility(View.VISIBLE);
    }


    /**
     * from is the current account's id, and to is an existing account's id or -1 for a new one.
     * value is the new account's name, and when it is null or empty a name is derived from the
     * current account. The last argument passed to Api.separate is true when the top list is
     * empty, meaning the whole order is moving.
     */
    private void separate(Integer from, Integer to, String value) {
        findViewById(R.id.selectAccountDialog).setVisibility(View.GONE);
        showWaitDialog(getString(R.string.loading_data));
        List<Item> itemsFrom = topListFragment.getData();
        List<Item> itemsTo = bottomListFragment.getData();
        String newValue = value;
        if (itemsTo == null || itemsTo.isEmpty()) {
            hideWaitDialog();
            showErrorDialog(getString(R.string.error), getString(R.string.no_items_selected));
        } else {
            if (newValue == null || newValue.isEmpty()) {
                newValue = createSubAccountValue(App.active.account.getValue());
            }
            Api.separate(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String data) {
                    final String e = JsonParser.parseError(data);
                    if (e == null) {
                        // Success is detected by the reply containing "ok". The old account's lock
                        // is set to unlocking, the active account is cleared, and the screen
                        // closes. Any other error-free reply is reported as a locked account.
                        if (data.contains("ok")) {
                            Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                            App.active.account = null;
                            hideWaitDialog();
                            EditListsActivity.this.finish();
                            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    hideWaitDialog();
                                    Toast.makeText(EditListsActivity.this, getString(R.string.account_locked), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideWaitDialog();
                                showErrorDialog(getString(R.string.error), e);
                            }
                        });
                    }
                }

                @Override
                public void connectionFailed() {
                    // A connection failure shows the queued-request message and leaves the screen
                    // open with the lists unchanged.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideWaitDialog();
                            Toast.makeText(EditListsActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }, from, to, newValue, itemsTo, itemsFrom.size() == 0);
        }
    }


    /**
     * Increments a numeric suffix after the last dot, or appends ".1". For example, "12" becomes
     * "12.1", and "12.3" becomes "12.4". "12.a" fails to parse, is logged and becomes "12.a.1".
     */
    private String createSubAccountValue(String oldValue) {
        if (oldValue.contains(".")) {
            String end = oldValue.substring(oldValue.lastIndexOf(".") + 1);
            Integer i = 0;
            try {
                i = Integer.parseInt(end);
                i++;
                return oldValue.substring(0, oldValue.lastIndexOf(".") + 1) + i.toString();
            } catch (Exception e) {
                Log.d(Constants.TAG, "Could not parse account value: " + oldValue);
            }
        }
        return oldValue + ".1";
    }


    /**
     * Splits the bottom items into a new account (target -1, no name) and then pays it. The reply
     * gives the new account's id and value. The old account is unlocked and cleared, and the new
     * account is loaded under LOCK_PAYMENT. If the reply is not "locked", its first account
     * becomes active, and its items are wrapped as Items and handed to PaymentActivity, after
     * which this screen closes.
     */
    public void onPaymentClick(View v) {
        showWaitDialog("Načítám ...");
        final List<Item> itemsTo = bottomListFragment.getData();
        if (itemsTo == null || itemsTo.isEmpty()) {
            hideWaitDialog();
            showErrorDialog(getString(R.string.error), getString(R.string.no_items_selected));
        } else {
            List<Item> items = topListFragment.getData();
            if (itemsTo == null || itemsTo.isEmpty()) {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.no_items_selected));
            } else {
                TcpClient.OnMessageReceived o = new TcpClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String data) {
                        final String e = JsonParser.parseError(data);
                        if (e == null) {
                            if (data.contains("ok")) {
                                // parseResponse supplies the id and value of the account the split
                                // created. These identify the account loaded for payment.
                                final Response r = JsonParser.parseResponse(data);
                                Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                                App.active.account = null;

                                Api.getAccount(Integer.valueOf(r.getId()), r.getValue(), Api.LOCK_PAYMENT, new TcpClient.OnMessageReceived() {
                                    @Override
                                    public void messageReceived(String data) {
                                        final String e = JsonParser.parseError(data);
                                        if (e == null) {
                                            // A reply of exactly "locked" means the new account
                                            // could not be opened for payment. That case is
                                            // reported with the account_locked message.
                                            if (!data.equals("locked")) {
                                                Account a = JsonParser.parseAccount(data).getAccount().get(0);
                                                App.active.account = a;

                                                //prepare the items for payment
                                                final List<Item> itemsToPay = new ArrayList<Item>();
                                                for (AccountItem i : a.getItems()) {
                                                    itemsToPay.add(new Item(i, true));
                                                }

                                                startActivity(PaymentActivity.createIntent(EditListsActivity.this, (ArrayList) itemsToPay, true));
                                                EditListsActivity.this.finish();
                                                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        hideWaitDialog();
                                                        showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                                                    }
                                                });
                                            }
                                        } else {
                                            // Here a parse error shows the generic
                                            // server-connection message instead of the parsed
                                            // text.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    hideWaitDialog();
                                                    showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void connectionFailed() {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                hideWaitDialog();
                                                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                                            }
                                        });
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideWaitDialog();
                                        Toast.makeText(EditListsActivity.this, getString(R.string.account_locked), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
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
                            public void run() {
                                hideWaitDialog();
                                Toast.makeText(EditListsActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                };
                // Uses the same "whole order moved" flag as separate: true when no rows remain in
                // the top list.
                Api.separate(o, App.active.account.getId(), -1, null, itemsTo, items.size() == 0);
            }
        }
    }


    /**
     * The first back press only closes the account chooser. Otherwise the wait dialog appears, and
     * the screen closes once the lock change to ordering gets either a reply or a failure. If no
     * account is active, it closes at once.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.selectAccountDialog).getVisibility() == View.VISIBLE) {
            findViewById(R.id.selectAccountDialog).setVisibility(View.GONE);
        } else {
            showWaitDialog("");
            if (App.active.account != null) {
                Api.setLock(new TcpClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String data) {
                        closeActivity();
                    }

                    @Override
                    public void connectionFailed() {
                        closeActivity();
                    }
                }, Api.LOCK_ORDERING, App.active.account.getId());
            } else {
                closeActivity();
            }
        }
    }


    /**
     * Finishes with the slide-down transition used by the other exits, then hides the wait dialog.
     */
    private void closeActivity() {
        EditListsActivity.this.finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        hideWaitDialog();
    }


    /**
     * The confirm button's listener is replaced on each call so it captures the account that was
     * passed in, the placeholder with id -1 from the target list.
     */
    public void showNewAccountNameDialog(final Account a) {
        findViewById(R.id.selectAccountDialog).setVisibility(View.GONE);
        findViewById(R.id.newAccountNameDialog).setVisibility(View.VISIBLE);
        etName.setText("");
        btConfirmAccountName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name must not be empty and may hold at most one dot. For example, "5.1" is
                // accepted but "5.1.2" is rejected.
                if (etName.getText() == null || etName.getText().toString().isEmpty()) {
                    Toast.makeText(EditListsActivity.this, "Název účtu musí být vyplněn!", Toast.LENGTH_LONG).show();
                } else {
                    if (StringUtils.countMatches(etName.getText().toString(), ".") > 1) {
                        Toast.makeText(EditListsActivity.this, getString(R.string.invalid_name_dot), Toast.LENGTH_LONG).show();
                    } else {
                        separate(App.active.account.getId(), a.getId(), etName.getText().toString());
                    }
                }
            }
        });
    }


    /**
     * The flag is set before AccountsActivity starts, and request code 1234 ties the result back
     * to onActivityResult below.
     */
    public void onVisualClick(View view) {
        App.selectingAccountToSeparate = true;
        Intent i = new Intent(this, AccountsActivity.class);
        startActivityForResult(i, 1234);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing accId extra defaults to 0, which falls through to the new-account
                // branch.
                Integer accId = data.getIntExtra("accId", 0);
                String accValue = data.getStringExtra("accValue");
                // A positive id separates into that account under the returned name. Otherwise a
                // returned name creates a new account (-1), and with no name nothing happens.
                if (accId > 0) {
                    separate(App.active.account.getId(), accId, accValue);
                } else {
                    if (accValue != null) {
                        separate(App.active.account.getId(), -1, accValue);
                    }
                }
            }
            // The flag is reset for every result of this request, including a cancelled pick.
            App.selectingAccountToSeparate = false;
        }
    }

        /* listener implementations */

    class OnNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {
        @Override
        public void onKey(String key) {
            etName.setText(etName.getText().toString() + key);
        }

        @Override
        public void onClear() {
            etName.setText("");
        }

    }

    /**
     * Appends keys from the amount num board to the amount field.
     */
    class OnAmountNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {
        @Override
        public void onKey(String key) {
            // Keys are appended without checks. The text is only parsed when onConfirmAmountClick
            // runs.
            etAmount.setText(etAmount.getText().toString() + key);
        }

        @Override
        public void onClear() {
            etAmount.setText("");
        }

    }

        /* lists adapters implementations */

    class AccountsListAdapter extends BaseAdapter {

        /**
         * Starts as an empty list. setData replaces it with the list the caller passes in.
         */
        List<Account> list = new LinkedList<Account>();

        @Override
        public int getCount() {
            // Returns zero for a null list so the ListView can still ask for a row count.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and every field is reset below, so stale values from
            // another account are never shown.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }

            final Account item = (Account) getItem(position);


            TextView tvId = (TextView) convertView.findViewById(R.id.tvId);
            tvId.setVisibility(View.GONE);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvValue);
            // The account's id hides in its own view. The name falls back to the id as text when
            // the account has no value.
            tvName.setText(item.getValue() != null ? item.getValue() : String.valueOf(item.getId()));

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
            double total = item.getTotalOrderPrice();
            // The total line appears only for a positive order price. The placeholder's total
            // stays hidden.
            if (total > 0) {
                tvTotal.setText(getString(R.string.total) + ": " + formatNumber(item.getTotalOrderPrice()));
                tvTotal.setVisibility(View.VISIBLE);
            } else {
                tvTotal.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Stores the given list itself and tells the ListView to redraw.
         */
        public void setData(List<Account> data) {
            if (data == null) {
                list = new ArrayList<Account>();
            }
            list = data;
            notifyDataSetChanged();
        }

        /**
         * Returns an empty list instead of null, so callers can iterate without a null check.
         */
        public List<Account> getData() {
            if (list == null) {
                list = new ArrayList<Account>();
            }
            return list;
        }
    }

}
