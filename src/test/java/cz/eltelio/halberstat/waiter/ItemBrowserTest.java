package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.activity.AccountsActivity;
import cz.eltelio.halberstat.waiter.activity.ItemListActivity;
import cz.eltelio.halberstat.waiter.activity.MainActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w480dp-h1280dp")
public class ItemBrowserTest extends TestBase {

    ActivityController<MainActivity> mainController;

    /** Přihlášená číšnice s novým účtem na stole 5 (výběr stolů jako seznam). */
    MainActivity mainWithAccount() throws Exception {
        PreferenceTool.getInstance().unlock();
        PreferenceTool.getInstance().storePreferredAccountSelection(1);
        PreferenceTool.getInstance().storeAccountsVisual(false);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        waitUntil(() -> App.data != null);
        login(main, "1111");
        final AccountsActivity tables = next(main, AccountsActivity.class);
        waitUntil(() -> find(tables.findViewById(R.id.rootList), "Skupina Zahrádka") != null);
        tap(tables.findViewById(R.id.rootList), "Skupina Zahrádka");
        tap(tables.findViewById(R.id.rootList), "5");
        assertEquals("5", Active.account.getValue());
        mainController.pause().resume();
        return main;
    }

    ItemListActivity browser() throws Exception {
        MainActivity main = mainWithAccount();
        click(main, R.id.btPlu);
        return next(main, ItemListActivity.class);
    }

    @Test
    public void chosenItemsComeBackIntoTheOrder() throws Exception {
        ItemListActivity list = browser();
        MainActivity main = mainController.get();
        View root = list.getWindow().getDecorView();
        type(list, R.id.etSearch, "SVICKOVA");
        assertNull(find(root, "Pivo 0,5 l"));
        tap(root, "Svíčková na smetaně");
        clickText(root, "Množství");
        clickText(list.findViewById(R.id.numBoardContainerAmount), "2");
        clickText(root, "OK");
        tap(root, "Kofola 0,5 l");
        tap(root, "Denní menu");
        type(list, R.id.etAddPrice, "89");
        click(list, R.id.btAddPrice);
        assertEquals("356,00", text(list, R.id.tvSelectedItemsPrice));
        clickText(root, "Potvrdit");
        assertTrue(list.isFinishing());

        mainController.pause().resume();
        tick();
        assertEquals("Celkem: 356,00", text(main, R.id.tvSum));
        View order = main.findViewById(R.id.itemListFragment);
        assertEquals("2", text(row(order, "Kofola 0,5 l"), R.id.tvCount));
        assertEquals("89,00", text(row(order, "Denní menu"), R.id.tvPrice));

        row(order, "Svíčková na smetaně").findViewById(R.id.btNote).performClick();
        tick();
        tap(main.findViewById(R.id.rvNotes), "bez cibule");
        row(order, "Kofola 0,5 l").findViewById(R.id.btNote).performClick();
        type(main, R.id.etOwnNote, "bez ledu, s citronem");
        click(main, R.id.btOwnNote);
        tick();
        assertEquals(View.GONE, main.findViewById(R.id.selectNoteDialog).getVisibility());
        assertEquals("189,00 (bez cibule)", text(row(order, "Svíčková na smetaně"), R.id.tvPrice));
        assertEquals("39,00 (bez ledu, s citronem)", text(row(order, "Kofola 0,5 l"), R.id.tvPrice));
    }

    @Test
    public void departmentsGroupsSideDishesAndStepBack() throws Exception {
        ItemListActivity list = browser();
        View root = list.getWindow().getDecorView();
        click(list, R.id.btDepartment);
        tick();
        tap(root, "Kuchyně");
        assertNull(find(root, "Pivo"));
        tap(root, "Hlavní jídla");
        assertNotNull(find(root, "Smažený sýr"));
        click(list, R.id.btSideDish);
        tick();
        assertNotNull(find(root, "Hranolky"));
        assertNull(find(root, "Smažený sýr"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(find(root, "Smažený sýr"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(find(root, "Hlavní jídla"));
        assertNull(find(root, "Pivo"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(find(root, "Nápoje"));
        assertNull(find(root, "Hlavní jídla"));
    }

    @Test
    public void settingsChooseListOrGridAndSearchIgnoresDiacritics() throws Exception {
        PreferenceTool.getInstance().storeGrid(false);
        ItemListActivity list = browser();
        View root = list.getWindow().getDecorView();
        tick();
        assertEquals(View.GONE, list.findViewById(R.id.rvBase).getVisibility());
        type(list, R.id.etSearch, "mineralka");
        assertNull(find(root, "Kofola 0,5 l"));
        tap(root, "Minerálka 0,33 l");
        assertEquals("29,00", text(list, R.id.tvSelectedItemsPrice));

        PreferenceTool.getInstance().storeGrid(true);
        PreferenceTool.getInstance().storeGridSize(4);
        PreferenceTool.getInstance().storePreferredPanel(2);
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.rvBase);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        tick();
        assertNotNull(find(grid, "Kuchyně"));
    }

    @Test
    public void rowButtonsUseTheAmountOnceAndNotesShow() throws Exception {
        ItemListActivity list = browser();
        View root = list.getWindow().getDecorView();
        View selected = list.findViewById(R.id.llSelected);
        tap(root, "Pivo 0,5 l");
        row(selected, "Pivo 0,5 l").findViewById(R.id.btPlus).performClick();
        clickText(root, "Množství");
        for (String key : new String[]{"2", ".", "5"})
            clickText(list.findViewById(R.id.numBoardContainerAmount), key);
        clickText(root, "OK");
        row(selected, "Pivo 0,5 l").findViewById(R.id.btPlus).performClick();
        assertEquals("4,5", text(row(selected, "Pivo 0,5 l"), R.id.tvCount));
        row(selected, "Pivo 0,5 l").findViewById(R.id.btMinus).performClick();
        assertEquals("3,5", text(row(selected, "Pivo 0,5 l"), R.id.tvCount));

        row(selected, "Pivo 0,5 l").findViewById(R.id.btNote).performClick();
        tick();
        tap(list.findViewById(R.id.rvNotes), "s sebou");
        assertEquals("45,00 (s sebou)", text(row(selected, "Pivo 0,5 l"), R.id.tvPrice));
        tap(root, "Kofola 0,5 l");
        assertEquals("196,50", text(list, R.id.tvSelectedItemsPrice));
        for (int i = 0; i < 4; i++)
            row(selected, "Pivo 0,5 l").findViewById(R.id.btMinus).performClick();
        assertNull(find(selected, "Pivo 0,5 l"));
        assertEquals("39,00", text(list, R.id.tvSelectedItemsPrice));
    }

    @Test
    public void backgroundColoursArePickedAndKept() throws Exception {
        ItemListActivity list = browser();
        View root = list.getWindow().getDecorView();
        longTap(root, "Pivo 0,5 l");
        click(list, R.id.bt3);
        tick();
        assertEquals(0xFF0F5C08, colour(parentWithListener(find(root, "Pivo 0,5 l"))));

        click(list, R.id.btPanel);
        tick();
        longTap(root, "Nealko");
        click(list, R.id.btCustomColor);
        tick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = ((ViewGroup) popup.getContentView()).getChildAt(0);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, picker.getHeight() / 2f, 0));
        clickText(popup.getContentView(), "OK");
        tick();
        int picked = colour(parentWithListener(find(root, "Nealko")));
        assertTrue(Color.green(picked) > 220 && Color.red(picked) < 30 && Color.blue(picked) < 30);

        list.finish();
        App.backgroundColors = PreferenceTool.getInstance().getBackgroundColorData();
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        root = list.getWindow().getDecorView();
        tick();
        assertEquals(0xFF0F5C08, colour(parentWithListener(find(root, "Pivo 0,5 l"))));
        longTap(root, "Pivo 0,5 l");
        click(list, R.id.bt0);
        tick();
        assertEquals(0xFF3D3C3C, colour(parentWithListener(find(root, "Pivo 0,5 l"))));
        click(list, R.id.btPanel);
        tick();
        assertEquals(picked, colour(parentWithListener(find(root, "Nealko"))));
        assertEquals(String.format("#%06X", picked & 0xFFFFFF),
                PreferenceTool.getInstance().getBackgroundColorData().getGroupsColorById(2).getHexColor());
    }

    static int colour(View view) {
        return ((ShapeDrawable) view.getBackground().getCurrent()).getPaint().getColor();
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static String text(Activity in, int id) {
        return text(in.getWindow().getDecorView(), id);
    }

    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        tick();
    }

    /** Řádek seznamu (přímý potomek seznamu), který obsahuje daný text. */
    static View row(View list, String text) {
        View view = find(list, text);
        assertNotNull("no row " + text, view);
        while (view.getParent() != list && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View parentWithListener(View view) {
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    /** Klepnutí prstem: na nejbližší předek s posluchačem, nebo na řádek seznamu. */
    static void tap(View root, String text) {
        View view = parentWithListener(find(root, text));
        assertNotNull("no visible view with text " + text, view);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int pos = list.getPositionForView(view);
            list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
        } else {
            view.performClick();
        }
        tick();
    }

    static void longTap(View root, String text) {
        parentWithListener(find(root, text)).performLongClick();
        tick();
    }
}
