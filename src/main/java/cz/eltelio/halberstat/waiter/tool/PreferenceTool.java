/*
 * Keeps the app's settings in its default SharedPreferences behind one shared instance, which
 * exists only after init has been called; until then getInstance returns null. Each setter goes
 * through one of the synchronized store helpers, which write a single key and commit it at once,
 * while getters read straight from prefs and supply a per-key default when the key is missing.
 * Table layout and background colors are kept as JSON strings through JsonTool. If conversion
 * fails in either direction, the result is null rather than an exception.
 */
package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.Constants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Manages application settings.
 */
public class PreferenceTool {


    /**
     * These string values are the names actually written to storage. Changing one makes existing
     * installs fall back to the getter's default for that setting.
     */
    public final static String PREFS_SOMETHING = "something";
    public final static String PREFS_SERVER_IP = "serverip"; // Ip of server.
    public final static String PREFS_SERVER_PORT = "serverport"; // Port of server.
    /**
     * Holds a TableLocalData serialized to JSON by saveTablesLocalData.
     */
    public final static String PREFS_ACCOUNT_LOCAL_DATA = "accountsdata"; // Local data of tables and table groups.
    public final static String PREFS_UID = "uid";
    public final static String PREFS_PRINTER = "printerid";
    public final static String PREFS_SELECTED_ITEMS_VISIBLE_COUNT = "selitemviscount";
    /**
     * A missing key reads as locked, because isLocked defaults to true. Within this class, only
     * unlock writes this key, and it writes false.
     */
    public final static String PREFS_LOCKED = "isapplocked"; // is application locked now.
    public final static String PREFS_PREFERRED_PANEL = "prefferedpanle";
    public final static String PREFS_GRID_SIZE_ITEM = "gridsizeitem";
    public final static String PREFS_GRID = "isgrid";
    public final static String PREFS_GRID_SIZE_PAYMENT = "gridsizepayment";
    public final static String PREFS_PREFERRED_PAYMENT = "preferredpayment";
    public final static String PREFS_ACCOUNT_VISUAL = "accountsvisual";
    public final static String PREFS_ACCOUNT_VISUAL_LOCK = "accountsvisuallock"; // locked variant
    public final static String PREFS_PREFERRED_ACCOUNT_SELECTION = "prefferedaccountselection";
    /**
     * Holds a BackgroundColorData serialized to JSON by saveBackgroundColorData.
     */
    public final static String PREFS_BG_COLORS = "bgcolors";
    public final static String PREFS_DEMO = "demo";
    public final static String PREFS_LOCAL_PRINTER = "v1printer";
    public final static String PREFS_HIDE_ID = "hideid";
    public final static String PREFS_GRID_SIZE_NOTE = "gridsizenote";
    public final static String PREFS_DEBUG = "debug";
    public final static String PREFS_BLOCK_STORNO_AFTER_ORDER = "blockstornoafterorder";
    public final static String PREFS_TIMER_PERIOD = "timerperiod";
    /**
     * Read by getAdminPassword, which falls back to Constants.ADMIN_PASSWORD while the key is
     * absent.
     */
    public final static String PREFS_ADMIN_PASSWORD = "adminpassword";

    /**
     * Same role as the keys above. Their camelCase values are what persist, so they must stay as
     * they are.
     */
    public final static String LOG_USER_ACTION = "logUserActionKey";
    public final static String LOG_COMMUNICATION = "logCommunicationKey";
    public final static String PREFS_LOAD_CUSTOMERS = "loadCustomersKey";
    public final static String PREFS_LOAD_CUSTOMERS_FROM_LIST = "loadCustomersFromListKey";
    public final static String HIDE_NAVIGATION_BAR = "hideNavigationBarKye";


    /**
     * Class instance. Singleton is used.
     *
     * @see #getInstance()
     */
    private static PreferenceTool instance = null;

    /**
     * Returns instance of class.
     * The class cannot be instanciated directly. Only with {@link #init(Context)} method instance is build
     * with given context; until then null is returned.
     *
     * @return instance of class.
     */
    public static PreferenceTool getInstance() {
        // Returns null until init has run once, so callers that may run before init must handle
        // null.
        return instance;
    }

    /**
     * Creates the instance of class if it was not created yet.
     *
     * @param context Application context.
     */
    public static void init(Context context) {
        // Only the first call creates the instance. Later calls with a different context are
        // ignored, and prefs keeps pointing at the file chosen first.
        if (instance == null) {
            instance = new PreferenceTool(context);
        }
    }

    /**
     * The app's default preferences file, set once in the constructor. Every getter and store
     * helper works on this one object.
     */
    SharedPreferences prefs;

    /**
     * Constructor. Called only from {@link #init(Context)} method.
     *
     * @param ctx Application context.
     * @see #init(Context)
     */
    private PreferenceTool(Context ctx) {
        // The default preferences file is the same for every context of the app, so any context
        // passed to init reaches the same data.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Stores string into prefs with given key.
     *
     * @param settingsName name used as key to store to prefs.
     * @param value        string value to store.
     */
    private synchronized void storeString(String settingsName, String value) {
        // Synchronized on the instance, so concurrent store calls do not interleave their edits.
        // commit writes to disk before returning, and its boolean result is ignored. A null value
        // removes the key, so the getter then returns its default.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(settingsName, value);
        edit.commit();
    }

    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException instead of
     * storing anything.
     */
    public synchronized void storeLong(String settingsName, Long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(settingsName, value);
        edit.commit();
    }

    /**
     * Stores int into prefs with given key.
     *
     * @param settingsName name used as key to store to prefs.
     * @param value        int value to store.
     */
    private synchronized void storeInt(String settingsName, Integer value) {
        // The Integer is unboxed for putInt, so a null value throws NullPointerException;
        // storeServerPort(null) ends the same way.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(settingsName, value);
        edit.commit();
    }

    /**
     * Stores boolean into prefs with given key.
     *
     * @param settingsName name used as key to store to prefs.
     * @param value        boolean value to store.
     */
    private synchronized void storeBoolean(String settingsName, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(settingsName, value);
        edit.commit();
    }

    /**
     * Returns string from prefs associated with given name/key.
     *
     * @param name key.
     * @return string associated with given key. Returns null if key missing.
     */
    public String getString(String name) {
        return prefs.getString(name, null);
    }

    public Integer getInteger(String name) {
        // Returns -1 when the key is missing, so a stored -1 cannot be told apart from an absent
        // value.
        return prefs.getInt(name, -1);
    }

    public Long getLong(String name) {
        // Returns -1 when the key is missing, as getInteger does.
        return prefs.getLong(name, -1);
    }

    public void setString(String name, String value) {
        // Public route to storeString for keys that have no dedicated setter.
        storeString(name, value);
    }

    public String getSomething() {
        return prefs.getString(PREFS_SOMETHING, null);
    }

    public void setSomething(String something) {
        storeString(PREFS_SOMETHING, something);
    }

    /**
     * Returns object from prefs associated with given name/key.
     *
     * @param name  key.
     * @param clazz class to map string to.
     * @return object associated with given key. Returns null if key missing.
     */
    public <T> T getJson(String name, Class<T> clazz) {
        T obj = null;
        try {
            // A missing key passes null to JsonTool.createEntity. Any exception from that
            // conversion is swallowed, so the caller gets null both for a missing key and for
            // unparsable content.
            obj = JsonTool.createEntity(prefs.getString(name, null), clazz);
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Stores object into prefs to string associated by key.
     *
     * @param name key.
     * @param obj  object to store as json to prefs.
     */
    public void storeJson(String name, Serializable obj) {
        JSONObject json = null;
        try {
            json = JsonTool.createJson(obj);
        } catch (Exception e) {
        }

        // If createJson threw, json stays null and storeString(name, null) removes the key, so a
        // later getJson for it returns null.
        storeString(name, json == null ? null : json.toString());
    }

    public void storeServerIp(String ip) {
        storeString(PREFS_SERVER_IP, ip);
    }

    public String getServerIp() {
        return getString(PREFS_SERVER_IP);
    }


    public void storeServerPort(Integer port) {
        // Goes through storeInt, so port must not be null.
        storeInt(PREFS_SERVER_PORT, port);
    }

    @Deprecated
    public Integer getServerPort() {
        // Returns -1 when no port has been stored, following getInteger.
        return getInteger(PREFS_SERVER_PORT);
    }

    public void saveTablesLocalData(TableLocalData accounts) {
        storeJson(PREFS_ACCOUNT_LOCAL_DATA, accounts);
    }

    public TableLocalData getTablesLocalData() {
        // Returns null when nothing is stored or the stored JSON cannot be mapped to
        // TableLocalData, so callers must check for null before calling restoreTableLocal or
        // restoreTableGroupLocal.
        return getJson(PREFS_ACCOUNT_LOCAL_DATA, TableLocalData.class);
    }

    public boolean getAccountsVisual() {
        // Defaults to true while nothing has been stored, as do getAccountsVisualLock and getGrid.
        return prefs.getBoolean(PREFS_ACCOUNT_VISUAL, true);
    }

    public void storeAccountsVisual(boolean accountsVisual) {
        storeBoolean(PREFS_ACCOUNT_VISUAL, accountsVisual);
    }

    public boolean getDebug() {
        return prefs.getBoolean(PREFS_DEBUG, false);
    }

    public void storeDebug(boolean debug) {
        storeBoolean(PREFS_DEBUG, debug);
    }




    public boolean getAccountsVisualLock() {
        return prefs.getBoolean(PREFS_ACCOUNT_VISUAL_LOCK, true);
    }

    public void storeAccountsVisualLock(boolean accountsVisualLock) {
        storeBoolean(PREFS_ACCOUNT_VISUAL_LOCK, accountsVisualLock);
    }


    public String getUid() {
        return prefs.getString(PREFS_UID, null);
    }

    public void storeUid(String uid) {
        storeString(PREFS_UID, uid);
    }


    public Integer getPrinter() {
        // The default is computed before reading. For example, if App.data lists printers with ids
        // 5 and 7 the default is 5, and if App.data or its list is null or empty the default is 1.
        int result = 1;
        if (App.data != null && App.data.getPrinters() != null && App.data.getPrinters().size() > 0) {
            result = App.data.getPrinters().get(0).getId();
        }
        // A stored printer id always wins; the computed default is used only while PREFS_PRINTER
        // is absent.
        return prefs.getInt(PREFS_PRINTER, result);
    }


    public void storePrinter(int printerId) {
        storeInt(PREFS_PRINTER, printerId);
    }

    public Integer getSelectedItemsVisibleCount() {
        // Defaults to 3 when not stored, like getGridSize and getGridSizeNote; getPreferredPanel,
        // getGridSizePayment and getPreferredAccountSelection default to 0.
        return prefs.getInt(PREFS_SELECTED_ITEMS_VISIBLE_COUNT, 3);
    }

    public void setSelectedItemsVisibleCount(int selectedItemsVisibleCount) {
        storeInt(PREFS_SELECTED_ITEMS_VISIBLE_COUNT, selectedItemsVisibleCount);
    }

    public boolean isLocked() {
        // Missing key means locked, so a fresh install starts locked until unlock is called.
        return prefs.getBoolean(PREFS_LOCKED, true);
    }

    public void unlock() {
        storeBoolean(PREFS_LOCKED, false);
    }

    public void storePreferredPanel(int preferredPanel) {
        storeInt(PREFS_PREFERRED_PANEL, preferredPanel);
    }

    public Integer getPreferredPanel() {
        return prefs.getInt(PREFS_PREFERRED_PANEL, 0);
    }

    public void storeGridSize(int gridSize) {
        storeInt(PREFS_GRID_SIZE_ITEM, gridSize);
    }

    public Integer getGridSize() {
        return prefs.getInt(PREFS_GRID_SIZE_ITEM, 3);
    }

    public boolean getGrid() {
        return prefs.getBoolean(PREFS_GRID, true);
    }

    public void storeGrid(boolean grid) {
        storeBoolean(PREFS_GRID, grid);
    }

    public void storeGridSizePayment(int gridSize) {
        storeInt(PREFS_GRID_SIZE_PAYMENT, gridSize);
    }

    public Integer getGridSizePayment() {
        return prefs.getInt(PREFS_GRID_SIZE_PAYMENT, 0);
    }

    public void storePreferredPayment(String payment) {
        storeString(PREFS_PREFERRED_PAYMENT, payment);
    }

    public String getPreferredPayment() {
        return prefs.getString(PREFS_PREFERRED_PAYMENT, null);
    }

    public void storePreferredAccountSelection(int accountSelection) {
        storeInt(PREFS_PREFERRED_ACCOUNT_SELECTION, accountSelection);
    }

    public Integer getPreferredAccountSelection() {
        return prefs.getInt(PREFS_PREFERRED_ACCOUNT_SELECTION, 0);
    }

    public void saveBackgroundColorData(BackgroundColorData data) {
        storeJson(PREFS_BG_COLORS, data);
    }

    public BackgroundColorData getBackgroundColorData() {
        // Never returns null. A missing or unparsable entry is replaced by a new object with three
        // empty lists, so callers can iterate departments, groups and items without null checks;
        // that fallback object is not stored.
        BackgroundColorData data = getJson(PREFS_BG_COLORS, BackgroundColorData.class);
        if (data == null) {
            data = new BackgroundColorData();
            data.setDepartments(new ArrayList<>());
            data.setGroups(new ArrayList<>());
            data.setItems(new ArrayList<>());
        }

        return data;
    }

    public boolean isDemo() {
        return prefs.getBoolean(PREFS_DEMO, false);
    }

    public void setDemo(boolean demo) {
        storeBoolean(PREFS_DEMO, demo);
    }

    public boolean isLocalPrinter() {
        return prefs.getBoolean(PREFS_LOCAL_PRINTER, false);
    }

    public void setLocalPrinter(boolean localPrinter) {
        storeBoolean(PREFS_LOCAL_PRINTER, localPrinter);
    }

    public boolean isHideId() {
        return prefs.getBoolean(PREFS_HIDE_ID, false);
    }

    public void setHideId(boolean hideId) {
        storeBoolean(PREFS_HIDE_ID, hideId);
    }

    public void storeGridSizeNote(int gridSizeNote) {
        storeInt(PREFS_GRID_SIZE_NOTE, gridSizeNote);
    }

    public Integer getGridSizeNote() {
        return prefs.getInt(PREFS_GRID_SIZE_NOTE, 3);
    }

    public boolean isBlockStornoAfterOrder() {
        return prefs.getBoolean(PREFS_BLOCK_STORNO_AFTER_ORDER, false);
    }

    public void setPrefsBlockStornoAfterOrder(boolean stornoAfterOrder) {
        storeBoolean(PREFS_BLOCK_STORNO_AFTER_ORDER, stornoAfterOrder);
    }

    public long getTimerPeriod() {
        // Returns 30000 while no period has been stored. The value is written with storeLong, so
        // it must be read as a long.
        return prefs.getLong(PREFS_TIMER_PERIOD, 30000);
    }

    public void setTimerPeriod(long period) {
        storeLong(PREFS_TIMER_PERIOD, period);
    }


    public void setLogUserAction(Boolean logUserAction) {
        // A null argument leaves the stored value unchanged instead of being unboxed. The other
        // Boolean setters below follow the same rule.
        if (logUserAction != null) {
            storeBoolean(LOG_USER_ACTION, logUserAction);
        }
    }

    public boolean isLogUserAction() {
        // Defaults to true, unlike isLogCommunication and the remaining flags here, which default
        // to false.
        return prefs.getBoolean(LOG_USER_ACTION, true);
    }

    public void setLogCommunication(Boolean logCommunication) {
        if (logCommunication != null) {
            storeBoolean(LOG_COMMUNICATION, logCommunication);
        }
    }

    public boolean isLogCommunication() {
        return prefs.getBoolean(LOG_COMMUNICATION, false);
    }

    public boolean getLoadCustomers() {
        return prefs.getBoolean(PREFS_LOAD_CUSTOMERS, false);
    }

    public void setLoadCustomers(Boolean loadCustomers) {
        if (loadCustomers != null) {
            storeBoolean(PREFS_LOAD_CUSTOMERS, loadCustomers);
        }
    }

    public boolean getLoadCustomersFromList() {
        return prefs.getBoolean(PREFS_LOAD_CUSTOMERS_FROM_LIST, false);
    }

    public void setLoadCustomersFromList(Boolean loadCustomersFromList) {
        if (loadCustomersFromList != null) {
            storeBoolean(PREFS_LOAD_CUSTOMERS_FROM_LIST, loadCustomersFromList);
        }
    }

    public void setHideNavigationBar(Boolean hideNavigationBar) {
        if (hideNavigationBar != null) {
            storeBoolean(HIDE_NAVIGATION_BAR, hideNavigationBar);
        }
    }

    public boolean getHideNavigationBar() {
        return prefs.getBoolean(HIDE_NAVIGATION_BAR, false);
    }

    public String getAdminPassword() {
        // The password of the admin settings; Constants.ADMIN_PASSWORD while none has been stored.
        return prefs.getString(PREFS_ADMIN_PASSWORD, Constants.ADMIN_PASSWORD);
    }


}
