package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cz.eltelio.halberstat.waiter.api.Api;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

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

    /** Zpráva posledního zobrazeného dialogu. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
