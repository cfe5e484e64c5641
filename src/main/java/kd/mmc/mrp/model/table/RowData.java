package kd.mmc.mrp.model.table;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row of a data table: its index, the table's column indexes and its values (shared with the table). */
public class RowData {
    protected int rowIdx;
    protected final Map<String, Integer> colIdx;
    protected Object[] values;

    public RowData(int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
        this.values = values;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    /** The row's values, by column index. */
    public Object[] getValues() {
        return values;
    }

    public Object getValue(String col) {
        Integer idx = colIdx.get(col);
        return idx == null || idx >= values.length ? null : values[idx];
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
        return v == null ? null : Long.valueOf(v.toString());
    }

    public Integer getInteger(String col) {
        Object v = getValue(col);
        return v == null ? null : Integer.valueOf(v.toString());
    }

    /** Sets a column's value; a column that the table does not have is ignored. */
    public void update(String col, Object value) {
        Integer idx = colIdx.get(col);
        if (idx != null && idx < values.length) {
            values[idx] = value;
        }
    }

    /** The row's values by column name. */
    public Map<String, Object> toMap() {
        Map<String, Object> res = new LinkedHashMap<>();
        for (String col : colIdx.keySet()) {
            res.put(col, getValue(col));
        }
        return res;
    }

    @Override
    public String toString() {
        return rowIdx + ":" + toMap();
    }
}
