/*
 * Shows the available tables, or their table groups, with the open accounts fetched from the
 * server, either as draggable boxes on a free layout or as a plain list, and lets the user open,
 * add, rename, reshape or recolour them. onCreate sorts the tables, applies saved positions and
 * requests the open accounts; the reply is kept in openAccountsToUpdateWith and handed to
 * initScreen, which renders groups when there are at least two and tables otherwise. Choosing an
 * account requests it from the server with Api.LOCK_ORDERING, makes it Active.account and
 * finishes, unless App.selectingAccountToSeparate is set, in which case the choice goes back to
 * the caller through setResult. saveAccountPositions copies view positions into App.data and
 * persists them through PreferenceTool before most screen changes and in onPause. Both touch
 * listeners share the activity's touch fields and the locked flag.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.response.Table;
import cz.eltelio.halberstat.waiter.api.response.TableGroup;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.dialog.TableShapeDialog;
import cz.eltelio.halberstat.waiter.dialog.customColorPicker.ColorPickerPopup;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.BackgroundColor;
import cz.eltelio.halberstat.waiter.tool.ColorHelper;
import cz.eltelio.halberstat.waiter.tool.CommonUtils;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.TableLocalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Works in two modes chosen by App.selectingAccountToSeparate: normally a chosen or created
 * account becomes Active.account and the activity finishes with a slide animation; in picker mode
 * nothing is fetched or activated, and the result intent carries "accId" for an existing account
 * or "accValue" for a new one, or RESULT_CANCELED from onToAccountsClick.
 */
public class AccountsActivity extends BaseActivity {

    /**
     * Container for the freely positioned table or group boxes; initTables and initGroups empty it
     * with removeAllViews before adding new boxes, so repeated renders never stack duplicate
     * views.
     */
    RelativeLayout parentVisual;
    /**
     * List shown instead of parentVisual when visual is false; its adapter is swapped between the
     * table adapter and the group adapter depending on which level is rendered.
     */
    ListView parentList;
    /**
     * List inside the sub-account chooser overlay; showSelectTableDialog looks it up again and
     * gives it a fresh adapter for each table.
     */
    ListView lvTableAccounts;
    /**
     * Its click listener is rebound in every tableLongClick, so it always recolours the table
     * whose rename panel was opened last.
     */
    Button btChangeColor;

    /**
     * Rename field of the rlChangeAccountName panel, prefilled with the table value, or the id
     * when there is no value.
     */
    EditText etAccountName;
    ImageButton ibLock;

    /**
     * Target of the rename, shape and add-account actions, set by tableClick and tableLongClick;
     * createAccountOnTable reads it without a null check, so one of those must run first. It is
     * cleared after a successful rename or after a new account is created.
     */
    Table selectedTable;
    /**
     * Read once in onCreate from preferences; chooses between the box layout and the list in every
     * render, and decides whether saveAccountPositions copies view coordinates at all.
     */
    boolean visual;
    /**
     * Mirrors the stored lock preference. While true, dragging is ignored and a short tap opens
     * the account; while false, boxes can be dragged and a short tap opens the rename panel
     * instead.
     */
    boolean locked;
    /**
     * True after initTables and false after initGroups; onBackPressed uses it to step back from
     * tables to groups, and onOrderPositionsClick uses it to pick which layout to re-sort.
     */
    boolean showingTables;

    /**
     * Last account list returned by the server, reused by every re-render after a group tap or a
     * colour change. It stays null until the reply arrives, and while null initTables leaves each
     * table's accounts untouched.
     */
    List<Account> openAccountsToUpdateWith;
    /**
     * Tables currently being shown: the whole sorted list of available tables at start, replaced
     * by a group's tables once initTables runs for that group. Sorting and saving work on this
     * list.
     */
    List<Table> tables;
    /**
     * Groups from App.data; with two or more of them the screen starts at group level.
     */
    List<TableGroup> tableGroups;

    // touch tracking for moving tables and groups
    long touchTime;
    /**
     * Raw screen coordinates at ACTION_DOWN, compared with those at ACTION_UP to tell a tap or
     * long press from a drag.
     */
    float touchX;
    float touchY;
    /**
     * Offset from the finger to the view's position, so a dragged box keeps its grip point instead
     * of jumping. Example: view at x 100 with the finger at raw x 130 gives dX -30; when the
     * finger reaches 200 the view is moved to 170.
     */
    float dX;
    float dY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        // Layout mode must be known before any view is built, because initTables and initGroups
        // branch on it.
        visual = PreferenceTool.getInstance().getAccountsVisual();

        etAccountName = (EditText) findViewById(R.id.etAccoutnName);
        ibLock = (ImageButton) findViewById(R.id.ibLock);
        parentVisual = (RelativeLayout) findViewById(R.id.rootVisual);
        parentList = (ListView) findViewById(R.id.rootList);
        lvTableAccounts = (ListView) findViewById(R.id.lvTableAccounts);
        btChangeColor = (Button) findViewById(R.id.btChangeTableColor);

        // The dialog stays up until the open-accounts request answers, either way.
        showWaitDialog(getString(R.string.loading_data));

        tableGroups = App.data.getTableGroups();
        tables = App.data.getAvailableTables();

        // Orders tables by their value using String comparison, so the order is lexicographic:
        // "10" sorts before "2". This order drives both the list and the automatic grid placement.
        Collections.sort(tables, new Comparator<Table>(){
            public int compare(Table t1, Table t2) {
                return t1.getValue().compareTo(t2.getValue());
            }
        });

        // Applies saved coordinates to the App.data objects before any view exists, so boxes are
        // created at their stored places.
        restorePositionData();

        findViewById(R.id.btTableShapeChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeTableShapeClick();
            }
        });

        // Asynchronous request; everything that depends on the accounts, including the first
        // render, happens inside this callback.
        Api.getAccounts(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                // A null error from parseError means the message holds the account list; any
                // non-null value is shown to the user as the error text.
                final String e = JsonParser.parseError(message);

                if (e == null) {
                    // Stored in the field rather than only passed along, because later re-renders
                    // after group taps and colour choices reuse the same list without asking the
                    // server again.
                    openAccountsToUpdateWith = JsonParser.parseAccounts(message).getAccounts();

                    // View creation is posted to the UI thread with runOnUiThread.
                    AccountsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initScreen(openAccountsToUpdateWith);
                        }
                    });
                    hideWaitDialog();
                } else {
                    AccountsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            showErrorDialog(getString(R.string.error), e);
                        }
                    });
                }
            }

            // Without a connection the screen is never rendered; only the error dialog appears.
            @Override
            public void connectionFailed() {
                AccountsActivity.this.runOnUiThread(new Runnable() {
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
     * Replaces the table's account list with the open accounts whose value, cut at its last dot,
     * equals the table value, and returns the same table object. Example: with table "12",
     * accounts "12", "12.1" and "3.1" give the table "12" and "12.1".
     */
    private Table restoreAccountApi(Table table, List<Account> openAccounts) {
        // Starting from a new empty list keeps repeated renders from adding the same account
        // twice.
        table.setAccounts(new ArrayList<Account>());

        for (Account a : openAccounts) {
            // Cut position is the last dot, or the full length when there is none. A dot at index
            // 0 also counts as no dot, so ".5" is compared whole; "12.1.2" is cut to "12.1".
            int i = a.getValue().lastIndexOf(".") > 0 ? a.getValue().lastIndexOf(".") : a.getValue().length();
            String value = a.getValue().substring(0, i);

            if (value.equals(table.getValue())) {
                table.addAccount(a);
            }
        }

        return table;
    }

    /**
     * With two or more groups this always renders the group overview, whatever level was showing
     * before; with null, empty or a single group it renders the current tables list with account
     * matching.
     */
    private void initScreen(List<Account> openAccountsToUpdateWith) {
        if (tableGroups == null || tableGroups.isEmpty() || tableGroups.size() <= 1) {
            initTables(tables, openAccountsToUpdateWith);
        } else {
            initGroups(tableGroups);
        }
    }

    /**
     * Renders the group level, either as boxes or as list rows, and wires the lock button and list
     * clicks. Accounts are not matched here because group boxes show no accounts or totals.
     */
    public void initGroups(List<TableGroup> tableGroups) {
        showingTables = false;

        TableLocalData localData = PreferenceTool.getInstance().getTablesLocalData();
        parentVisual.removeAllViews();

        if (tableGroups != null) {
            for (TableGroup tableGroup : tableGroups) {
                // restore local position data
                if (localData != null && localData.getTableGroups() != null) {
                    // The restored group replaces the loop variable, so the box created below uses
                    // the saved position and colour.
                    tableGroup = localData.restoreTableGroupLocal(tableGroup);
                }

                // In list mode no group views are created; the adapter below supplies the rows.
                if (visual) {
                    parentVisual.addView(createTableGroupView(tableGroup));
                }
            }
        }

        if (visual) {
            parentVisual.setVisibility(View.VISIBLE);
            parentList.setVisibility(View.GONE);

            findViewById(R.id.ibLock).setVisibility(View.VISIBLE);
            findViewById(R.id.btSort).setVisibility(View.VISIBLE);

            // Lock state is reloaded from preferences on each render so the icon and drag
            // behaviour match what was last stored.
            locked = PreferenceTool.getInstance().getAccountsVisualLock();

            setAccountsLockImage();

            // The toggle reads the stored preference rather than the field, then stores the
            // inverted value and copies it into locked.
            ibLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locked = !PreferenceTool.getInstance().getAccountsVisualLock();

                    PreferenceTool.getInstance().storeAccountsVisualLock(locked);
                    setAccountsLockImage();
                }
            });

            // Passing true only places groups that still sit at (0,0), so positions the user
            // dragged are kept.
            orderTableGroupPositions(true);
        } else {
            parentList.setVisibility(View.VISIBLE);
            parentVisual.setVisibility(View.GONE);

            findViewById(R.id.ibLock).setVisibility(View.GONE);
            findViewById(R.id.btSort).setVisibility(View.GONE);

            // A new adapter is created on each render; setData then fills it and notifies the
            // list.
            parentList.setAdapter(new TableGroupsListAdapter());
            ((TableGroupsListAdapter) parentList.getAdapter()).setData(tableGroups);
            parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TableGroup tableGroup = (TableGroup) parent.getAdapter().getItem(position);
                    onTableGroupClick(tableGroup);
                }
            });
        }

        // btEdit is shown only while an account is active.
        if (Active.account == null) {
            findViewById(R.id.btEdit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btEdit).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restore calls' return values are discarded here, unlike in initTables and initGroups, so
     * only changes made to the passed objects themselves take effect.
     */
    public void restorePositionData() {
        final TableLocalData localData = PreferenceTool.getInstance().getTablesLocalData();

        for (Table t : App.data.getAvailableTables()) {
            // restore local position data
            if (localData != null && localData.getTables() != null) {
                localData.restoreTableLocal(t);
            }
        }

        // Guarded by the tableGroups field while iterating App.data.getTableGroups(), which in
        // onCreate is the same list.
        if (tableGroups != null) {
            for (TableGroup tg : App.data.getTableGroups()) {
                // restore local position data
                if (localData != null && localData.getTableGroups() != null) {
                    localData.restoreTableGroupLocal(tg);
                }
            }
        }
    }

    /**
     * Renders tables as boxes or list rows, matching each table with the server's open accounts
     * when they are known. Also used for a single group's tables after a group tap.
     */
    public void initTables(List<Table> tables, List<Account> openAccountsToUpdateWith) {
        showingTables = true;
        // Replacing the field matters: saveAccountPositions, orderTablePositions and the rename
        // refresh all work on whatever list was rendered last.
        this.tables = tables;

        TableLocalData localData = PreferenceTool.getInstance().getTablesLocalData();
        parentVisual.removeAllViews();

        for (Table table : tables) {
            // restore local position data
            if (localData != null && localData.getTables() != null) {
                table = localData.restoreTableLocal(table);
            }

            // restore accounts data from API
            if (openAccountsToUpdateWith != null) {
                // Skipped while the server list is still null, so tables keep whatever accounts
                // they already carry.
                table = restoreAccountApi(table, openAccountsToUpdateWith);
            }

            if (visual) {
                // Each box is created with its stored position; tables at (0,0) are placed by
                // orderTablePositions below.
                parentVisual.addView(createTableView(table));
            }
        }

        if (visual) {
            parentVisual.setVisibility(View.VISIBLE);
            parentList.setVisibility(View.GONE);

            findViewById(R.id.ibLock).setVisibility(View.VISIBLE);
            findViewById(R.id.btSort).setVisibility(View.VISIBLE);

            locked = PreferenceTool.getInstance().getAccountsVisualLock();

            setAccountsLockImage();

            ibLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locked = !PreferenceTool.getInstance().getAccountsVisualLock();

                    PreferenceTool.getInstance().storeAccountsVisualLock(locked);
                    setAccountsLockImage();
                }
            });

            // With true, only tables still at (0,0) are moved onto the grid; dragged positions
            // stay.
            orderTablePositions(true);
        } else {
            parentList.setVisibility(View.VISIBLE);
            parentVisual.setVisibility(View.GONE);

            findViewById(R.id.ibLock).setVisibility(View.GONE);
            findViewById(R.id.btSort).setVisibility(View.GONE);

            parentList.setAdapter(new TablesListAdapter());
            ((TablesListAdapter) parentList.getAdapter()).setData(tables);
            parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Table table = (Table) parent.getAdapter().getItem(position);
                    tableClick(table);
                }
            });
            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            parentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Table table = (Table) parent.getAdapter().getItem(position);
                    tableLongClick(table);
                    return true;
                }
            });
        }

        if (Active.account == null) {
            findViewById(R.id.btEdit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btEdit).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closed lock icon while dragging is disabled, open lock while boxes can be moved.
     */
    private void setAccountsLockImage() {
        if (locked) {
            ibLock.setImageResource(R.drawable.ic_lock_white_48dp);
        } else {
            ibLock.setImageResource(R.drawable.ic_lock_open_white_48dp);
        }
    }

    /**
     * Without a shape definition the view keeps the size from the view_table layout.
     */
    private void updateViewSizeForTable(View view, Table table) {
        if (table.getTableShapeDef() != null) {
            view.getLayoutParams().width = table.getTableShapeDef().getTableDimWidth().getDimensionInPixels(AccountsActivity.this);
            view.getLayoutParams().height = table.getTableShapeDef().getTableDimHeight().getDimensionInPixels(AccountsActivity.this);
        }
    }

    /**
     * Builds one table box: size from the shape, label, background, stored position, touch
     * handling, account total and account count. The view is kept on the table for later saving
     * and sorting.
     */
    private View createTableView(Table table) {
        // Inflated against parentVisual for its layout params but not attached; the caller adds
        // it.
        View v = getLayoutInflater().inflate(R.layout.view_table, parentVisual, false);

        updateViewSizeForTable(v, table);

        TextView tvName = (TextView) v.findViewById(R.id.tvId);
        // Falls back to the numeric id when the table has no value.
        tvName.setText(table.getValue() != null ? table.getValue() : String.valueOf(table.getId()));

        setViewBackground(v, table);

        // A zero-duration animation places the box at the stored coordinates immediately.
        v.animate().x(table.getX()).y(table.getY()).setDuration(0).start();
        v.setOnTouchListener(new OnMoveTableListener(table));

        TextView tvTotal = (TextView) v.findViewById(R.id.tvTotal);
        // Sums the totals of all accounts, skipping null totals. Example: totals 12.5, null and
        // 7.5 give 20.0.
        double total = 0.0;

        if (table.getAccounts() != null) {
            for (Account acc : table.getAccounts()) {
                if (acc.getTotal() != null) {
                    total += acc.getTotal();
                }
            }
        }

        // The total line is hidden when the sum is zero or below.
        if (total > 0.0) {
            tvTotal.setText(getString(R.string.total) + ": " + formatNumber(total));
            tvTotal.setVisibility(View.VISIBLE);
        } else {
            tvTotal.setVisibility(View.GONE);
        }

        TextView tvAccounts = (TextView) v.findViewById(R.id.tvAccounts);

        if (table.getAccounts().size() > 0) {
            tvAccounts.setText(getString(R.string.accounts) + ": " + table.getAccounts().size());
            tvAccounts.setVisibility(View.VISIBLE);
        } else {
            tvAccounts.setVisibility(View.GONE);
        }

        // saveAccountPositions and orderTablePositions reach the box through table.getView(), so
        // this link must be set before either runs.
        table.setView(v);
        return v;
    }

    /**
     * Group boxes reuse the table layout; only the label, colour and position are filled and the
     * account and total lines are hidden.
     */
    private View createTableGroupView(TableGroup tableGroup) {
        View v = getLayoutInflater().inflate(R.layout.view_table, parentVisual, false);

        // info
        TextView tvName = (TextView) v.findViewById(R.id.tvId);
        // Label is the fixed prefix on one line and the group number on the next.
        tvName.setText("Skupina\n" + tableGroup.getGroup());

        // background
        BackgroundColor bc = tableGroup.getColor();
        // Group background comes from its BackgroundColor via ColorHelper; the touch listener
        // restores this same background after a press.
        v.setBackground(ColorHelper.getBtBackgroundForColor(bc));

        // move
        v.animate().x(tableGroup.getX()).y(tableGroup.getY()).setDuration(0).start();
        // Group boxes get their own listener, which opens the group on tap and its colour panel on
        // long press.
        v.setOnTouchListener(new OnMoveTableGroupListener(tableGroup));

        // no accounts on group level
        TextView tvAccounts = (TextView) v.findViewById(R.id.tvAccounts);
        tvAccounts.setVisibility(View.GONE);

        TextView tvTotal = (TextView) v.findViewById(R.id.tvTotal);
        tvTotal.setVisibility(View.GONE);

        tableGroup.setView(v);
        return v;
    }

    /**
     * The table chooses its own background drawable, which also reflects its colour and shape.
     */
    private void setViewBackground(View view, Table table) {
        view.setBackground(table.getBackground(this));
    }

    /**
     * Saves positions of the group boxes before they are replaced, then shows that group's tables
     * with the already fetched accounts.
     */
    public void onTableGroupClick(TableGroup tableGroup) {
        saveAccountPositions();
        initTables(tableGroup.getTables(), openAccountsToUpdateWith);
    }

    /**
     * Opens the colour panel for the group; the table argument is null so only the group is
     * changed.
     */
    public void onTableGroupLongClick(TableGroup tableGroup) {
        saveAccountPositions();
        showBackgroundColorDialog(null, tableGroup);
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.selectSubAccountDialog).getVisibility() == View.VISIBLE) {
            findViewById(R.id.selectSubAccountDialog).setVisibility(View.GONE);
        } else if (findViewById(R.id.rlChangeAccountName).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rlChangeAccountName).setVisibility(View.GONE);
        } else {
            // Positions are stored before any level change or exit, so dragged boxes are not lost.
            saveAccountPositions();

            // Back steps out in order: the sub-account chooser, then the rename panel, then from
            // tables to groups (when there is more than one group, as in initScreen). Only then
            // does it leave, and only while an account is active; otherwise back does nothing.
            if (showingTables && tableGroups != null && tableGroups.size() > 1) {
                initGroups(tableGroups);
            } else if (Active.account != null) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    /**
     * Sort button handler: passing false moves every box of the current level onto the grid,
     * including ones placed by hand, and then persists the new positions.
     */
    public void onOrderPositionsClick(View v) {
        if (showingTables) {
            orderTablePositions(false);
        } else {
            orderTableGroupPositions(false);
        }

        // store positions
        saveAccountPositions();
    }

    /**
     * Android requires super.onPause to be called, so a failure while saving is caught and printed
     * instead of escaping before it.
     */
    @Override
    protected void onPause() {
        try {
            // persist account layout
            saveAccountPositions();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Entry point from a tap on a locked box; positions are saved before the account may be opened
     * and the activity finished.
     */
    public void onAccountClick(Table table) {
        // store positions
        saveAccountPositions();

        // select
        tableClick(table);
    }

    /**
     * Chooses by the number of accounts on the table: several open the sub-account chooser,
     * exactly one is locked and then fetched, none creates a new account on the table.
     */
    private void tableClick(final Table table) {
        selectedTable = table;

        // The single-account path first sends setLock with LOCK_ORDERING for the account id and
        // only fetches the account after an "ok" response.
        if (table.getAccounts().size() > 1) {
            showSelectTableDialog(table);
        } else if (table.getAccounts().size() == 1) {
            // set lock
            Api.setLock(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    Response r = JsonParser.parseResponse(message);

                    // The result is compared case-insensitively with "ok"; an unparsable response
                    // or any other result is reported as a locked account.
                    if (r != null && r.getResult().toLowerCase().equals("ok")) {
                        // In picker mode the lock is taken but the account is not fetched; its id
                        // goes back to the caller.
                        if (App.selectingAccountToSeparate) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("accId", table.getAccounts().get(0).getId());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else {
                            // get and set current account
                            Api.getAccount(table.getAccounts().get(0).getId(), table.getAccounts().get(0).getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                                @Override
                                public void messageReceived(String message) {
                                    // Fetch reply handling: a parse error is shown as text, the
                                    // literal reply "locked" means the account is held elsewhere,
                                    // anything else is parsed as the account.
                                    final String e = JsonParser.parseError(message);

                                    if (e == null) {
                                        if (!message.equals("locked")) {
                                            // unlock previous selected account
                                            if (App.active != null && Active.account != null) {
                                                // The previously active account is released with a
                                                // fire-and-forget unlock (null callback) before the
                                                // new one replaces it.
                                                Api.setLock(null, Api.LOCK_UNLOCKING, Active.account.getId());
                                            }

                                            // The first account in the parsed reply becomes the
                                            // shared active account.
                                            Active.account = JsonParser.parseAccount(message).getAccount().get(0);
                                            saveAccountPositions();

                                            finish();
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        } else {
                                            AccountsActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                                                }
                                            });
                                        }
                                    } else {
                                        AccountsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showErrorDialog(getString(R.string.error), e);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void connectionFailed() {
                                    AccountsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        AccountsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                            }
                        });
                    }
                }

                @Override
                public void connectionFailed() {
                    AccountsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                        }
                    });
                }
            }, Api.LOCK_ORDERING, table.getAccounts().get(0).getId());
        } else {
            createAccountOnTable();
        }
    }

    /**
     * Saves positions, then opens the rename panel for the table.
     */
    public void onTableLongClick(Table table) {
        saveAccountPositions();
        tableLongClick(table);
    }

    /**
     * Opens the rename panel for the table, prefilled with its value or id, and points the colour
     * button at this table.
     */
    private void tableLongClick(final Table table) {
        selectedTable = table;
        findViewById(R.id.rlChangeAccountName).setVisibility(View.VISIBLE);
        String s = table.getValue() != null ? table.getValue() : String.valueOf(table.getId());
        etAccountName.setText(s);

        btChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorDialog(table, null);
            }
        });
    }

    /**
     * Created lazily on the first shape request and reused afterwards; later requests only
     * retarget it with setTable.
     */
    TableShapeDialog _tableShapeDialog = null;
    /**
     * Box last opened for editing from a touch; the shape callback resizes and repaints this view.
     * It stays null in list mode, where no touch listener sets it.
     */
    View _selectedTableView = null;

    /**
     * The first call builds the dialog and its save listener; later calls only give it the current
     * selectedTable before showing it again.
     */
    private void onChangeTableShapeClick() {
        if (_tableShapeDialog == null) {
            _tableShapeDialog = new TableShapeDialog(this, selectedTable);
            _tableShapeDialog.setListener(new TableShapeDialog.TableShapeDialogListener() {
                @Override
                public void tableShapeSaved(Table table) {
                    // Only the visual mode has a box to reshape; list rows show no shape.
                    if (visual) {
                        setViewBackground(_selectedTableView, table);
                        updateViewSizeForTable(_selectedTableView, table);
                    }
                }

                @Override
                public void dialogCanceled() {
                    // nothing
                }
            });
        } else {
            _tableShapeDialog.setTable(selectedTable);
        }

        // The dialog is shown inside the activity's main panel.
        _tableShapeDialog.showDialog((ViewGroup) findViewById(R.id.rlAccountsAcctivityPanel));
    }

    /**
     * Applies a non-empty name to the selected table and refreshes its label; an empty field
     * leaves the table unchanged. In both cases the keyboard and the panel are closed.
     */
    public void onConfirmAccountNameClick(View v) {
        if (etAccountName.getText() != null && !etAccountName.getText().toString().isEmpty()) {
            selectedTable.setValue(etAccountName.getText().toString());

            // Boxes are relabelled directly through the stored view; in list mode the rows are
            // refreshed by setting the data again.
            if (visual) {
                ((TextView) selectedTable.getView().findViewById(R.id.tvId)).setText(selectedTable.getValue());
            } else {
                ((TablesListAdapter) parentList.getAdapter()).setData(tables);
            }

            // Cleared only after a successful rename; with an empty name the selection stays.
            selectedTable = null;
        }

        CommonUtils.hideKeyboard(this, etAccountName.getWindowToken());
        findViewById(R.id.rlChangeAccountName).setVisibility(View.GONE);
    }

    /**
     * Closes the rename panel and adds a new account to the selected table.
     */
    public void onAddTableAccountClick(View v) {
        findViewById(R.id.rlChangeAccountName).setVisibility(View.GONE);
        createAccountOnTable();
    }

    /**
     * Derives the new account value from the table value and its current account count, then
     * either returns it to the caller or makes a local account active and finishes.
     */
    private void createAccountOnTable() {
        String accValue = selectedTable.getValue();

        if (selectedTable.getAccounts().size() > 0) {
            // Example: table "7" with no accounts gives "7"; with 2 accounts it gives "7.2". The
            // part before the last dot stays the table value, which is what restoreAccountApi
            // matches on.
            accValue = selectedTable.getValue() + "." + selectedTable.getAccounts().size();
        }

        if (App.selectingAccountToSeparate) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("accValue", accValue);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            // The new account gets id -1 and the derived value; it is added to the table locally
            // and made active without a server request here.
            final Account acc = new Account();
            acc.setId(-1);
            acc.setValue(accValue);

            selectedTable.getAccounts().add(acc);

            // Re-render so the table reflects its new account before the activity closes.
            initScreen(openAccountsToUpdateWith);
            selectedTable = null;

            // unlock previous selected account
            if (App.active != null && Active.account != null) {
                // Releases the previously active account before the new one replaces it.
                Api.setLock(null, Api.LOCK_UNLOCKING, Active.account.getId());
            }

            Active.account = acc;
            saveAccountPositions();

            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * In box mode, copies each shown view's translation into the matching App.data table and
     * group; then, in either mode, stores the whole App.data table and group lists through
     * PreferenceTool, so renames and colours are saved too.
     */
    private void saveAccountPositions() {
        if (visual) {
            // SAVE TABLES
            if (tables != null) {
                // Shown tables are matched to App.data tables by id. intValue is compared because
                // == on two Integer objects compares references, not values.
                for (Table t : App.data.getAvailableTables()) {
                    for (Table vt : tables) {
                        if (t.getId().intValue() == vt.getId().intValue()) {
                            View v = vt.getView();

                            // Tables without a view keep their previous coordinates.
                            if (v != null) {
                                t.setX(v.getTranslationX());
                                t.setY(v.getTranslationY());
                            }
                        }
                    }
                }
            }

            // SAVE TABLE GROUPS
            if (tableGroups != null) {
                // Groups are read straight from App.data; a group whose view was never built keeps
                // its stored position.
                for (TableGroup tg : App.data.getTableGroups()) {
                    View v = tg.getView();

                    if (v != null) {
                        tg.setX(v.getTranslationX());
                        tg.setY(v.getTranslationY());
                    }
                }
            }
        }

        TableLocalData localData = new TableLocalData();
        localData.setTables(App.data.getAvailableTables());
        localData.setTableGroups(App.data.getTableGroups());
        PreferenceTool.getInstance().saveTablesLocalData(localData);
    }

    /**
     * Flow layout for tables: boxes go left to right and wrap when the next box plus horizontal
     * padding would pass the screen width; each row is as tall as its tallest box. Example with
     * padding 24 px and 12 px, screen 1080 and boxes 300 wide: x is 24, 336, 648; the fourth needs
     * 960+300+24 = 1284 > 1080 and wraps to x 24 one row lower.
     */
    private void orderTablePositions(boolean initial) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        int actualXPos = 0;
        int actualYPos = 0;
        int paddingHorizontal = CommonUtils.dpToPx(AccountsActivity.this, 8);
        int paddingVertical = CommonUtils.dpToPx(AccountsActivity.this, 4);
        int accountDefaultWidth = (int) getResources().getDimension(R.dimen.account_width);
        int accountDefaultHeight = (int) getResources().getDimension(R.dimen.account_height);
        int accountWidth, accountHeight, maxRowHeight = 0;

        actualXPos = paddingHorizontal;
        // The first row's top margin also uses the horizontal padding.
        actualYPos = paddingHorizontal;

        for (int i = 0; i < tables.size(); i++) {
            View v;
            float x, y;

            Table table = tables.get(i);

            accountWidth = accountDefaultWidth;

            // Shaped tables use their own pixel size; others use the default account dimensions.
            if (table.getTableShapeDef() != null) {
                accountWidth = table.getTableShapeDef().getTableDimWidth().getDimensionInPixels(AccountsActivity.this);
            }

            accountHeight = accountDefaultHeight;
            if (table.getTableShapeDef() != null) {
                accountHeight = table.getTableShapeDef().getTableDimHeight().getDimensionInPixels(AccountsActivity.this);
            }

            if ((actualXPos + accountWidth + paddingHorizontal) > screenWidth) {
                actualXPos = paddingHorizontal;
                // Next row starts below the tallest box of the finished row plus the vertical
                // padding, and the row height is reset.
                actualYPos = actualYPos + maxRowHeight + paddingVertical;
                maxRowHeight = 0;
            }

            y = actualYPos;
            x = actualXPos;

            // Positions are computed in every call; views are moved when sorting on request, or
            // when the table has never been placed.
            if ((table.getX() == 0 && table.getY() == 0) || !initial) {
                // Boxes exist only in box mode; this method runs from the box branch of initTables
                // and from the sort button, which is hidden in list mode.
                v = table.getView();
                v.animate().x(x).y(y).setDuration(0).start();
            }

            // Advances by the box width plus the smaller vertical padding, as in the example
            // above.
            actualXPos += accountWidth + paddingVertical;

            if (accountHeight > maxRowHeight) {
                maxRowHeight = accountHeight;
            }
        }
    }

    /**
     * Fixed grid for groups, all at the default box size, with as many columns as fit across the
     * screen. Example: screen 1080, padding 24 and width 300 give (1080-48)/324 = 3 columns; group
     * index 4 lands in row 1, column 1, at x = 1*(300+12)+24 = 336.
     */
    private void orderTableGroupPositions(boolean initial) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        int paddingHorizontal = CommonUtils.dpToPx(AccountsActivity.this, 8);
        int paddingVertical = CommonUtils.dpToPx(AccountsActivity.this, 4);
        int accountWidth = (int) getResources().getDimension(R.dimen.account_width);
        int accountHeight = (int) getResources().getDimension(R.dimen.account_height);
        int howManyCanFitOneRow = (screenWidth - (paddingHorizontal * 2)) / (accountWidth + paddingHorizontal);

        for (int i = 0; i < tableGroups.size(); i++) {
            View v = null;
            float x = 0, y = 0;
            TableGroup tableGroup = tableGroups.get(i);

            // Row and column come from integer division and remainder by the column count.
            int row = i / howManyCanFitOneRow;
            y = (row * (accountHeight + paddingVertical)) + paddingHorizontal;

            int position = i - (row * howManyCanFitOneRow);
            x = (position * (accountWidth + paddingVertical)) + paddingHorizontal;

            // nastavit pozicie skupinam iba ak este nikdy neboli nastavene manualne
            if ((tableGroup.getX() == 0 && tableGroup.getY() == 0) || !initial) {
                // Boxes are moved only when they have never been placed, or when sorting is
                // requested.
                v = tableGroup.getView();
                v.animate().x(x).y(y).setDuration(0).start();
            }
        }
    }

    /**
     * Fills the sub-account chooser with the table's accounts and shows it. In normal mode a
     * chosen account is fetched with LOCK_ORDERING directly, without the separate setLock request
     * the single-account path makes.
     */
    public void showSelectTableDialog(final Table table) {
        lvTableAccounts = (ListView) findViewById(R.id.lvTableAccounts);
        AccountsListAdapter adapter = new AccountsListAdapter();

        lvTableAccounts.setAdapter(adapter);

        adapter.setData(table.getAccounts());
        lvTableAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Account acc = (Account) parent.getAdapter().getItem(position);

                // In picker mode the chosen account id is returned without contacting the server.
                if (App.selectingAccountToSeparate) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("accId", acc.getId());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    // get and set current account
                    Api.getAccount(acc.getId(), acc.getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                        @Override
                        public void messageReceived(String message) {
                            final String e = JsonParser.parseError(message);

                            if (e == null) {
                                // The literal reply "locked" means the account cannot be taken; it
                                // is reported instead of being parsed.
                                if (!message.equals("locked")) {
                                    // unlock previous selected account
                                    if (App.active != null && Active.account != null) {
                                        // Releases the previously active account before switching.
                                        Api.setLock(null, Api.LOCK_UNLOCKING, Active.account.getId());
                                    }

                                    Active.account = JsonParser.parseAccount(message).getAccount().get(0);
                                    saveAccountPositions();

                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else {
                                    AccountsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(getString(R.string.error), getString(R.string.account_locked));
                                        }
                                    });
                                }
                            } else {
                                AccountsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), e);
                                    }
                                });
                            }
                        }

                        @Override
                        public void connectionFailed() {
                            AccountsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
                                }
                            });
                        }
                    });
                }
            }
        });

        // The overlay stays visible until an account is chosen, back is pressed or the close
        // button is used.
        findViewById(R.id.selectSubAccountDialog).setVisibility(View.VISIBLE);
    }

    /**
     * In picker mode returns RESULT_CANCELED to the caller; otherwise replaces this screen with
     * AccountsListActivity using a fade.
     */
    public void onToAccountsClick(View v) {
        saveAccountPositions();

        if (App.selectingAccountToSeparate) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        } else {
            startActivity(new Intent(AccountsActivity.this, AccountsListActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            finish();
        }
    }

    /**
     * Closes both overlays at once, whichever is open.
     */
    public void onCloseDialogClick(View v) {
        findViewById(R.id.selectSubAccountDialog).setVisibility(View.GONE);
        findViewById(R.id.rlChangeAccountName).setVisibility(View.GONE);
    }

    /**
     * Classifies a gesture on a group box at ACTION_UP: under 4 dp of movement within 300 ms is a
     * tap, under 6 dp after more than 800 ms is a long press. Anything between 300 and 800 ms, or
     * with more movement, triggers neither, so a drag only moves the box.
     */
    class OnMoveTableGroupListener implements View.OnTouchListener {

        TableGroup tableGroup;

        public OnMoveTableGroupListener(TableGroup tableGroup) {
            this.tableGroup = tableGroup;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Pressed look while the finger is down; ACTION_UP restores the group colour.
                    view.setBackgroundResource(R.drawable.background_account_pressed);
                    touchTime = new Date().getTime();
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    // Offset from finger to box, kept so ACTION_MOVE can move the box under the
                    // finger.
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();

                    break;
                case MotionEvent.ACTION_UP: {
                    BackgroundColor bc = tableGroup.getColor();
                    view.setBackground(ColorHelper.getBtBackgroundForColor(bc));

                    long timeDiff = new Date().getTime() - touchTime;

                    float diffX = Math.abs(touchX - event.getRawX());
                    float diffY = Math.abs(touchY - event.getRawY());

                    int diffThreshold = CommonUtils.dpToPx(AccountsActivity.this, 4);

                    // Example: up after 200 ms and 2 dp of movement is a tap; after 900 ms and 5
                    // dp it is a long press.
                    if (diffX < diffThreshold && diffY < diffThreshold && timeDiff < 300) { // click
                        onTableGroupClick(tableGroup);
                        // Returning false ends handling here because the click handler has already
                        // acted.
                        return false;
                    }

                    diffThreshold = CommonUtils.dpToPx(AccountsActivity.this, 6);

                    if (diffX < diffThreshold && diffY < diffThreshold && timeDiff > 800) { // long click
                        onTableGroupLongClick(tableGroup);
                        return false;
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Dragging is ignored while locked, but taps and long presses still work.
                    if (!locked) view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();

                    break;
                default:
                    // Other actions are not consumed.
                    return false;
            }

            return true;
        }
    }

    /**
     * Same gesture rules as the group listener, applied to table boxes. A tap opens the account
     * only while locked; unlocked, a tap opens the rename panel. A long press opens the rename
     * panel in both states.
     */
    class OnMoveTableListener implements View.OnTouchListener {

        Table table;

        public OnMoveTableListener(Table table) {
            this.table = table;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Pressed state lets the box's own background show its pressed look.
                    view.setPressed(true);
                    touchTime = new Date().getTime();
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();

                    break;
                case MotionEvent.ACTION_UP: {
                    view.setPressed(false);
                    long timeDiff = new Date().getTime() - touchTime;

                    float diffX = Math.abs(touchX - event.getRawX());
                    float diffY = Math.abs(touchY - event.getRawY());

                    int diffThreshold = CommonUtils.dpToPx(AccountsActivity.this, 4);

                    if (diffX < diffThreshold && diffY < diffThreshold && timeDiff < 300) { // click
                        if (locked) {
                            // Locked layout: a tap opens or selects the table's account.
                            onAccountClick(table);
                        } else {
                            onTableLongClick(table);
                            // Remembered after the panel opens so a later shape change resizes
                            // this box.
                            _selectedTableView = view;
                        }

                        return false;
                    }

                    diffThreshold = CommonUtils.dpToPx(AccountsActivity.this, 6);

                    // Long press always opens the rename panel and remembers the box.
                    if (diffX < diffThreshold && diffY < diffThreshold && timeDiff > 800) { // long click
                        if (locked) {
                            onTableLongClick(table);
                            _selectedTableView = view;
                        } else {
                            onTableLongClick(table);
                            _selectedTableView = view;
                        }

                        return false;
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Boxes follow the finger only while the layout is unlocked.
                    if (!locked) view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();

                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    /**
     * Rows for the sub-account chooser: account id, value (or id when missing) and the total when
     * it is positive.
     */
    class AccountsListAdapter extends BaseAdapter {
        List<Account> list = new LinkedList<>();

        public AccountsListAdapter(){}

        public int getCount(){
            return (list == null) ? 0 : list.size();
        }

        public Object getItem(int position){
            // No bounds check; positions come from the list itself, which only asks for indexes
            // below getCount.
            return list.get(position);
        }

        public long getItemId(int position){
            // Row position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only their texts and visibility are reset.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }

            Account item = (Account) getItem(position);

            TextView tvId = (TextView) convertView.findViewById(R.id.tvId);
            tvId.setText(String.valueOf(item.getId()));

            TextView tvName = (TextView) convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue() != null ? item.getValue() : String.valueOf(item.getId()));

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
            // A null or non-positive total hides the total line.
            if (item.getTotal() != null && item.getTotal() > 0.0) {
                tvTotal.setText(getString(R.string.total) + ": " + formatNumber(item.getTotal()));
                tvTotal.setVisibility(View.VISIBLE);
            } else {
                tvTotal.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setData(List<Account> list) {
            if(list == null) this.list = new ArrayList<>();
            this.list = list;
            // Tells the list to redraw with the new data.
            notifyDataSetChanged();
        }

        public List<Account> getData() {
            if(list == null) list = new ArrayList<>();
            return list;
        }
    }

    /**
     * Rows for the table list: name from value or id and the table's total order price when
     * positive. The separate value line is hidden because the name goes into the id field.
     */
    class TablesListAdapter extends BaseAdapter {
        List<Table> list = new LinkedList<>();

        public TablesListAdapter(){}

        public int getCount(){
            return (list == null) ? 0 : list.size();
        }

        public Object getItem(int position){
            return list.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }

            Table item = (Table) getItem(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvId);
            tvName.setText(item.getValue() != null ? item.getValue() : String.valueOf(item.getId()));

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
            // List rows use the table's own total order price, while boxes sum their accounts'
            // totals.
            double total = item.getTotalOrderPrice();
            if (total > 0) {
                tvTotal.setText(getString(R.string.total) + ": " + formatNumber(total));
                tvTotal.setVisibility(View.VISIBLE);
            } else {
                tvTotal.setVisibility(View.GONE);
            }

            convertView.findViewById(R.id.tvValue).setVisibility(View.GONE);
            
            return convertView;
        }

        /**
         * Also used after a rename to redraw the list with the same tables.
         */
        public void setData(List<Table> list) {
            if(list == null) this.list = new ArrayList<>();
            this.list = list;
            notifyDataSetChanged();
        }

        public List<Table> getData() {
            if(list == null) list = new ArrayList<>();
            return list;
        }
    }

    /**
     * Rows for the group list: the fixed prefix with the group number; total and value lines are
     * hidden.
     */
    class TableGroupsListAdapter extends BaseAdapter {
        List<TableGroup> list = new LinkedList<>();

        public TableGroupsListAdapter(){}

        public int getCount(){
            return (list == null) ? 0 : list.size();
        }

        public Object getItem(int position){
            return list.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }

            TableGroup item = (TableGroup) getItem(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvId);
            tvName.setText("Skupina " + item.getGroup());

            TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
            tvTotal.setVisibility(View.GONE);

            convertView.findViewById(R.id.tvValue).setVisibility(View.GONE);

            return convertView;
        }

        public void setData(List<TableGroup> list) {
            if(list == null) this.list = new ArrayList<>();
            this.list = list;
            notifyDataSetChanged();
        }

        public List<TableGroup> getData() {
            if(list == null) list = new ArrayList<>();
            return list;
        }
    }

    /**
     * Last built custom colour popup.
     */
    ColorPickerPopup _colorPickerPopup = null;

    /**
     * Opens a colour picker starting at the current colour of the table or group; when both are
     * passed, the group's colour is used as the start. The picked colour is stored as a hex
     * string, then positions are saved and the screen is redrawn.
     */
    private void showCustomColorDialog(final Table table, final TableGroup tableGroup) {
        ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(this);

        BackgroundColor backgroundColor = null;

        if (table != null) {
            backgroundColor = table.getColor();
        }

        if (tableGroup != null) {
            backgroundColor = tableGroup.getColor();
        }

        builder.initialColor(ColorHelper.getTrueColor(backgroundColor));

        _colorPickerPopup = builder.build();
        _colorPickerPopup.show((RelativeLayout) findViewById(R.id.rlAccountsAcctivityPanel), new ColorPickerPopup.ColorPickerObserver() {
            @Override
            public void onColorPicked(int color) {
                // Alpha is masked off and the colour printed as six uppercase hex digits. Example:
                // 0xFF3366CC becomes "#3366CC".
                String strColor = String.format("#%06X", (0xFFFFFF & color));

                if (table != null) {
                    if (table.getColor() == null) {
                        table.setColor(new BackgroundColor());
                        // A new table colour carries the table id; a new group colour gets id -1.
                        table.getColor().setId(table.getId());
                    }

                    table.getColor().setHexColor(strColor);
                    // Colour number -1 lies outside the 1 to 14 used by the preset buttons.
                    table.getColor().setColor(-1);
                } else if (tableGroup != null) {
                    if (tableGroup.getColor() == null) {
                        tableGroup.setColor(new BackgroundColor());
                        tableGroup.getColor().setId(-1);
                    }

                    tableGroup.getColor().setHexColor(strColor);
                    tableGroup.getColor().setColor(-1);
                }

                // Save before initScreen, because the redraw restores positions from the stored
                // data.
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);

                // The preset panel is closed once a custom colour is picked.
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
            }

            @Override
            public void onColor(int color, boolean fromUser) {

            }
        });
    }

    /**
     * Shows the colour panel for one target: callers pass either a table or a group and null for
     * the other. Every button listener is rebound on each call so it captures the current target.
     */
    public void showBackgroundColorDialog(final Table table, final TableGroup tableGroup) {
        // The rename panel is closed so only the colour panel is visible.
        findViewById(R.id.rlChangeAccountName).setVisibility(View.GONE);
        findViewById(R.id.backgroundColorDialog).setVisibility(View.VISIBLE);

        findViewById(R.id.btCustomColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomColorDialog(table, tableGroup);
            }
        });

        final Button backButton = (Button) findViewById(R.id.btColorDialogBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel without changing any colour.
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
            }
        });

        final Button bt0 = (Button) findViewById(R.id.bt0);
        // Clears the colour of the target, then saves and redraws.
        bt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(null);
                }

                if (tableGroup != null) {
                    tableGroup.setColor(null);
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                // Stores App.backgroundColors through PreferenceTool before the positions and
                // colours are saved.
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt1 = (Button) findViewById(R.id.bt1);
        // Preset 1: tables get a colour with their own id, groups a colour with id -1; the panel
        // closes, data is saved and the screen redrawn.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 1));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 1));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt2 = (Button) findViewById(R.id.bt2);
        // Preset 2, applied the same way as preset 1.
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 2));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 2));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt3 = (Button) findViewById(R.id.bt3);
        // Preset 3, applied the same way.
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 3));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 3));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt4 = (Button) findViewById(R.id.bt4);
        // Preset 4; this handler also stores App.backgroundColors before saving.
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 4));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 4));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt5 = (Button) findViewById(R.id.bt5);
        // Preset 5, with the same colour-data store as preset 4.
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 5));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 5));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt6 = (Button) findViewById(R.id.bt6);
        // Preset 6, applied the same way.
        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 6));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 6));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt7 = (Button) findViewById(R.id.bt7);
        // Preset 7, applied the same way.
        bt7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 7));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 7));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt8 = (Button) findViewById(R.id.bt8);
        // Preset 8, applied the same way.
        bt8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 8));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 8));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt9 = (Button) findViewById(R.id.bt9);
        // Preset 9, applied the same way.
        bt9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 9));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 9));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt10 = (Button) findViewById(R.id.bt10);
        // Preset 10, applied the same way.
        bt10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 10));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 10));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt11 = (Button) findViewById(R.id.bt11);
        // Preset 11, applied the same way.
        bt11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 11));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 11));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt12 = (Button) findViewById(R.id.bt12);
        // Preset 12, applied the same way.
        bt12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 12));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 12));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt13 = (Button) findViewById(R.id.bt13);
        // Preset 13, applied the same way.
        bt13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 13));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 13));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });

        final Button bt14 = (Button) findViewById(R.id.bt14);
        // Preset 14, the last preset number; like the others it saves data and calls initScreen,
        // which with several groups returns to the group overview.
        bt14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (table != null) {
                    table.setColor(new BackgroundColor(table.getId(), 14));
                }

                if (tableGroup != null) {
                    tableGroup.setColor(new BackgroundColor(-1, 14));
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                saveAccountPositions();
                initScreen(openAccountsToUpdateWith);
            }
        });
    }
}
