/*
 * Shows the open accounts as a grid of tiles and lets the user pick one, which becomes the active
 * account. onResume fetches the account list over TCP every time the screen comes to the front,
 * parses it and binds a grid adapter on the UI thread. Tapping a tile requests that account with
 * an ordering lock. Unless the reply is "locked", it unlocks the previously active account, stores
 * the first returned account in App.active and finishes. Parse errors and failed connections show
 * an error dialog. A simpler list adapter can also render accounts as rows with id, name and
 * total.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.AccountData;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Aktivita pro zobrazení seznamu účtů a vybrání účtu pro načtení konkrétního účtu
 */
public class AccountsListActivity extends BaseActivity {

    ListView lvAccounts; // seznam účtů
    /**
     * Grid of account tiles; it is given a new adapter each time the account list loads.
     */
    RecyclerView rvAccounts;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager lLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_list);

        // listview s účty
        lvAccounts = findViewById(R.id.lvAccounts);

        rvAccounts = findViewById(R.id.rvAccounts);

        // získáme nastavení gridu
        int gridSize = PreferenceTool.getInstance().getGridSize();

        // Tells RecyclerView that adapter changes never resize the view itself, so it can skip a
        // full relayout.
        rvAccounts.setHasFixedSize(true);
        lLayout = new GridLayoutManager(AccountsListActivity.this, gridSize);
        rvAccounts.setLayoutManager(lLayout);

        // Back is hidden when no account is active. When one is active, the user may leave without
        // choosing another.
        if(App.active.account == null){
            findViewById(R.id.btBack).setVisibility(View.GONE);
        }else{
            findViewById(R.id.btBack).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Otevření aktivity s detailem účtu a vytvoření účtu
     */
    public void onNewAccount(View v) {
        // Finishing after starting the new screen keeps this list off the back stack.
        startActivity(new Intent(AccountsListActivity.this, NewAccountActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackClick(View v) {
        // Unless the preferred selection mode equals 2, back opens AccountsActivity first. In mode
        // 2 it only finishes and returns to whatever is below on the stack.
        if (PreferenceTool.getInstance().getPreferredAccountSelection() != 2) {
            startActivity(new Intent(this, AccountsActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // načtu data účtů
        showWaitDialog(getString(R.string.loading_data));
        // Placed in onResume so the list is refetched each time the screen returns. View work in
        // the callbacks is wrapped in runOnUiThread.
        Api.getAccounts(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                // parseError returns null when the message holds no error. Otherwise its text is
                // shown in the dialog.
                final String e = JsonParser.parseError(message); // pokusím se zjistit error
                if (e == null) {
                    hideWaitDialog();

                    final AccountData accounts = JsonParser.parseAccounts(message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cast requires getAccounts to return an ArrayList. Any other List
                            // type would throw ClassCastException here.
                            mAdapter = new AccountsCycleAdapter((ArrayList<Account>) accounts.getAccounts());
                            rvAccounts.setAdapter(mAdapter);
                        }
                    });
                } else {
                    // je zde error!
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
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.open_accounts_failed));

            }
        });
    }

    /**
     * Binds each Account to a two-row tile. It keeps the list it was given rather than a copy, so
     * add changes that same list.
     */
    class AccountsCycleAdapter extends RecyclerView.Adapter<AccountsCycleAdapter.ViewHolder> {
        private ArrayList<Account> mDataset;

        /**
         * Position must be in the range 0 to size. notifyItemInserted lets the grid animate only
         * the new tile instead of rebinding every tile.
         */
        public void add(int position, Account item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView txtName;
            public TextView txtPrice;
            public RelativeLayout click;

            public ViewHolder(View v) {
                super(v);
                txtName = v.findViewById(R.id.tvValue);
                txtPrice = v.findViewById(R.id.tvPrice);
                click = v.findViewById(R.id.click);

            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public AccountsCycleAdapter(ArrayList<Account> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AccountsCycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_2rows, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final Account item = mDataset.get(position);

            // The tile shows the account name and its total formatted by formatNumber.
            holder.txtName.setText(item.getValue());
            holder.txtPrice.setText(formatNumber(item.getTotal()));

            holder.click.setClickable(true);
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWaitDialog(getString(R.string.loading_data));
                    final Account a = item;
                    // Requests the full account with Api.LOCK_ORDERING. The server can answer with
                    // the literal text "locked", which is handled separately below.
                    Api.getAccount(a.getId(), a.getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                        @Override
                        public void messageReceived(String message) {
                            final String e = JsonParser.parseError(message); // pokusím se zjistit error
                            if (e == null) {
                                hideWaitDialog();

                                // Runs only after parseError returned null, so a "locked" reply
                                // must not be reported as an error by the parser. It is shown as
                                // the account_locked message instead.
                                if (!message.equals("locked")) {
                                    final AccountData accountData = JsonParser.parseAccount(message);

                                    // odemknu předešlý účet
                                    if (App.active != null && App.active.account != null) {
                                        Api.setLock(null, Api.LOCK_UNLOCKING, App.active.account.getId());
                                    }

                                    // Takes the first element, so the parsed account list must not
                                    // be empty or get(0) throws.
                                    App.active.account = accountData.getAccount().get(0); // uložím do App!
                                    // Finishing returns to the screen below, which can then read
                                    // the new App.active.account.
                                    finish(); // ukončím activitu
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
                                // je zde error!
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
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }


    /**
     * Listadapter pro účty
     */
    class AccountsListAdapter extends BaseAdapter {

        List<Account> list = new LinkedList<>();

        public AccountsListAdapter(List<Account> accounts) {
            list = accounts;
        }


        @Override
        public int getCount() {
            // A null list counts as zero rows, so the view simply shows nothing.
            return list == null ? 0 : list.size();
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
            // Inflates a row only when no recycled view is offered. Otherwise the recycled row is
            // refilled.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }
            Account item = (Account) getItem(position);

            TextView tvId = convertView.findViewById(R.id.tvId);
            tvId.setText(String.valueOf(item.getId()));

            TextView tvName = convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue());

            TextView tvTotal = convertView.findViewById(R.id.tvTotal);
            double total = 0;
            total += item.getTotal();
            // The total is shown only when it is positive. For example, a total of 0 or -5.0 hides
            // the view, while 12.5 shows the total label followed by the formatted amount.
            if (total > 0) {
                tvTotal.setText(getString(R.string.total) + ": " + formatNumber(total));
                tvTotal.setVisibility(View.VISIBLE);
            } else {
                tvTotal.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setData(List<Account> list) {
            if (list == null) {
                this.list = new ArrayList<>();
            }
            this.list = list;
            notifyDataSetChanged();
        }

        public List<Account> getData() {
            // Replaces a null list with an empty one, so callers of getData never receive null.
            if(list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

}
