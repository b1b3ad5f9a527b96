/*
 * Robolectric tests of editing the tables screen reached from the main screen. After unlocking,
 * the tests drag group and table boxes, change a table's size and shape in the shape dialog and
 * set colours from fixed buttons or the custom picker. They then check that positions, sizes,
 * shapes and colours come back after the catalogue is reloaded and are stored in PreferenceTool.
 * Drags are simulated with raw MotionEvents, and tick() lets queued work on the main looper run
 * between events.
 */
package cz.eltelio.halberstat.waiter;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import cz.eltelio.halberstat.waiter.activity.AccountsActivity;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.CommonUtils;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test in the class runs on the same 480 by 1280 dp screen configuration.
 */
@Config(qualifiers = "w480dp-h1280dp")
public class TableEditingTest extends TestBase {

    /** Login; account selection leads to the tables, where the table groups are shown. */
    AccountsActivity tables() throws Exception {
        // Preferred account selection 1 makes the main screen go straight to the tables screen. A
        // main screen that already exists is shown again instead of started.
        PreferenceTool.getInstance().storePreferredAccountSelection(1);
        if (main == null)
            startMain();
        else
            showMain(null);
        // The login is skipped when a user is still active from an earlier call in the same test.
        if (Active.user == null)
            login(main, "1111");
        AccountsActivity tables = next(main, AccountsActivity.class);
        // The tables screen is ready once the "Sál" group box is shown; tick() then runs any
        // layout work still queued.
        waitUntil(() -> findText(tables.findViewById(R.id.rootVisual), "Skupina\nSál") != null);
        tick();
        return tables;
    }

    @Test
    public void draggedShapedAndColouredTablesAreKept() throws Exception {
        AccountsActivity tables = tables();
        // The first lock button press unlocks the layout for editing. The press near the end of
        // shapeDialogCustomColourAndLock locks it again.
        click(tables, R.id.ibLock);
        View garden = box(tables, "Skupina\nZahrádka");
        // The expected position is the current one plus the drag offset, with no hold before
        // moving.
        float gardenX = garden.getX() + 150, gardenY = garden.getY() + 300;
        drag(garden, 0, 150, 300);
        assertEquals(gardenX, garden.getX(), 0.5);
        // Tapping the "Sál" group shows its tables, so table "2" can be found.
        tap(box(tables, "Skupina\nSál"));
        View table = box(tables, "2");
        float tableX = table.getX() + 200, tableY = table.getY() + 400;
        drag(table, 0, 200, 400);
        tap(table);
        // Big width and small height give the 140 by 70 dp box asserted after the reload.
        click(tables, R.id.btTableShapeChange);
        click(tables, R.id.rbWidthBig);
        click(tables, R.id.rbHeightSmall);
        click(tables, R.id.rbOval);
        click(tables, R.id.btTableShapeSave);
        click(tables, R.id.btChangeTableColor);
        click(tables, R.id.bt6);
        clickText(root(tables), "Seznam");

        // Clearing App.data makes tables() reload the catalogue, so the checks that follow show
        // the edits were stored rather than only kept in memory.
        App.data = null;
        tables = tables();
        assertEquals(gardenX, box(tables, "Skupina\nZahrádka").getX(), 0.5);
        tap(box(tables, "Skupina\nSál"));
        table = box(tables, "2");
        assertEquals(tableX, table.getX(), 0.5);
        assertEquals(tableY, table.getY(), 0.5);
        assertEquals(CommonUtils.dpToPx(tables, 140), table.getLayoutParams().width);
        assertEquals(CommonUtils.dpToPx(tables, 70), table.getLayoutParams().height);
        assertTrue(shape(table).getShape() instanceof OvalShape);
        assertEquals(0xFFE91317, colour(table));
    }

    @Test
    public void shapeDialogCustomColourAndLock() throws Exception {
        AccountsActivity tables = tables();
        click(tables, R.id.ibLock);
        tap(box(tables, "Skupina\nSál"));
        tap(box(tables, "1"));
        click(tables, R.id.btTableShapeChange);
        // A table that has not been edited opens the dialog with medium width and rectangle
        // selected.
        assertTrue(((RadioButton) tables.findViewById(R.id.rbWidthMedium)).isChecked());
        assertTrue(((RadioButton) tables.findViewById(R.id.rbRectangle)).isChecked());
        click(tables, R.id.rbWidthSmall);
        click(tables, R.id.rbHeightDoubled);
        click(tables, R.id.rbRoundRectangle);
        click(tables, R.id.btTableShapeSave);
        click(tables, R.id.btTableShapeChange);
        assertTrue(((RadioButton) tables.findViewById(R.id.rbRoundRectangle)).isChecked());
        assertTrue(((RadioButton) tables.findViewById(R.id.rbHeightDoubled)).isChecked());
        click(tables, R.id.rbOval);
        // Back discards the oval choice, so the saved round rectangle is still drawn.
        click(tables, R.id.btTableShapeBack);
        // The corner radii are private in RoundRectShape, so they are read through reflection; the
        // first outer radius is expected to be a quarter of 70 dp.
        Field radii = RoundRectShape.class.getDeclaredField("mOuterRadii");
        radii.setAccessible(true);
        assertEquals(CommonUtils.dpToPx(tables, 70) / 4, ((float[]) radii.get(shape(box(tables, "1")).getShape()))[0], 0.5);

        click(tables, R.id.btChangeTableColor);
        click(tables, R.id.btCustomColor);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = ((ViewGroup) popup.getContentView()).getChildAt(0);
        // A touch at two thirds of the picker's width and half its height picks a colour that the
        // check below expects to be mostly blue.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() * 2 / 3f, picker.getHeight() / 2f, 0));
        clickText(popup.getContentView(), "OK");
        tick();
        tap(box(tables, "Skupina\nSál"));
        View table = box(tables, "1");
        assertTrue(shape(table).getShape() instanceof RoundRectShape);
        int blue = colour(table);
        // Masking with 0xFFFF00 keeps the red and green bytes, which must stay below 0x30 in green
        // with no red, while the blue byte is above 0xE0.
        assertTrue((blue & 0xFFFF00) < 0x3000 && (blue & 0xFF) > 0xE0);
        // The stored hex colour of the first table equals the drawn colour without its alpha byte.
        assertEquals(String.format("#%06X", blue & 0xFFFFFF), PreferenceTool.getInstance().getTablesLocalData().getTables().get(0).getColor().getHexColor());

        onBackPressed(tables);
        View garden = box(tables, "Skupina\nZahrádka");
        // An 850 ms hold with no movement is a long press on the group box, after which bt1 gives
        // it the colour asserted.
        drag(garden, 850, 0, 0);
        click(tables, R.id.bt1);
        assertEquals(0xFFC10814, colour(box(tables, "Skupina\nZahrádka")));

        click(tables, R.id.ibLock);
        // Locking again is stored in preferences, and a locked box does not move when dragged.
        assertTrue(PreferenceTool.getInstance().getAccountsVisualLock());
        garden = box(tables, "Skupina\nZahrádka");
        float x = garden.getX();
        drag(garden, 0, 150, 150);
        assertEquals(x, garden.getX(), 0.5);
    }

    static void onBackPressed(AccountsActivity tables) {
        tables.onBackPressed();
        tick();
    }

    static View box(AccountsActivity tables, String text) {
        // A box is the row view that holds the given text inside the tables layout.
        return row(tables.findViewById(R.id.rootVisual), text);
    }

    static ShapeDrawable shape(View view) {
        // getCurrent returns the child drawable in use when the background is a drawable
        // container, and the drawable itself otherwise.
        return (ShapeDrawable) view.getBackground().getCurrent();
    }

    /** Finger put down at (0, 0), after hold ms moved by (dx, dy) and lifted there. */
    static void drag(View view, long hold, float dx, float dy) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(hold);
        // A MOVE event is sent only for a non-zero offset, so a drag of (0, 0) is a plain press
        // and release after the hold.
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
            tick();
        }
        // The UP event carries the same offset as the move, so the view sees the finger lifted
        // where it ended.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
        tick();
    }
}
