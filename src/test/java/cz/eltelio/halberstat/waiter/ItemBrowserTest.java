/*
 * Exercises the item browser opened by the main screen's PLU button: search, departments, groups,
 * side dishes, amounts, notes, list or grid layout and background colours. browser() sets up a
 * logged-in session with an account on table 5 and returns the browser. Tests then tap views found
 * by their text through the static helpers at the end, which tick so pending UI work runs before
 * the next check. Several tests store preferences and build a fresh ItemListActivity to see how
 * the browser starts from them.
 */
package cz.eltelio.halberstat.waiter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import cz.eltelio.halberstat.waiter.activity.AccountsActivity;
import cz.eltelio.halberstat.waiter.activity.ItemListActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All tests run with a 480 by 1280 dp screen configuration.
 */
@Config(qualifiers = "w480dp-h1280dp")
public class ItemBrowserTest extends TestBase {

    /** Logged-in waitress with a new account on table 5 (tables chosen from a list). */
    void mainWithAccount() throws Exception {
        PreferenceTool.getInstance().storePreferredAccountSelection(1);
        PreferenceTool.getInstance().storeAccountsVisual(false);
        loggedIn();
        AccountsActivity tables = next(main, AccountsActivity.class);
        // Groups appear asynchronously, so the test waits for "Skupina Zahrádka" before opening it
        // and picking table 5.
        waitUntil(() -> findText(tables.findViewById(R.id.rootList), "Skupina Zahrádka") != null);
        tap(tables.findViewById(R.id.rootList), "Skupina Zahrádka");
        tap(tables.findViewById(R.id.rootList), "5");
        assertEquals("5", Active.account.getValue());
        mainController.pause().resume();
    }

    ItemListActivity browser() throws Exception {
        mainWithAccount();
        click(main, R.id.btPlu);
        return next(main, ItemListActivity.class);
    }

    @Test
    public void chosenItemsComeBackIntoTheOrder() throws Exception {
        ItemListActivity list = browser();
        View root = root(list);
        type(list, R.id.etSearch, "SVICKOVA");
        assertNull(findText(root, "Pivo 0,5 l"));
        tap(root, "Svíčková na smetaně");
        // Worked total: the keypad amount 2 applies to the next tapped item, Kofola, which gets
        // count 2 at 39,00 = 78,00. Svíčková once at 189,00 and Denní menu at the typed price
        // 89,00 bring the sum to 356,00.
        clickText(root, "Množství");
        type(list.findViewById(R.id.numBoardContainerAmount), "2");
        clickText(root, "OK");
        tap(root, "Kofola 0,5 l");
        tap(root, "Denní menu");
        type(list, R.id.etAddPrice, "89");
        click(list, R.id.btAddPrice);
        assertEquals("356,00", text(list, R.id.tvSelectedItemsPrice));
        clickText(root, "Potvrdit");
        assertTrue(list.isFinishing());

        // After confirming, main is resumed and ticked so the returned items appear in its order
        // list with the same 356,00 total.
        mainController.pause().resume();
        tick();
        assertEquals("Celkem: 356,00", text(main, R.id.tvSum));
        View order = main.findViewById(R.id.itemListFragment);
        assertEquals("2", text(row(order, "Kofola 0,5 l"), R.id.tvCount));
        assertEquals("89,00", text(row(order, "Denní menu"), R.id.tvPrice));

        // A note picked from the list and an own typed note both close the note dialog and appear
        // after the row price in parentheses.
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
        View root = root(list);
        // Department Kuchyně hides drinks, its group Hlavní jídla shows dishes, and the side-dish
        // button replaces those with side dishes. Each Zpět then steps back one level: to the
        // dishes, to the groups, to the departments.
        click(list, R.id.btDepartment);
        tick();
        tap(root, "Kuchyně");
        assertNull(findText(root, "Pivo"));
        tap(root, "Hlavní jídla");
        assertNotNull(findText(root, "Smažený sýr"));
        click(list, R.id.btSideDish);
        tick();
        assertNotNull(findText(root, "Hranolky"));
        assertNull(findText(root, "Smažený sýr"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(findText(root, "Smažený sýr"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(findText(root, "Hlavní jídla"));
        assertNull(findText(root, "Pivo"));
        clickText(root, "Zpět");
        tick();
        assertNotNull(findText(root, "Nápoje"));
        assertNull(findText(root, "Hlavní jídla"));

        // A browser built after storing preferred panel 3 goes from side dishes back to a view
        // that lists Pivo 0,5 l.
        PreferenceTool.getInstance().storePreferredPanel(3);
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        click(list, R.id.btSideDish);
        clickText(root(list), "Zpět");
        tick();
        assertNotNull(findText(root(list), "Pivo 0,5 l"));
    }

    @Test
    public void settingsChooseListOrGridAndSearchIgnoresDiacritics() throws Exception {
        PreferenceTool.getInstance().storeGrid(false);
        ItemListActivity list = browser();
        View root = root(list);
        tick();
        assertEquals(View.GONE, list.findViewById(R.id.rvBase).getVisibility());
        // The search ignores diacritics: "mineralka" finds "Minerálka 0,33 l" and filters out
        // Kofola.
        type(list, R.id.etSearch, "mineralka");
        assertNull(findText(root, "Kofola 0,5 l"));
        tap(root, "Minerálka 0,33 l");
        assertEquals("29,00", text(list, R.id.tvSelectedItemsPrice));

        // With the grid on, grid size 4 becomes the GridLayoutManager span count, and preferred
        // panel 2 makes the grid show "Kuchyně".
        PreferenceTool.getInstance().storeGrid(true);
        PreferenceTool.getInstance().storeGridSize(4);
        PreferenceTool.getInstance().storePreferredPanel(2);
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) list.findViewById(R.id.rvBase);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        tick();
        assertNotNull(findText(grid, "Kuchyně"));
    }

    @Test
    public void rowButtonsUseTheAmountOnceAndNotesShow() throws Exception {
        ItemListActivity list = browser();
        View root = root(list);
        View selected = list.findViewById(R.id.llSelected);
        tap(root, "Pivo 0,5 l");
        // Worked counts: the tap gives 1 and plus gives 2. After setting amount 2.5, the next plus
        // adds 2.5 to reach 4,5. The amount is then used up, so minus takes only 1, leaving 3,5.
        row(selected, "Pivo 0,5 l").findViewById(R.id.btPlus).performClick();
        clickText(root, "Množství");
        type(list.findViewById(R.id.numBoardContainerAmount), "2.5");
        clickText(root, "OK");
        row(selected, "Pivo 0,5 l").findViewById(R.id.btPlus).performClick();
        assertEquals("4,5", text(row(selected, "Pivo 0,5 l"), R.id.tvCount));
        row(selected, "Pivo 0,5 l").findViewById(R.id.btMinus).performClick();
        assertEquals("3,5", text(row(selected, "Pivo 0,5 l"), R.id.tvCount));

        row(selected, "Pivo 0,5 l").findViewById(R.id.btNote).performClick();
        tick();
        tap(list.findViewById(R.id.rvNotes), "s sebou");
        // 3,5 × 45,00 = 157,50, plus one Kofola at 39,00, gives 196,50.
        assertEquals("45,00 (s sebou)", text(row(selected, "Pivo 0,5 l"), R.id.tvPrice));
        tap(root, "Kofola 0,5 l");
        assertEquals("196,50", text(list, R.id.tvSelectedItemsPrice));
        // Four minus taps take 3,5 below zero, which removes the row and leaves only the Kofola's
        // 39,00.
        for (int i = 0; i < 4; i++)
            row(selected, "Pivo 0,5 l").findViewById(R.id.btMinus).performClick();
        assertNull(findText(selected, "Pivo 0,5 l"));
        assertEquals("39,00", text(list, R.id.tvSelectedItemsPrice));
    }

    @Test
    public void backgroundColoursArePickedAndKept() throws Exception {
        ItemListActivity list = browser();
        View root = root(list);
        longTap(root, "Pivo 0,5 l");
        click(list, R.id.bt3);
        tick();
        assertEquals(0xFF0F5C08, colour(parentWithListener(findText(root, "Pivo 0,5 l"))));

        click(list, R.id.btPanel);
        tick();
        longTap(root, "Nealko");
        click(list, R.id.btCustomColor);
        tick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = ((ViewGroup) popup.getContentView()).getChildAt(0);
        // The touch lands a third of the way across the colour picker at half its height. Any
        // strong green is accepted there rather than an exact value.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, picker.getHeight() / 2f, 0));
        clickText(popup.getContentView(), "OK");
        tick();
        int picked = colour(parentWithListener(findText(root, "Nealko")));
        assertTrue(Color.green(picked) > 220 && Color.red(picked) < 30 && Color.blue(picked) < 30);

        list.finish();
        // App.backgroundColors is refilled from the stored preference data before the next browser
        // is built, so the colours checked afterwards are the saved ones.
        App.backgroundColors = PreferenceTool.getInstance().getBackgroundColorData();
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        root = root(list);
        tick();
        assertEquals(0xFF0F5C08, colour(parentWithListener(findText(root, "Pivo 0,5 l"))));
        longTap(root, "Pivo 0,5 l");
        // bt0 changes only the item's colour; the group colour picked earlier must survive it.
        click(list, R.id.bt0);
        tick();
        assertEquals(0xFF3D3C3C, colour(parentWithListener(findText(root, "Pivo 0,5 l"))));
        click(list, R.id.btPanel);
        tick();
        assertEquals(picked, colour(parentWithListener(findText(root, "Nealko"))));
        // The group colour is stored as six hex digits without alpha, for example a pick of
        // 0xFF12E80A is saved as "#12E80A" for group 2.
        assertEquals(String.format("#%06X", picked & 0xFFFFFF),
                PreferenceTool.getInstance().getBackgroundColorData().getGroupsColorById(2).getHexColor());
    }

    /**
     * Ticking after setting the text lets text watchers, such as the search filter, run before the
     * next step.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        tick();
    }

    /**
     * Walks up from the view until it reaches one with click listeners or one sitting directly in
     * an AdapterView. Returns null if the start view is null or the top is reached with neither.
     */
    static View parentWithListener(View view) {
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    /** Finger tap: on the nearest ancestor with a listener, or on the list row. */
    static void tap(View root, String text) {
        View view = parentWithListener(findText(root, text));
        assertNotNull("no visible view with text " + text, view);
        // An AdapterView row gets its click through the list's performItemClick, using the row's
        // position and the item id at that position.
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
        // Unlike tap there is no null check, so a text that isn't found fails with a
        // NullPointerException.
        parentWithListener(findText(root, text)).performLongClick();
        tick();
    }
}
