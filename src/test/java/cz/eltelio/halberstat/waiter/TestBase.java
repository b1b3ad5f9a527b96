package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.WoyouPrinter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.pos.PosServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Společný základ testů: stand-in POS server na 127.0.0.1:695 (port, který aplikace vždy používá)
 * a vynulované statické stavy aplikace, které Robolectric mezi testy nemaže.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    protected PosServer server;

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

    @After
    public void stopServer() {
        server.stop();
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

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Aktivita, kterou `from` spustila, vytvořená s jejím intentem. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Odemčená aplikace: hlavní obrazovka z launcheru s katalogem načteným ze serveru. */
    public static MainActivity startMain() throws Exception {
        PreferenceTool.getInstance().unlock();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.data != null;
            }
        });
        return main;
    }

    /** Přihlášení číšníka PINem na klávesnici přihlašovacího dialogu. */
    public static void login(MainActivity main, String pin) {
        View board = main.findViewById(R.id.loginDialog);
        for (char c : pin.toCharArray())
            board.findViewById(main.getResources().getIdentifier("vk_b_" + c, "id", main.getPackageName())).performClick();
        clickText(main.findViewById(R.id.loginDialog), "Přihlásit");
    }

    /** Klepne na viditelný view s daným textem (tlačítka bez id). */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no visible view with text " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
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

    /** Zpráva posledního zobrazeného dialogu. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Počká, až se zobrazí dialog s touto zprávou (výsledek dotazu na server). */
    public static void waitForDialog(final String message) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }
}
