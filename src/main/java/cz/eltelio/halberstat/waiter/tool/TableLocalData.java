/*
 * Keeps the locally stored layout of tables and table groups, which PreferenceTool saves as JSON
 * under the accountsdata key. It copies that layout onto table and group objects freshly received
 * from the API. Both restore methods change and return the object they are given rather than
 * making a copy.
 */
package cz.eltelio.halberstat.waiter.tool;

import com.google.gson.annotations.Expose;

import cz.eltelio.halberstat.waiter.api.response.Table;
import cz.eltelio.halberstat.waiter.api.response.TableGroup;

import java.io.Serializable;
import java.util.List;

/**
 * Class used to store tables and groups data locally. Mainly ids of tables and groups and their x,y, color.
 */
public class TableLocalData implements Serializable {

    /**
     * Expose marks this list for inclusion when a Gson instance is set to serialize only exposed
     * fields.
     */
    @Expose
    List<Table> tables;
    @Expose
    List<TableGroup> tableGroups;

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    /**
     * Copies value, x, y, color and shape from every stored table whose id equals nTable's id,
     * then returns nTable itself. With no match nTable is returned untouched, and with duplicate
     * ids the last match wins. tables must not be null, and each stored table needs a non-null id
     * for equals.
     */
    public Table restoreTableLocal(Table nTable) {
        for (Table ta : this.tables) {
            if (ta.getId().equals(nTable.getId())) {
                nTable.setValue(ta.getValue());
                nTable.setX(ta.getX());
                nTable.setY(ta.getY());
                nTable.setColor(ta.getColor());
                nTable.setTableShapeDef(ta.getTableShapeDef());
            }
        }
        return nTable;
    }

    public List<TableGroup> getTableGroups() {
        return tableGroups;
    }

    public void setTableGroups(List<TableGroup> tableGroups) {
        this.tableGroups = tableGroups;
    }

    /**
     * Works like restoreTableLocal, but matches on getGroup() and copies only x, y and color;
     * tableGroups must not be null.
     */
    public TableGroup restoreTableGroupLocal(TableGroup nTableGroup) {
        for (TableGroup ta : this.tableGroups) {
            if (ta.getGroup().equals(nTableGroup.getGroup())) {
                nTableGroup.setX(ta.getX());
                nTableGroup.setY(ta.getY());
                nTableGroup.setColor(ta.getColor());
            }
        }
        return nTableGroup;
    }
}
