package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.activity.NewAccountActivity;
import cz.eltelio.halberstat.waiter.activity.PaymentActivity;
import cz.eltelio.halberstat.waiter.activity.SecurityActivity;
import cz.eltelio.halberstat.waiter.activity.SettingsActivity;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.WoyouPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stub.pos.PosServer;
import stub.woyou.PrinterService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common test base: a stand-in POS server on 127.0.0.1:695 (the port the app always uses),
 * reset static app state that Robolectric does not clear between tests, and the waiter's steps on
 * the app's screens. The main screen is held via an ActivityController so tests can return to it
 * from screens the waiter opens from it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    protected PosServer server;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startServerAndResetApp() throws Exception {
        server = new PosServer(695, new File("stubs/pos-data.json"));
        server.start();
        Field instance = PreferenceTool.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field printer = WoyouPrinter.class.getDeclaredField("instance");
        printer.setAccessible(true);
        printer.set(null, null);
        PreferenceTool.init(RuntimeEnvironment.getApplication());
        App.data = null;
        App.reload = null;
        App.storno = 0;
        App.selectingAccountToSeparate = false;
        App.unsuccessfulPrint.clear();
        Active.user = null;
        Active.account = null;
        Active.count = 1d;
        Api.QUEUE = null;
        PreferenceTool.getInstance().storeServerIp("127.0.0.1");
        PreferenceTool.getInstance().storeUid("waiter-1");
    }

    /** Stops the main screen's idle timer, so it sends no orders in later tests, and the server. */
    @After
    public void stopMainAndServer() {
        try {
            if (mainController != null)
                mainController.pause().stop();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (AsyncTask runs on a real thread). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }

    /** Lets all started requests to the server finish. */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Main looper, including tasks delayed by less than 150 ms (animations, lists). */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view with the given text (buttons without an id). */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no visible view with text " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Visible TextView with this text under `view`, or null. */
    static View findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Lays out the screen and waits until the text is visible on it (lists are filled by the server's reply). */
    static View waitForText(Activity activity, String text) throws Exception {
        View root = root(activity);
        View[] found = new View[1];
        waitUntil(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            found[0] = findText(root, text);
            return found[0] != null;
        });
        return found[0];
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static String text(Activity in, int id) {
        return text(root(in), id);
    }

    /** Keys on the app's keypad (vk_b_0..9, "." vk_b_dot, "x" vk_b_x, "C" clears the input). */
    static void type(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            String name = key == '.' ? "dot" : key == 'C' ? "clear" : String.valueOf(key);
            View button = keypad.findViewById(keypad.getResources().getIdentifier("vk_b_" + name, "id", keypad.getContext().getPackageName()));
            assertTrue("no visible key " + key, button != null && button.isShown());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Finger tap (touch down and release); table boxes react to touch, not to click. */
    static void tap(View view) {
        tap(view, 10, 10);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** List rows as its adapter draws them. */
    static List<View> rowViews(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** List rows as the texts of the `fields`, separated by a space. */
    static List<String> rows(ListView list, int... fields) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(list)) {
            List<String> texts = new ArrayList<>();
            for (int field : fields)
                texts.add(text(row, field));
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /** Order rows on the main screen: "count name price". */
    List<String> orderRows() {
        return rows(main.findViewById(R.id.listView), R.id.tvCount, R.id.tvValue, R.id.tvPrice);
    }

    /** Tap on the list row with the text `value` in tvValue. */
    static void tapRow(ListView list, String value) {
        List<View> rows = rowViews(list);
        for (int i = 0; i < rows.size(); i++)
            if (value.equals(text(rows.get(i), R.id.tvValue))) {
                list.performItemClick(rows.get(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row " + value);
    }

    /** Row of a laid-out list (a direct child of the list) that contains the given text. */
    static View row(View list, String text) {
        View view = findText(list, text);
        assertNotNull("no row " + text, view);
        while (view.getParent() != list && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    static int colour(View view) {
        return ((ShapeDrawable) view.getBackground().getCurrent()).getPaint().getColor();
    }

    /** The activity that `from` started, created with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until `from` starts the next screen after the server's reply, and creates it. */
    static <T extends Activity> T waitNext(Activity from, Class<T> type) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Message of the most recently shown dialog. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until a dialog with this message is shown (result of a server request). */
    public static void waitForDialog(String message) throws Exception {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /** The scanner started by the button `button` returns the code `code`; returns the intent that started the scanner. */
    static Intent scanBarcode(Activity screen, String button, String code) {
        clickText(root(screen), button);
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        return scanner;
    }

    /** The app from the launcher while it is locked: the main screen hands over to the lock screen and is stopped. */
    static SecurityActivity launchLocked() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(launcher.get().isFinishing());
        SecurityActivity security = next(launcher.get(), SecurityActivity.class);
        launcher.pause().stop().destroy();
        return security;
    }

    /** The lock screen's "Odemknout" button. */
    static void unlockClick(SecurityActivity security) {
        clickText(root(security), "Odemknout");
    }

    /** "Odemknout" on the lock screen; the stand-in server allows this device, so the lock screen ends. */
    static SecurityActivity unlockOnLockScreen() throws Exception {
        SecurityActivity security = launchLocked();
        unlockClick(security);
        waitUntil(security::isFinishing);
        return security;
    }

    /** The app from the launcher, unlocked on the lock screen: the main screen with the catalogue loaded from the server. */
    protected MainActivity startMain() throws Exception {
        return showMain(shadowOf(unlockOnLockScreen()).getNextStartedActivity());
    }

    /** The main screen started by `intent` (null: the unlocked app from the launcher), with the catalogue loaded from the server. */
    protected MainActivity showMain(Intent intent) throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        waitUntil(() -> App.data != null);
        return main;
    }

    /** Waitress Jana logged in on the main screen from the launcher; the account selection choice is shown. */
    protected MainActivity loggedIn() throws Exception {
        login(startMain(), "1111");
        return main;
    }

    /** Waiter login with a PIN on the login dialog's keypad. */
    public static void login(MainActivity main, String pin) {
        type(main.findViewById(R.id.loginDialog), pin);
        clickText(main.findViewById(R.id.loginDialog), "Přihlásit");
    }

    /** Admin dialog of the login screen: settings icon, password, OK. */
    static void adminDialog(MainActivity main, String password) {
        click(main, R.id.ivLoginSettings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adminDialog).getVisibility());
        ((EditText) main.findViewById(R.id.etAdminPassword)).setText(password);
        clickText(main.findViewById(R.id.adminDialog), "OK");
    }

    /** Settings from the main screen's gear icon. */
    static SettingsActivity openSettings(MainActivity main) {
        click(main, R.id.ivSettings);
        return next(main, SettingsActivity.class);
    }

    static void saveSettings(SettingsActivity settings) {
        clickText(root(settings), "Uložit");
        assertTrue(settings.isFinishing());
    }

    /** The main screen shows again when the screen `closed`, opened from it, finishes. */
    protected void backToMain(Activity closed) throws Exception {
        waitUntil(closed::isFinishing);
        mainController.pause().stop().restart().resume();
        settle();
    }

    protected AccountsListActivity openAccountsList() {
        clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Účty");
        return next(main, AccountsListActivity.class);
    }

    /** Account selection choice → Accounts → tap on the account → back on the main screen with the account. */
    protected AccountsListActivity openAccount(String value) throws Exception {
        AccountsListActivity list = openAccountsList();
        ((View) waitForText(list, value).getParent()).performClick();
        backToMain(list);
        assertEquals("Účet " + value, text(main, R.id.tvAccount));
        return list;
    }

    /** Jana logged in, the accounts list, New account. */
    protected NewAccountActivity openNewAccount() throws Exception {
        loggedIn();
        AccountsListActivity list = openAccountsList();
        waitForText(list, "3");
        clickText(root(list), "Nový účet");
        return next(list, NewAccountActivity.class);
    }

    /** Clear the input, keys on the main screen's keypad, then PLU. */
    protected void plu(String keys) {
        type(main.findViewById(R.id.numBoardContainer), "C" + keys);
        click(main, R.id.btPlu);
    }

    /** PLU on the main screen and sending the order (GLU); waits until the app releases the account. */
    protected void order(String keys) throws Exception {
        plu(keys);
        click(main, R.id.btGlu);
        waitUntil(() -> App.active.account == null);
    }

    /** Cash and Pay on the payment screen. */
    static void payInCash(PaymentActivity payment) {
        clickText(payment.findViewById(R.id.llPaymentTypeButtons), "Hotovost");
        clickText(root(payment), "Zaplatit");
    }

    /** Paying the whole account in cash from the main screen (Payment, Cash, Pay) and back. */
    protected void payAccountInCash() throws Exception {
        click(main, R.id.btPayment);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        mainController.pause();
        PaymentActivity payment = next(main, PaymentActivity.class);
        mainController.stop();
        payInCash(payment);
        waitUntil(payment::isFinishing);
        mainController.restart().resume();
    }

    /** Pieces on an open server account (sum of its rows' count); 0 when the account is not open. */
    static double pieces(JsonObject account) {
        double sum = 0;
        if (account != null)
            for (JsonElement i : account.getAsJsonArray("items"))
                sum += i.getAsJsonObject().get("count").getAsDouble();
        return sum;
    }

    /** A request from another device ("waiter-2") to the stand-in server; returns its reply. */
    static String otherDevice(String json) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 695)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(json.replace("'", "\""));
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull(reply);
            return reply;
        }
    }

    /** The device's built-in printer (stand-in service stub.woyou.PrinterService), switched on in the settings. */
    static void useLocalPrinterService() {
        PrinterService.reset();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(WoyouPrinter.SERVICE_PACKAGE, PrinterService.class.getName()), new PrinterService().onBind(null));
        PreferenceTool.getInstance().setLocalPrinter(true);
    }

    /** A paired Bluetooth printer with the given major device class; returns its (new) RFCOMM socket. */
    static BluetoothSocket pairPrinter(int majorClass) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothDevice.reset();
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** Text the app wrote to the printer socket before closing the socket. */
    static String printed(BluetoothSocket socket) throws Exception {
        PipedInputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        waitUntil(() -> sink.available() > 0 && !socket.isConnected());
        byte[] bytes = new byte[sink.available()];
        int n = 0;
        while (n < bytes.length)
            n += sink.read(bytes, n, bytes.length - n);
        return new String(bytes, Charset.defaultCharset());
    }
}
