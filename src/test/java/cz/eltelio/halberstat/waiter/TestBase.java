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
 * Společný základ testů: stand-in POS server na 127.0.0.1:695 (port, který aplikace vždy používá),
 * vynulované statické stavy aplikace, které Robolectric mezi testy nemaže, a kroky číšníka na
 * obrazovkách aplikace. Hlavní obrazovka je držená přes ActivityController, aby se na ni šlo vrátit
 * z obrazovek, které z ní číšník otevře.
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

    /** Zastaví časovač nečinnosti hlavní obrazovky, aby neposílal objednávky v dalších testech, a server. */
    @After
    public void stopMainAndServer() {
        try {
            if (mainController != null)
                mainController.pause().stop();
        } finally {
            server.stop();
        }
    }

    /** Nechá proběhnout hlavní smyčku, dokud podmínka neplatí (AsyncTask běží na skutečném vlákně). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }

    /** Nechá proběhnout všechny rozběhnuté požadavky na server. */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Hlavní smyčka včetně úloh odložených o méně než 150 ms (animace, seznamy). */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Klepne na viditelný view s daným textem (tlačítka bez id). */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no visible view with text " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Viditelný TextView s tímto textem pod `view`, nebo null. */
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

    /** Rozvrží obrazovku a počká, až je na ní vidět text (seznamy plní odpověď serveru). */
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

    /** Klávesy na klávesnici aplikace (vk_b_0..9, "." vk_b_dot, "x" vk_b_x, "C" smaže vstup). */
    static void type(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            String name = key == '.' ? "dot" : key == 'C' ? "clear" : String.valueOf(key);
            View button = keypad.findViewById(keypad.getResources().getIdentifier("vk_b_" + name, "id", keypad.getContext().getPackageName()));
            assertTrue("no visible key " + key, button != null && button.isShown());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Klepnutí prstem (dotyk a puštění); boxy stolů reagují na dotyk, ne na click. */
    static void tap(View view) {
        tap(view, 10, 10);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Řádky seznamu, jak je kreslí jeho adaptér. */
    static List<View> rowViews(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** Řádky seznamu jako texty polí `fields` oddělené mezerou. */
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

    /** Řádky objednávky na hlavní obrazovce: "počet název cena". */
    List<String> orderRows() {
        return rows(main.findViewById(R.id.listView), R.id.tvCount, R.id.tvValue, R.id.tvPrice);
    }

    /** Klepnutí na řádek seznamu s textem `value` v tvValue. */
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

    /** Řádek rozvrženého seznamu (přímý potomek seznamu), který obsahuje daný text. */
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

    /** Aktivita, kterou `from` spustila, vytvořená s jejím intentem. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Čeká, až `from` po odpovědi serveru spustí další obrazovku, a vytvoří ji. */
    static <T extends Activity> T waitNext(Activity from, Class<T> type) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Zpráva posledního zobrazeného dialogu. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Počká, až se zobrazí dialog s touto zprávou (výsledek dotazu na server). */
    public static void waitForDialog(String message) throws Exception {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /** Skener spuštěný tlačítkem `button` vrátí kód `code`; vrací intent, kterým se skener spustil. */
    static Intent scanBarcode(Activity screen, String button, String code) {
        clickText(root(screen), button);
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        return scanner;
    }

    /** Odemčená aplikace: hlavní obrazovka z launcheru s katalogem načteným ze serveru. */
    protected MainActivity startMain() throws Exception {
        PreferenceTool.getInstance().unlock();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        waitUntil(() -> App.data != null);
        return main;
    }

    /** Číšnice Jana přihlášená na hlavní obrazovce z launcheru; ukazuje se volba výběru účtu. */
    protected MainActivity loggedIn() throws Exception {
        login(startMain(), "1111");
        return main;
    }

    /** Přihlášení číšníka PINem na klávesnici přihlašovacího dialogu. */
    public static void login(MainActivity main, String pin) {
        type(main.findViewById(R.id.loginDialog), pin);
        clickText(main.findViewById(R.id.loginDialog), "Přihlásit");
    }

    /** Správcovský dialog přihlašovací obrazovky: ikona nastavení, heslo, OK. */
    static void adminDialog(MainActivity main, String password) {
        click(main, R.id.ivLoginSettings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adminDialog).getVisibility());
        ((EditText) main.findViewById(R.id.etAdminPassword)).setText(password);
        clickText(main.findViewById(R.id.adminDialog), "OK");
    }

    /** Nastavení z ozubeného kola hlavní obrazovky. */
    static SettingsActivity openSettings(MainActivity main) {
        click(main, R.id.ivSettings);
        return next(main, SettingsActivity.class);
    }

    static void saveSettings(SettingsActivity settings) {
        clickText(root(settings), "Uložit");
        assertTrue(settings.isFinishing());
    }

    /** Hlavní obrazovka se znovu ukáže, když obrazovka `closed` otevřená z ní skončí. */
    protected void backToMain(Activity closed) throws Exception {
        waitUntil(closed::isFinishing);
        mainController.pause().stop().restart().resume();
        settle();
    }

    protected AccountsListActivity openAccountsList() {
        clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Účty");
        return next(main, AccountsListActivity.class);
    }

    /** Volba výběru účtu → "Účty" → klepnutí na účet → zpět na hlavní obrazovce s účtem. */
    protected void openAccount(String value) throws Exception {
        AccountsListActivity list = openAccountsList();
        ((View) waitForText(list, value).getParent()).performClick();
        backToMain(list);
        assertEquals("Účet " + value, text(main, R.id.tvAccount));
    }

    /** Přihlášená Jana, seznam účtů, "Nový účet". */
    protected NewAccountActivity openNewAccount() throws Exception {
        loggedIn();
        AccountsListActivity list = openAccountsList();
        waitForText(list, "3");
        clickText(root(list), "Nový účet");
        return next(list, NewAccountActivity.class);
    }

    /** Smazat vstup, klávesy na klávesnici hlavní obrazovky, pak PLU. */
    protected void plu(String keys) {
        type(main.findViewById(R.id.numBoardContainer), "C" + keys);
        click(main, R.id.btPlu);
    }

    /** PLU na hlavní obrazovce a odeslání objednávky (GLU); čeká, až aplikace účet pustí. */
    protected void order(String keys) throws Exception {
        plu(keys);
        click(main, R.id.btGlu);
        waitUntil(() -> App.active.account == null);
    }

    /** Hotovost a Zaplatit na obrazovce platby. */
    static void payInCash(PaymentActivity payment) {
        clickText(payment.findViewById(R.id.llPaymentTypeButtons), "Hotovost");
        clickText(root(payment), "Zaplatit");
    }

    /** Platba celého účtu hotově z hlavní obrazovky (Platba, Hotovost, Zaplatit) a zpět. */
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

    /** Kusy na otevřeném účtu serveru (součet count jeho řádků); 0 když účet není otevřen. */
    static double pieces(JsonObject account) {
        double sum = 0;
        if (account != null)
            for (JsonElement i : account.getAsJsonArray("items"))
                sum += i.getAsJsonObject().get("count").getAsDouble();
        return sum;
    }

    /** Požadavek jiného zařízení ("waiter-2") na stand-in server; vrací jeho odpověď. */
    static String otherDevice(String json) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 695)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(json.replace("'", "\""));
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull(reply);
            return reply;
        }
    }

    /** Vestavěná tiskárna zařízení (stand-in služba stub.woyou.PrinterService) zapnutá v nastavení. */
    static void useLocalPrinterService() {
        PrinterService.reset();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(WoyouPrinter.SERVICE_PACKAGE, PrinterService.class.getName()), new PrinterService().onBind(null));
        PreferenceTool.getInstance().setLocalPrinter(true);
    }

    /** Spárovaná Bluetooth tiskárna s danou hlavní třídou zařízení; vrátí její (nový) RFCOMM socket. */
    static BluetoothSocket pairPrinter(int majorClass) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothDevice.reset();
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** Text, který aplikace zapsala do socketu tiskárny a socket pak zavřela. */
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
