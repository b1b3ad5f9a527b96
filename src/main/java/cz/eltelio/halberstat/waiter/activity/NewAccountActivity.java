/*
 * Lets a waiter pick the account to work on by typing, keypad entry or barcode scan, then makes
 * that account the shared active one and closes. A confirmed name is validated, then matched
 * against the server's account list. A match is requested with an ordering lock and becomes
 * Active.account only if the server does not answer "locked". An unmatched name, or a failed list
 * request, becomes a placeholder account with id -1. Before a new account replaces Active.account,
 * the lock held on the previous one is released.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.AccountData;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.fragment.NumBoardFragment;
import cz.eltelio.halberstat.waiter.tool.Active;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewAccountActivity extends BaseActivity {

    EditText etName;
    NumBoardFragment numBoardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);

        etName = (EditText) findViewById(R.id.etName);

        // createIntent may store a null name, so the field is prefilled only for a non-empty value
        // and otherwise keeps the layout's text.
        String prefill = getIntent().getStringExtra("name");
        if (prefill != null && !prefill.isEmpty()) {
            etName.setText(prefill);
        }

        // A keypad listener is given to the factory, and another is set on the instance after the
        // transaction. Either one edits etName.
        numBoardFragment = NumBoardFragment.newInstance(new OnNumBoardFragmentListener(), R.layout.fragment_num_board_dot);
        getSupportFragmentManager().beginTransaction().replace(R.id.numBoardContainer, numBoardFragment).commit();
        numBoardFragment.setListener(new OnNumBoardFragmentListener());
    }

    public static Intent createIntent(Context context, String prefillName) {
        Intent intent = new Intent(context, NewAccountActivity.class);
        intent.putExtra("name", prefillName);
        return intent;
    }

    /**
     * Empty names are rejected, and so are names with more than one dot. For example, "12.3.4" has
     * two dots and gets invalid_name_dot, while "12.5" passes. The view is unused, so
     * onActivityResult can call this with null.
     */
    public void onConfirmAccount(View v) {
        final String name = etName.getText().toString();
        if (name == null || name.isEmpty()) {
            etName.setError(getString(R.string.invalid_name));
        } else if (StringUtils.countMatches(name, ".") > 1) {
            etName.setError(getString(R.string.invalid_name_dot));
        } else {
            loadAccount(name);
        }
    }

    /**
     * The server callbacks wrap dialog and error work in runOnUiThread, so they are treated as
     * running off the UI thread. The wait dialog shown here must be hidden on every path, whether
     * the outcome is success, a server error or a connection failure.
     */
    private void loadAccount(final String value) {
        showWaitDialog(getString(R.string.loading_data));
        Api.getAccounts(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(final String message) {
                final String e = JsonParser.parseError(message);
                if (e == null) {
                    final List<Account> accounts = JsonParser.parseAccounts(message).getAccounts();
                    boolean found = false;
                    // Matching is exact and case-sensitive on the account value. The first match
                    // wins because of the break, and found is set at once, even though the account
                    // request only answers later.
                    for (Account account : accounts) {
                        if (account.getValue().equals(value)) {
                            Api.getAccount(account.getId(), account.getValue(), Api.LOCK_ORDERING, new TcpClient.OnMessageReceived() {
                                @Override
                                public void messageReceived(final String json) {
                                    final String e = JsonParser.parseError(json);
                                    if (e == null) {
                                        hideWaitDialog();
                                        // A reply of exactly "locked" means the account could not
                                        // be locked for ordering. The error dialog is shown and
                                        // the activity stays open, so the user can choose another
                                        // name.
                                        if(!json.equals("locked")){
                                            // release the lock on the previously active account
                                            if (App.active != null && Active.account != null) {
                                                // The previous account is unlocked only after the
                                                // new one was fetched without error. A failed or
                                                // refused fetch leaves the old lock and
                                                // Active.account untouched.
                                                Api.setLock(null, Api.LOCK_UNLOCKING, Active.account.getId());
                                            }

                                            AccountData accountData = JsonParser.parseAccount(json);
                                            // Only the first account in the parsed reply is kept
                                            // as the active account.
                                            Active.account = accountData.getAccount().get(0);

                                            finish();
                                        }else{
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
                            found = true;
                            break;
                        }
                    }
                    // No account in the list has this value. The previous lock is released, and a
                    // local account is made with id -1 and the typed value.
                    if (!found) {
                        if (App.active != null && Active.account != null) {
                            Api.setLock(null, Api.LOCK_UNLOCKING, Active.account.getId());
                        }

                        // unknown account: create a new one with a placeholder id
                        Active.account = new Account();
                        Active.account.setId(-1);
                        Active.account.setValue(value);

                        finish();
                    }
                    // A found account keeps the wait dialog until its own answer hides it.
                    if (!found) hideWaitDialog();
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
                        // A connection failure does not block the user: the same placeholder
                        // account as for an unknown name is made active and the activity closes,
                        // so the message is a toast that outlives it.
                        Toast.makeText(NewAccountActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
                        Active.account = new Account();
                        Active.account.setId(-1);
                        Active.account.setValue(value);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The scanner is limited to one-dimensional barcode formats, with its orientation locked.
     */
    public void onScanClick(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are ignored. A non-empty scan fills the field and goes through the same validation
        // and lookup as the confirm button. A cancelled or empty scan changes nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null && !scanResult.getContents().isEmpty()) {
                etName.setText(scanResult.getContents());
                onConfirmAccount(null);
            }
        }
    }

    @Override
    public void onBackClick(View view) {
        // Backing out leaves Active.account and any locks as they were.
        finish();
    }

    /**
     * Bridges the keypad fragment to the name field, with no validation until confirm.
     */
    class OnNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {

        @Override
        public void onKey(String key) {
            // Each key is appended to the end of the current text. For example, "12" followed by
            // key "." gives "12.", whatever the cursor position.
            etName.setText(etName.getText().toString() + key);
        }

        @Override
        public void onClear() {
            // Clearing empties the field but does not clear an error already shown on it.
            etName.setText("");
        }
    }
}
