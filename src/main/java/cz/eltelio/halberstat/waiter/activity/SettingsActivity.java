/*
 * Edits the app's stored settings on one form. onCreate binds the widgets and hides the admin-only
 * sections unless the "admin" extra is true. It shows the spinners that depend on loaded data only
 * when App.data is non-null, attaches listeners, and then prefillSettings copies values from
 * PreferenceTool into the widgets. onSaveClick writes them back through saveSettings. Admin-only
 * values are written only in admin mode, and data-dependent values only when App.data is set.
 * Small position helpers convert in both directions between stored values and spinner positions,
 * and both the demo switch and the sync button reload data at once through loadData.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.response.Printer;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

/**
 * Settings view.
 */
public class SettingsActivity extends BaseActivity {

    EditText etServerIp;
    EditText etServerPort;

    Spinner spTimer;
    Spinner spPrinter;
    Spinner spSelectedItemVisibleCount;
    Spinner spPreferredPanel;
    Spinner spGridSizeItem;
    Spinner spGridSizePayment;
    Spinner spPreferredPayment;
    Spinner spPreferredAccountSelection;
    Spinner spGridSizeNote;

    Button btBack;
    ImageButton ibSync;

    SwitchCompat swVisual;
    SwitchCompat swDebug;
    SwitchCompat swLoadCustomers;
    SwitchCompat swLoadCustomersFromList;
    SwitchCompat swHideIdPlu;
    SwitchCompat swHideNavigationBar;
    SwitchCompat swGrid;
    SwitchCompat swDemo;
    SwitchCompat swPrinterLocal;
    SwitchCompat swBlockStornoAfterOrder;
    SwitchCompat swLogUserActions;
    SwitchCompat swLogCommunication;

    /**
     * The stored value is the element itself, not its index. getSelectedItemCountPosition finds
     * the element again and falls back to position 0 when the stored count is not in the list.
     */
    Integer[] selectedItemsCounts = {1,2,3,4,5};
    /**
     * Used by both the item grid spinner and the note grid spinner, and both map back through
     * getGridSizeItemPosition; a stored 4 selects position 2.
     */
    Integer[] gridSizesItem = {2,3,4,5};
    /**
     * An index doubles as the stored number: "3" at index 3 is saved as 3 and
     * getGridSizePaymentPosition(3) returns 3. "Default" at index 0 is saved as 0.
     */
    String[] gridSizesPayment = {"Default","1","2","3","4","5","6"};
    /**
     * The panel and account-selection spinners store the chosen index, not the text, so reordering
     * these arrays changes what already-stored values mean.
     */
    String[] preferredPanels = {"Seznam","Skupiny","Oddělení"};
    String[] preferredAccountSelection = {"Vybrat", "Vizuální (Stoly)", "Seznam (Účty)"};
    /**
     * The order must match getTimerItemPosition and getTimerFromPosition, which map positions 0 to
     * 3 to 30 s, 1 min, 2 min and 5 min in milliseconds.
     */
    String[] timerOptions = {"30s", "1m", "2m", "5m"};
    /**
     * Built in onCreate only when App.data and its payment list are non-null. Index 0 holds the
     * require_payment label, and the chosen entry is stored as text.
     */
    String[] preferredPayment;

    boolean admin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // createIntent puts this extra; an intent without it opens the non-admin form.
        admin = getIntent().getBooleanExtra("admin", false);

        etServerIp = (EditText) findViewById(R.id.etServerIp);
        etServerPort = (EditText) findViewById(R.id.etServerPort);
        swDebug = (SwitchCompat) findViewById(R.id.swDebug);
        swLoadCustomers = (SwitchCompat) findViewById(R.id.swLoadCustomers);
        swLoadCustomersFromList = (SwitchCompat) findViewById(R.id.swLoadCustomersFromList);
        swHideIdPlu = (SwitchCompat) findViewById(R.id.swHideIdPlu);
        swHideNavigationBar = (SwitchCompat) findViewById(R.id.swHideNavigationBar);

        // A non-admin never sees the server, debug, customer or navigation-bar panels. An admin
        // still starts with the customer-list panel hidden while customer loading is off, and the
        // swLoadCustomers listener changes that later.
        if (!admin) {
            findViewById(R.id.llIp).setVisibility(View.GONE);
            findViewById(R.id.debugWrap).setVisibility(View.GONE);
            findViewById(R.id.llCustomersPanel).setVisibility(View.GONE);
            findViewById(R.id.llHideNavigationBarPanel).setVisibility(View.GONE);
            findViewById(R.id.llSelectCustomersFromListPanel).setVisibility(View.GONE);
        } else {
            if (!PreferenceTool.getInstance().getLoadCustomers()) {
                findViewById(R.id.llSelectCustomersFromListPanel).setVisibility(View.GONE);
            }
        }

        swLogUserActions= (SwitchCompat) findViewById(R.id.swLogUserActions);
        swLogCommunication = (SwitchCompat) findViewById(R.id.swLogCommunication);
        swVisual = (SwitchCompat) findViewById(R.id.swVisual);
        spPrinter = (Spinner) findViewById(R.id.spPrinter);
        spSelectedItemVisibleCount = (Spinner) findViewById(R.id.spSelectedItemVisibleCount);
        spPreferredPanel = (Spinner) findViewById(R.id.spPreferredPanel);
        spTimer = (Spinner) findViewById(R.id.spTimer);
        btBack = (Button) findViewById(R.id.btEdit);
        ibSync = (ImageButton) findViewById(R.id.ibSync);
        swGrid = (SwitchCompat) findViewById(R.id.swGrid);
        // The grid-size row is shown only when data is loaded, because its spinner gets an adapter
        // only inside the App.data block below.
        swGrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (App.data != null) {
                        findViewById(R.id.gridSizeWrap).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.gridSizeWrap).setVisibility(View.GONE);
                }
            }
        });
        spGridSizeItem = (Spinner) findViewById(R.id.spGridSize);
        spGridSizePayment = (Spinner) findViewById(R.id.spGridSizePayment);
        spPreferredPayment = (Spinner) findViewById(R.id.spPreferredPayment);
        spGridSizeNote = (Spinner) findViewById(R.id.spGridSizeNote);
        spPreferredAccountSelection = (Spinner) findViewById(R.id.spPreferredAccountSelection);

        swDemo = (SwitchCompat) findViewById(R.id.swDemo);
        if (!admin) {
            findViewById(R.id.demoWrap).setVisibility(View.GONE);
        }
        // Toggling demo mode drops the active user and account and reloads data straight away,
        // without waiting for Save. Prefilling the stored value changes nothing.
        swDemo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == PreferenceTool.getInstance().isDemo()) return;
                // The active user and account are cleared before the mode is switched and loadData
                // runs, so the reload starts with nothing selected.
                App.active.user = null;
                App.active.account = null;
                PreferenceTool.getInstance().setDemo(isChecked);
                loadData();
            }
        });

        swPrinterLocal = (SwitchCompat) findViewById(R.id.swPrinterLocal);
        if (!admin) {
            findViewById(R.id.printerLocalWrap).setVisibility(View.GONE);
        }

        swBlockStornoAfterOrder = (SwitchCompat) findViewById(R.id.swBlockStornoAfterOrder);
        swBlockStornoAfterOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike most settings, this one is written on every change and not only on Save.
                // During prefill it writes back the value that is already stored.
                PreferenceTool.getInstance().setPrefsBlockStornoAfterOrder(isChecked);
            }
        });

        // This keeps the customer-list option visible only while customer loading is enabled, and
        // only to an admin (prefillSettings fires this listener in non-admin mode too).
        swLoadCustomers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && admin) {
                    findViewById(R.id.llSelectCustomersFromListPanel).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.llSelectCustomersFromListPanel).setVisibility(View.GONE);
                }
            }
        });

        if (App.data != null) {
            // The printer list comes from the loaded data, and prefillSettings turns the stored
            // printer id into a position through App.data.getPrinterPosition.
            ArrayAdapter<Printer> printerAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, App.data.getPrinters());
            spPrinter.setAdapter(printerAdapter);
            findViewById(R.id.printerWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<Integer> selectedItemCountAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, selectedItemsCounts);
            spSelectedItemVisibleCount.setAdapter(selectedItemCountAdapter);
            findViewById(R.id.selectedItemVisibleCountWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<String> preferredPanelAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, preferredPanels);
            spPreferredPanel.setAdapter(preferredPanelAdapter);
            findViewById(R.id.preferredPanelWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<Integer> gridSizeItemAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, gridSizesItem);
            spGridSizeItem.setAdapter(gridSizeItemAdapter);
            findViewById(R.id.gridSizeWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<String> gridSizePaymentAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, gridSizesPayment);
            spGridSizePayment.setAdapter(gridSizePaymentAdapter);
            findViewById(R.id.gridSizePaymentWrap).setVisibility(View.VISIBLE);

            if (App.data.getPayments() != null) {
                // One extra slot for the label: with 3 payments the array has 4 entries, [0] the
                // require_payment text and [1] to [3] the payment values.
                preferredPayment = new String[App.data.getPayments().size() + 1];
                preferredPayment[0] = getString(R.string.require_payment);
                for (int i = 0; i < App.data.getPayments().size(); i++) {
                    preferredPayment[i + 1] = App.data.getPayments().get(i).getValue();
                }
                ArrayAdapter<String> preferredPaymentAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, preferredPayment);
                spPreferredPayment.setAdapter(preferredPaymentAdapter);
                findViewById(R.id.preferredPaymentWrap).setVisibility(View.VISIBLE);
            }

            ArrayAdapter<String> preferredAccountSelectionAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, preferredAccountSelection);
            spPreferredAccountSelection.setAdapter(preferredAccountSelectionAdapter);
            findViewById(R.id.preferredAccountSelectionWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<Integer> gridSizeNoteAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, gridSizesItem);
            spGridSizeNote.setAdapter(gridSizeNoteAdapter);
            findViewById(R.id.gridSizeNoteWrap).setVisibility(View.VISIBLE);

            ArrayAdapter<String> timerAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item, timerOptions);
            spTimer.setAdapter(timerAdapter);
            findViewById(R.id.timerWrap).setVisibility(View.VISIBLE);
        } else {
            // Without loaded data every data-dependent row, including visualWrap and gridWrap, is
            // hidden. saveSettings also skips those widgets when App.data is null, so their stored
            // values stay untouched.
            findViewById(R.id.visualWrap).setVisibility(View.GONE);
            findViewById(R.id.printerWrap).setVisibility(View.GONE);
            findViewById(R.id.selectedItemVisibleCountWrap).setVisibility(View.GONE);
            findViewById(R.id.preferredPanelWrap).setVisibility(View.GONE);
            findViewById(R.id.gridWrap).setVisibility(View.GONE);
            findViewById(R.id.gridSizeWrap).setVisibility(View.GONE);
            findViewById(R.id.gridSizePaymentWrap).setVisibility(View.GONE);
            findViewById(R.id.preferredPaymentWrap).setVisibility(View.GONE);
            findViewById(R.id.preferredAccountSelectionWrap).setVisibility(View.GONE);
            findViewById(R.id.gridSizeNoteWrap).setVisibility(View.GONE);
            findViewById(R.id.timerWrap).setVisibility(View.GONE);
        }

        // The listeners on swGrid, swDemo, swBlockStornoAfterOrder and swLoadCustomers are
        // attached before this call. Any setChecked in prefillSettings that changes a switch fires
        // its listener; swDemo's ignores the value that is already stored.
        prefillSettings();
        setVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume: Back and sync stay hidden until a server address has been
        // stored. An admin can store it by saving this form.
        if (PreferenceTool.getInstance().getServerIp() == null) {
            btBack.setVisibility(View.GONE);
            ibSync.setVisibility(View.GONE);
        } else {
            btBack.setVisibility(View.VISIBLE);
            ibSync.setVisibility(View.VISIBLE);
        }
    }

    private void prefillSettings() {
        etServerIp.setText(PreferenceTool.getInstance().getServerIp());
        swVisual.setChecked(PreferenceTool.getInstance().getAccountsVisual());
        swDebug.setChecked(PreferenceTool.getInstance().getDebug());
        swLoadCustomers.setChecked(PreferenceTool.getInstance().getLoadCustomers());
        swLoadCustomersFromList.setChecked(PreferenceTool.getInstance().getLoadCustomersFromList());
        swDemo.setChecked(PreferenceTool.getInstance().isDemo());
        swHideIdPlu.setChecked(PreferenceTool.getInstance().isHideId());
        swLogUserActions.setChecked(PreferenceTool.getInstance().isLogUserAction());
        swLogCommunication.setChecked(PreferenceTool.getInstance().isLogCommunication());
        swPrinterLocal.setChecked(PreferenceTool.getInstance().isLocalPrinter());
        swHideNavigationBar.setChecked(PreferenceTool.getInstance().getHideNavigationBar());

        // The printer selection is set only with loaded data; without it the spinner has no
        // adapter to select from.
        int printerId = PreferenceTool.getInstance().getPrinter();
        if(App.data != null) {
            spPrinter.setSelection(App.data.getPrinterPosition(printerId));
        }
        spSelectedItemVisibleCount.setSelection(getSelectedItemCountPosition(PreferenceTool.getInstance().getSelectedItemsVisibleCount()));
        spPreferredPanel.setSelection(PreferenceTool.getInstance().getPreferredPanel());
        // setChecked fires the swGrid listener only when the value changes. If the stored value is
        // false and the switch is already off, nothing fires, so the visibility is set directly
        // below as well.
        swGrid.setChecked(PreferenceTool.getInstance().getGrid());
        spGridSizeItem.setSelection(getGridSizeItemPosition(PreferenceTool.getInstance().getGridSize()));
        if (PreferenceTool.getInstance().getGrid()) {
            if (App.data != null) {
                findViewById(R.id.gridSizeWrap).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.gridSizeWrap).setVisibility(View.GONE);
        }
        spGridSizePayment.setSelection(getGridSizePaymentPosition(PreferenceTool.getInstance().getGridSizePayment()));
        // The payment is matched by its text; a null or unknown stored value selects position 0,
        // the require_payment entry.
        spPreferredPayment.setSelection(getPreferredPaymentPosition(PreferenceTool.getInstance().getPreferredPayment()));
        spPreferredAccountSelection.setSelection(PreferenceTool.getInstance().getPreferredAccountSelection());
        spGridSizeNote.setSelection(getGridSizeItemPosition(PreferenceTool.getInstance().getGridSizeNote()));
        swBlockStornoAfterOrder.setChecked(PreferenceTool.getInstance().isBlockStornoAfterOrder());
        spTimer.setSelection(getTimerItemPosition(PreferenceTool.getInstance().getTimerPeriod()));
    }

    /**
     * Maps a period in milliseconds to a spinner position, e.g. 120000 gives 2. Any value not in
     * the four options gives position 0, which shows 30s.
     */
    private int getTimerItemPosition(long timerPeriod) {
        int position = 0;
        if (timerPeriod == 30 * 1000) {
            position = 0;
        } else if (timerPeriod == 60 * 1000) {
            position = 1;
        } else if (timerPeriod == 2 * 60 * 1000) {
            position = 2;
        } else if (timerPeriod == 5 * 60 * 1000) {
            position = 3;
        }
        return position;
    }

    /**
     * Inverse of getTimerItemPosition, e.g. position 3 gives 300000 ms. Any position outside 0 to
     * 3, such as -1 when nothing is selected, gives 0.
     */
    private long getTimerFromPosition(Integer timerPosition) {
        return timerPosition == 0 ? 30 * 1000 :
                timerPosition == 1 ? 60 * 1000 :
                        timerPosition == 2 ? 2 * 60 * 1000 :
                                timerPosition == 3 ? 5 * 60 * 1000 :
                                        0;
    }

    /**
     * Linear search by equals over the built labels. It returns 0 when the array was never built,
     * when p is null or when nothing matches.
     */
    private int getPreferredPaymentPosition(String p) {
        if (preferredPayment != null) {
            for (int i = 0; i < preferredPayment.length; i++) {
                String s = preferredPayment[i];
                if (p != null) {
                    if (s.equals(p)) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    private int getSelectedItemCountPosition(int count) {
        for (int i = 0; i < selectedItemsCounts.length; i++) {
            if (selectedItemsCounts[i] == count) {
                return i;
            }
        }
        return 0;
    }

    private int getGridSizeItemPosition(int count) {
        for (int i = 0; i < gridSizesItem.length; i++) {
            if (gridSizesItem[i] == count) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The index equals the stored number because each entry at index i holds the text of i, with
     * "Default" at 0. A size outside 0 to 6 gives position 0.
     */
    private int getGridSizePaymentPosition(int size) {
        for (int i = 0; i < gridSizesPayment.length; i++) {
            if (i == size) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Settings are written before the screen closes. Back skips this step, so only Save keeps the
     * changes.
     */
    public void onSaveClick(View v) {
        saveSettings();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Written in two groups: connection, debug, customer, navigation-bar, demo and local-printer
     * values only in admin mode, and display values only when App.data is set. Hide-id and the two
     * log switches appear in both groups, so a non-admin with loaded data also saves them.
     */
    private void saveSettings() {
        if (admin) {
            // An empty address or port field leaves the stored value unchanged rather than
            // clearing it.
            if (!etServerIp.getText().toString().isEmpty()) {
                PreferenceTool.getInstance().storeServerIp(etServerIp.getText().toString());
            }
            if (!etServerPort.getText().toString().isEmpty()) {
                PreferenceTool.getInstance().storeServerPort(Integer.valueOf(etServerPort.getText().toString()));
            }
            PreferenceTool.getInstance().storeDebug(swDebug.isChecked());
            PreferenceTool.getInstance().setLoadCustomers(swLoadCustomers.isChecked());
            PreferenceTool.getInstance().setLoadCustomersFromList(swLoadCustomersFromList.isChecked());
            // The old value is read before it is overwritten, so the navigation bar is hidden or
            // shown only when the switch actually changed.
            boolean wasHideNavigationBar = PreferenceTool.getInstance().getHideNavigationBar();
            PreferenceTool.getInstance().setHideNavigationBar(swHideNavigationBar.isChecked());
            if (wasHideNavigationBar != swHideNavigationBar.isChecked()) {
                if (swHideNavigationBar.isChecked()) {
                    hideNavigationBar();
                } else {
                    showNavigationBar();
                }
            }

            // Demo mode is normally already stored by the swDemo listener when it was toggled.
            // This write keeps the stored value equal to the switch.
            PreferenceTool.getInstance().setDemo(swDemo.isChecked());
            PreferenceTool.getInstance().setLocalPrinter(swPrinterLocal.isChecked());
            PreferenceTool.getInstance().setHideId(swHideIdPlu.isChecked());
            PreferenceTool.getInstance().setPrefsBlockStornoAfterOrder(swBlockStornoAfterOrder.isChecked());
            PreferenceTool.getInstance().setLogUserAction(swLogUserActions.isChecked());
            PreferenceTool.getInstance().setLogCommunication(swLogCommunication.isChecked());
        }

        if (App.data != null) {
            Printer p = (Printer) spPrinter.getSelectedItem();
            if (p != null) {
                PreferenceTool.getInstance().storePrinter(p.getId());
            }
            PreferenceTool.getInstance().storeAccountsVisual(swVisual.isChecked());

            Integer selItemCount = (Integer) spSelectedItemVisibleCount.getSelectedItem();
            if (selItemCount != null) {
                PreferenceTool.getInstance().setSelectedItemsVisibleCount(selItemCount);
            }

            // The panel is stored as its index in preferredPanels, and prefillSettings restores it
            // with setSelection on that same index.
            Integer prefPanel = spPreferredPanel.getSelectedItemPosition();
            if (prefPanel != null) {
                PreferenceTool.getInstance().storePreferredPanel(prefPanel);
            }

            Integer gridSize = (Integer) spGridSizeItem.getSelectedItem();
            if (gridSize != null) {
                PreferenceTool.getInstance().storeGridSize(gridSize);
            }

            PreferenceTool.getInstance().storeGrid(swGrid.isChecked());


            // "Default" and a null selection are stored as 0, "4" as 4. If parsing fails, the
            // stack trace is printed and 0 is stored.
            String gridSizePayment = (String) spGridSizePayment.getSelectedItem();
            int paymentGridSize = 0;
            if (gridSizePayment != null) {
                if (!gridSizePayment.equals("Default")) {
                    try {
                        paymentGridSize = Integer.parseInt(gridSizePayment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            PreferenceTool.getInstance().storeGridSizePayment(paymentGridSize);

            String selectedPayment = (String) spPreferredPayment.getSelectedItem();
            if (selectedPayment != null) {
                PreferenceTool.getInstance().storePreferredPayment(selectedPayment);
            }

            Integer prefAccSelection = spPreferredAccountSelection.getSelectedItemPosition();
            if (prefAccSelection != null) {
                PreferenceTool.getInstance().storePreferredAccountSelection(prefAccSelection);
            }
            PreferenceTool.getInstance().setHideId(swHideIdPlu.isChecked());
            PreferenceTool.getInstance().setLogUserAction(swLogUserActions.isChecked());
            PreferenceTool.getInstance().setLogCommunication(swLogCommunication.isChecked());

            Integer gridSizeNote = (Integer) spGridSizeNote.getSelectedItem();
            if (gridSizeNote != null) {
                PreferenceTool.getInstance().storeGridSizeNote(gridSizeNote);
            }

            // The position is turned into milliseconds, e.g. position 1 stores 60000.
            int timerPosition = spTimer.getSelectedItemPosition();
            PreferenceTool.getInstance().setTimerPeriod(getTimerFromPosition(timerPosition));
        }
    }

    public void onLicenseClick(View v) {
        startActivity(new Intent(this, AttributionActivity.class));
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Shows the package's version name from PackageManager in tvVersion. If the package is not
     * found, the stack trace is printed and the text is left as the layout sets it.
     */
    private void setVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            TextView tv = (TextView)findViewById(R.id.tvVersion);
            tv.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads data without calling saveSettings, so form changes that have not been saved are not
     * applied first.
     */
    public void onSyncClick(View v) {
        loadData();
    }

    /**
     * Closes without calling saveSettings, so unsaved edits are dropped. Only the values the
     * swDemo and swBlockStornoAfterOrder listeners already wrote stay stored.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The boolean becomes the "admin" extra that onCreate reads to decide which sections are shown
     * and which values saveSettings writes.
     */
    public static Intent createIntent(Context ctx, boolean admin) {
        Intent i = new Intent(ctx, SettingsActivity.class);
        i.putExtra("admin", admin);
        return i;
    }
}
