package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** One row of a DataTable, read and written by column name. */
public class RowData {
    protected final DataTable table;
    protected final int rowIdx;

    public RowData(DataTable table, int rowIdx) {
        this.table = table;
        this.rowIdx = rowIdx;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    public DataTable getTable() {
        return table;
    }

    public Object getValue(String col) {
        return table.getValue(col, rowIdx);
    }

    public Object get(String col) {
        return getValue(col);
    }

    public String getString(String col) {
        Object v = getValue(col);
        return v == null ? null : v.toString();
    }

    public Long getLong(String col) {
        Object v = getValue(col);
        return v == null ? null : Long.valueOf(new BigDecimal(v.toString()).longValue());
    }

    public Integer getInteger(String col) {
        Object v = getValue(col);
        return v == null ? null : Integer.valueOf(new BigDecimal(v.toString()).intValue());
    }

    public void update(String col, Object value) {
        table.updateValue(col, rowIdx, value);
    }

    /** The row's values by column name. */
    public Map<String, Object> getValues() {
        Map<String, Object> res = new HashMap<>();
        for (String col : table.getColIdx().keySet()) {
            res.put(col, getValue(col));
        }
        return res;
    }
}
