package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.AccountsListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hlavní obrazovka držená přes ActivityController (aby se na ni šlo vrátit z výběru účtu),
 * klávesnice, řádky seznamu položek a druhé zařízení na stand-in serveru.
 */
public abstract class MainScreenBase extends TestBase {

    protected ActivityController<MainActivity> mainCtl;
    protected MainActivity main;

    /** Číšnice Jana přihlášená na hlavní obrazovce z launcheru; ukazuje se volba výběru účtu. */
    protected MainActivity loggedIn() throws Exception {
        PreferenceTool.getInstance().unlock();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        waitUntil(() -> App.data != null);
        login(main, "1111");
        return main;
    }

    /** Zastaví časovač nečinnosti hlavní obrazovky, aby neposílal objednávky v dalších testech. */
    @After
    public void stopMain() {
        if (mainCtl != null)
            mainCtl.pause().stop();
    }

    /** Hlavní obrazovka se znovu ukáže, když obrazovka výběru účtu skončí. */
    protected void backToMain(Activity closed) throws Exception {
        waitUntil(closed::isFinishing);
        mainCtl.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected AccountsListActivity openAccountsList() {
        clickText(main.findViewById(R.id.preferredAccountSelectionDialog), "Účty");
        return next(main, AccountsListActivity.class);
    }

    /** Účet ze seznamu otevřených účtů, načtený na hlavní obrazovku. */
    protected void openAccount(String value) throws Exception {
        AccountsListActivity list = openAccountsList();
        View tile = waitForText(list, value);
        ((View) tile.getParent()).performClick();
        backToMain(list);
    }

    /** Smazat vstup, klávesy na klávesnici hlavní obrazovky, pak PLU. */
    protected void plu(String keys) {
        View board = main.findViewById(R.id.numBoardContainer);
        clickText(board, "C");
        for (char c : keys.toCharArray())
            clickText(board, String.valueOf(c));
        click(main, R.id.btPlu);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Řádky seznamu položek hlavní obrazovky, jak je kreslí jeho adaptér: "počet název cena". */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View v : rowViews())
            rows.add(((TextView) v.findViewById(R.id.tvCount)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tvValue)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tvPrice)).getText());
        return rows;
    }

    protected List<View> rowViews() {
        ListView list = main.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            views.add(adapter.getView(i, null, list));
        return views;
    }

    /** Rozvrží obrazovku a počká, až je na ní vidět text (seznamy plní odpověď serveru). */
    protected static View waitForText(Activity a, String text) throws Exception {
        final View root = a.getWindow().getDecorView();
        final View[] found = new View[1];
        waitUntil(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            found[0] = find(root, text);
            return found[0] != null;
        });
        return found[0];
    }

    protected static View find(View view, String text) {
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

    /** Požadavek jiného zařízení ("waiter-2") na stand-in server; vrací jeho odpověď. */
    protected static String otherDevice(String json) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 695)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(json.replace("'", "\""));
            String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull(reply);
            return reply;
        }
    }
}
