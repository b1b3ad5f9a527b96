package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Kroky číšníka sdílené testy platby, dělení účtu, fronty a zákazníků. */
final class WaiterSteps {

    private WaiterSteps() {
    }

    /** Hlavní obrazovka z launcheru s načteným katalogem a přihlášenou Janou (PIN 1111). */
    static ActivityController<MainActivity> loggedIn() throws Exception {
        PreferenceTool.getInstance().unlock();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        TestBase.waitUntil(() -> App.data != null);
        TestBase.login(ctl.get(), "1111");
        return ctl;
    }

    /** Nabídka výběru účtu → "Účty" → klepnutí na účet → zpět na hlavní obrazovce s účtem. */
    static MainActivity openAccount(ActivityController<MainActivity> ctl, String value) throws Exception {
        MainActivity main = ctl.get();
        TestBase.clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Účty");
        AccountsListActivity list = TestBase.next(main, AccountsListActivity.class);
        ((View) waitForText(list, value).getParent()).performClick();
        back(ctl, list);
        assertEquals("Účet " + value, ((TextView) main.findViewById(R.id.tvAccount)).getText().toString());
        return main;
    }

    /** Hlavní obrazovka se znovu ukáže, když `closed` skončí. */
    static void back(ActivityController<MainActivity> ctl, Activity closed) throws Exception {
        TestBase.waitUntil(closed::isFinishing);
        ctl.pause().stop().restart().resume();
        TestBase.settle();
    }

    /** Čeká, až `from` po odpovědi serveru spustí další obrazovku, a vytvoří ji. */
    static <T extends Activity> T waitNext(Activity from, Class<T> type) throws Exception {
        TestBase.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestBase.next(from, type);
    }

    /** Rozvrží obrazovku a počká na viditelný text (seznamy plní odpověď serveru). */
    static View waitForText(Activity a, String text) throws Exception {
        View root = a.getWindow().getDecorView();
        View[] found = new View[1];
        TestBase.waitUntil(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            found[0] = find(root, text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Klepnutí prstem (dotyk a puštění); boxy stolů reagují na dotyk, ne na click. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Klepnutí na řádek seznamu s textem `text` v tvValue. */
    static void tapRow(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (text.equals(((TextView) row.findViewById(R.id.tvValue)).getText().toString())) {
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Řádky seznamu položek, jak je kreslí adaptér: "počet název". */
    static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.tvCount)).getText() + " " + ((TextView) row.findViewById(R.id.tvValue)).getText());
        }
        return rows;
    }

    /** Psaní na klávesnici (vk_b_0..9, vk_b_dot, vk_b_x). */
    static void type(View board, String keys) {
        for (char c : keys.toCharArray()) {
            String id = c == '.' ? "vk_b_dot" : c == 'x' ? "vk_b_x" : "vk_b_" + c;
            board.findViewById(board.getResources().getIdentifier(id, "id", board.getContext().getPackageName())).performClick();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Kusy na otevřeném účtu serveru (součet count jeho řádků); 0 když účet není otevřen. */
    static double pieces(JsonObject account) {
        double sum = 0;
        if (account != null)
            for (JsonElement i : account.getAsJsonArray("items"))
                sum += i.getAsJsonObject().get("count").getAsDouble();
        return sum;
    }
}
