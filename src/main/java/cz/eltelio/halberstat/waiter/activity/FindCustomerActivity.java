/*
 * Shows the server's customer list and assigns the tapped customer to the shared active account.
 * onCreate wires the row click and, outside demo mode, calls loadCustomers, whose reply fills the
 * list through CustomersListAdapter. A click calls setCustomer, which asks the server first and
 * only on success copies the id and name into App.active.account and finishes. Each server call
 * shows the wait dialog, hides it on a reply or a connection failure, and reports errors in a
 * dialog.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Customer;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.List;

/**
 * Activity with the list of customers from the server; the chosen customer is assigned to the active account.
 */
public class FindCustomerActivity extends BaseActivity {

    /**
     * Set in onCreate; its adapter is replaced only when the customer list arrives.
     */
    ListView lvCustomers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_customer);

        lvCustomers = (ListView) findViewById(R.id.lvCustomers);
        lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's Customer, so the cast holds while
                // CustomersListAdapter is the adapter.
                setCustomer((Customer) parent.getItemAtPosition(position));
            }
        });

        // in demo mode Api.getCustomers does not answer, so the list stays empty
        if (!PreferenceTool.getInstance().isDemo()) {
            loadCustomers();
        }
    }

    private void loadCustomers() {
        showWaitDialog(getString(R.string.loading_data));
        Api.getCustomers(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                String e = JsonParser.parseError(message);
                // Hidden before branching so the wait dialog closes on both an error and a list.
                hideWaitDialog();
                if (e == null) {
                    // parseCustomers returns an empty list on a malformed reply, so this branch
                    // sets an adapter even then.
                    lvCustomers.setAdapter(new CustomersListAdapter(JsonParser.parseCustomers(message)));
                } else {
                    showErrorDialog(getString(R.string.error), e);
                }
            }

            @Override
            public void connectionFailed() {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
            }
        });
    }

    /**
     * Assigns the customer to the active account on the server and closes the activity on success.
     */
    private void setCustomer(final Customer c) {
        showWaitDialog(getString(R.string.loading_data));
        Api.setCustomerByCustomerId(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                String e = JsonParser.parseError(message);
                hideWaitDialog();
                if (e == null) {
                    // The local account is updated only after the server reports no error, so the
                    // shared active account matches the server without a reload.
                    App.active.account.setIdCust(c.getId());
                    App.active.account.setCustName(c.getName());
                    finish();
                } else {
                    showErrorDialog(getString(R.string.error), e);
                }
            }

            @Override
            public void connectionFailed() {
                hideWaitDialog();
                showErrorDialog(getString(R.string.error), getString(R.string.server_connection_error));
            }
        }, String.valueOf(c.getId()), App.active.account.getId().toString());
    }

    /**
     * List adapter for the customers (row row_account_simple: id, name, info)
     */
    class CustomersListAdapter extends BaseAdapter {

        List<Customer> list;

        public CustomersListAdapter(List<Customer> customers) {
            list = customers;
        }

        @Override
        public int getCount() {
            // Guards a null list, although parseCustomers itself returns an empty list instead of
            // null.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; customers keep their own id in getId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so every view it holds is set again below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_account_simple, parent, false);
            }
            Customer item = (Customer) getItem(position);

            ((TextView) convertView.findViewById(R.id.tvId)).setText(String.valueOf(item.getId()));
            ((TextView) convertView.findViewById(R.id.tvValue)).setText(item.getName());

            TextView tvInfo = convertView.findViewById(R.id.tvTotal);
            // Visibility is set on both branches because a recycled row may still show another
            // customer's info.
            if (item.getInfo() != null && !item.getInfo().isEmpty()) {
                tvInfo.setText(item.getInfo());
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                tvInfo.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
