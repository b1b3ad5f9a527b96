/*
 * Edits the shape of one table in a panel added to a given parent view rather than in a system
 * dialog. showDialog inflates the layout once, presets the radio buttons from the table's current
 * shape definition and adds the panel to the parent. Save writes the chosen width, height and
 * outline into the table, stores the app's table and group lists through PreferenceTool and
 * notifies the listener, while Back only notifies. Both buttons remove the panel from its parent,
 * so the same instance can be shown again, and setTable lets it serve another table.
 */
package cz.eltelio.halberstat.waiter.dialog;

import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.view.ViewGroup;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.activity.BaseActivity;
import cz.eltelio.halberstat.waiter.api.response.Table;
import cz.eltelio.halberstat.waiter.model.TableShapeDef;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.TableLocalData;

public class TableShapeDialog {

    /**
     * Guards initIfNeeded so that the layout is inflated and the button listeners are attached
     * once per instance; later shows reuse the same view.
     */
    boolean _inited = false;

    public interface TableShapeDialogListener {
        public void tableShapeSaved(Table table);
        public void dialogCanceled();
    }

    /**
     * Optional; both button handlers check for null, so the panel works without a listener.
     */
    TableShapeDialogListener _listener;

    BaseActivity _activity;
    Table _table;

    /**
     * Single inflated panel shared by every show. It must be detached by hide before showDialog
     * adds it again, since a view can have only one parent.
     */
    View _dialogView;
    AppCompatRadioButton rbWidthSmall;
    AppCompatRadioButton rbWidthMedium;
    AppCompatRadioButton rbWidthBig;
    AppCompatRadioButton rbWidthDoubled;
    AppCompatRadioButton rbHeightSmall;
    AppCompatRadioButton rbHeightMedium;
    AppCompatRadioButton rbHeightBig;
    AppCompatRadioButton rbHeightDoubled;
    AppCompatRadioButton rbRectangle;
    AppCompatRadioButton rbRoundRectangle;
    AppCompatRadioButton rbOval;

    public TableShapeDialog(BaseActivity activity, Table table){
        _activity = activity;
        _table = table;
    }

    public void setListener(TableShapeDialogListener listener){
        _listener = listener;
    }

    /**
     * Takes effect at the next showDialog, where the buttons are preset from this table. From then
     * on Save also writes to this table.
     */
    public void setTable(Table table){
        _table = table;
    }

    public void showDialog(ViewGroup parentView){
        showDialogIntern(parentView);
    }

    /**
     * Precondition: the panel must be in a parent, as it is between showDialog and a button press.
     */
    public void hide(){
        ((ViewGroup) _dialogView.getParent()).removeView(_dialogView);
    }

    /**
     * Presets run on every show, not only the first, so a reused panel shows the current table
     * rather than the last selection.
     */
    private void showDialogIntern(ViewGroup parentView) {
        initIfNeeded();
        setDefaultSelections();
        parentView.addView(_dialogView);
    }

    private void initIfNeeded() {
        if(!_inited){
            _dialogView = View.inflate(_activity, R.layout.dialog_table_shape_def, null);

            rbWidthSmall = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbWidthSmall);
            rbWidthMedium = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbWidthMedium);
            rbWidthBig = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbWidthBig);
            rbWidthDoubled = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbWidthDoubled);

            rbHeightSmall = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbHeightSmall);
            rbHeightMedium = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbHeightMedium);
            rbHeightBig = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbHeightBig);
            rbHeightDoubled = (AppCompatRadioButton)_dialogView.findViewById(R.id.rbHeightDoubled);
            rbRectangle= (AppCompatRadioButton)_dialogView.findViewById(R.id.rbRectangle);
            rbRoundRectangle= (AppCompatRadioButton)_dialogView.findViewById(R.id.rbRoundRectangle);
            rbOval= (AppCompatRadioButton)_dialogView.findViewById(R.id.rbOval);

            // Back leaves the table untouched; the listener hears of the cancel before the panel
            // is removed.
            _dialogView.findViewById(R.id.btTableShapeBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener!=null)
                        _listener.dialogCanceled();
                    TableShapeDialog.this.hide();
                }
            });

            // save runs before the listener is told, so tableShapeSaved receives a table that
            // already carries the new shape and has been stored.
            _dialogView.findViewById(R.id.btTableShapeSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TableShapeDialog.this.save();
                    if(_listener!=null)
                        _listener.tableShapeSaved(_table);
                    TableShapeDialog.this.hide();
                }
            });

            _inited = true;
        }
    }

    /**
     * When no listed button in a group is checked, height and width fall back to Medium and the
     * outline to Rectangle. With rbWidthDoubled, rbHeightSmall and rbOval checked, the result is
     * width Doubled, height Small and shape Oval. With nothing checked, it is Medium, Medium,
     * Rectangle.
     */
    private TableShapeDef getSelectedTableShapeDef() {
        TableShapeDef tableShapeDef = new TableShapeDef();
        TableShapeDef.TableDim height = TableShapeDef.TableDim.Medium;
        if(rbHeightSmall.isChecked())
            height = TableShapeDef.TableDim.Small;
        else if(rbHeightBig.isChecked())
            height = TableShapeDef.TableDim.Big;
        else if(rbHeightDoubled.isChecked())
            height = TableShapeDef.TableDim.Doubled;
        tableShapeDef.setTableDimHeight(height);
        TableShapeDef.TableDim width = TableShapeDef.TableDim.Medium;
        if(rbWidthSmall.isChecked())
            width = TableShapeDef.TableDim.Small;
        else if(rbWidthBig.isChecked())
            width = TableShapeDef.TableDim.Big;
        else if(rbWidthDoubled.isChecked())
            width = TableShapeDef.TableDim.Doubled;
        tableShapeDef.setTableDimWidth(width);
        TableShapeDef.TableShape tableShape = TableShapeDef.TableShape.Rectangle;
        if(rbRoundRectangle.isChecked())
            tableShape = TableShapeDef.TableShape.RoundRectangle;
        else if(rbOval.isChecked())
            tableShape = TableShapeDef.TableShape.Oval;
        tableShapeDef.setTableShape(tableShape);
        return tableShapeDef;
    }

    /**
     * The stored snapshot is built from App.data's lists, not from _table, so the new shape is
     * stored only if _table is one of the objects those lists hold.
     */
    private void save() {
        _table.setTableShapeDef(getSelectedTableShapeDef());

        TableLocalData localData  = new TableLocalData();

        localData.setTables(App.data.getAvailableTables());
        localData.setTableGroups(App.data.getTableGroups());

        PreferenceTool.getInstance().saveTablesLocalData(localData);
    }

    /**
     * A table with no shape definition is shown as Medium by Medium Rectangle, the same defaults
     * that getSelectedTableShapeDef uses. Otherwise the button in each group is chosen from the
     * stored enum value.
     */
    private void setDefaultSelections() {
        if(_table.getTableShapeDef() == null) {
            rbWidthMedium.setChecked(true);
            rbHeightMedium.setChecked(true);
            rbRectangle.setChecked(true);
        } else {
            switch (_table.getTableShapeDef().getTableDimHeight()){
                case Small:
                    rbHeightSmall.setChecked(true);
                    break;
                case Medium:
                    rbHeightMedium.setChecked(true);
                    break;
                case Big:
                    rbHeightBig.setChecked(true);
                    break;
                case Doubled:
                    rbHeightDoubled.setChecked(true);
                    break;
            }
            switch (_table.getTableShapeDef().getTableDimWidth()){
                case Small:
                    rbWidthSmall.setChecked(true);
                    break;
                case Medium:
                    rbWidthMedium.setChecked(true);
                    break;
                case Big:
                    rbWidthBig.setChecked(true);
                    break;
                case Doubled:
                    rbWidthDoubled.setChecked(true);
                    break;
            }
            switch (_table.getTableShapeDef().getTableShape()){
                case Rectangle:
                    rbRectangle.setChecked(true);
                    break;
                case RoundRectangle:
                    rbRoundRectangle.setChecked(true);
                    break;
                case Oval:
                    rbOval.setChecked(true);
                    break;
            }
        }
    }
}
