package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.pos.PosServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the app (README): Robolectric as the host, the stand-in POS server from stubs/ on
 * 127.0.0.1, the app started from the manifest's launcher; prints the screen it ends up on.
 * Not in the regular test suite (its name matches no surefire pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PosServer server = new PosServer(695, new File("stubs/pos-data.json"));
        server.start();
        try {
            // server address and device identity: settings that an admin enters on the device
            PreferenceTool.getInstance().storeServerIp("127.0.0.1");
            PreferenceTool.getInstance().storeUid("waiter-1");

            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = launch(intent);
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null) {
                    activity = launch(started);
                }
                Thread.sleep(20);
            }
            System.out.println("=== Screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
