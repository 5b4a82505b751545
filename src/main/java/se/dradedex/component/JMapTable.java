package se.dradedex.component;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * An editable two-column table of keys and values. The last row is always empty; typing a key
 * into it adds a new empty row below.
 */
public class JMapTable extends JTable {

    private DefaultTableModel model;

    /**
     * Creates an empty table with blank column headers.
     */
    public JMapTable() {
        this("", "");
    }

    /**
     * Creates an empty table with the given column headers.
     * @param keyHeader the header of the key column
     * @param valueHeader the header of the value column
     */
    public JMapTable(String keyHeader, String valueHeader) {
        model = new DefaultTableModel(new Object[] { keyHeader, valueHeader }, 0);
        setModel(model);
        model.addRow(new Object[] { "", "" });
    }

    /**
     * Sets the column headers.
     * @param keyHeader the header of the key column
     * @param valueHeader the header of the value column
     */
    public void setHeaderNames(String keyHeader, String valueHeader) {
        getColumnModel().getColumn(convertColumnIndexToView(0)).setHeaderValue(keyHeader);
        getColumnModel().getColumn(convertColumnIndexToView(1)).setHeaderValue(valueHeader);
        getTableHeader().repaint();
    }

    /**
     * Stores an edited cell. A key typed into the last row adds a new empty row.
     */
    public void setValueAt(Object value, int row, int column) {
        super.setValueAt(value, row, column);
        int last = model.getRowCount() - 1;
        if (row == last && convertColumnIndexToModel(column) == 0 && text(value).length() > 0) {
            model.addRow(new Object[] { "", "" });
        }
    }

    /**
     * Adds the entries of the given map as rows, keys and values as text.
     * @param map the entries to add
     */
    public void putAll(Map map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            model.insertRow(model.getRowCount() - 1, new Object[] { text(entry.getKey()), text(entry.getValue()) });
        }
    }

    /**
     * Removes all rows, leaving the empty last row. An edit in progress is dropped.
     */
    public void clear() {
        if (isEditing()) getCellEditor().cancelCellEditing();
        model.setRowCount(0);
        model.addRow(new Object[] { "", "" });
    }

    /**
     * Gets the rows as a map in row order, after ending any edit in progress. Rows with an
     * empty key are left out; values are never null.
     * @return the keys and values
     */
    public Map getMap() {
        if (isEditing()) getCellEditor().stopCellEditing();
        Map map = new LinkedHashMap();
        for (int row = 0; row < model.getRowCount(); row++) {
            String key = text(model.getValueAt(row, 0)).trim();
            if (key.length() > 0) map.put(key, text(model.getValueAt(row, 1)));
        }
        return map;
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }
}
