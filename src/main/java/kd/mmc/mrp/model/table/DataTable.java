package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A column-named table of rows (Object[]) of the MRP calculation; rows are found by their index.
 * The require, supply and BOM tables share it.
 */
public class DataTable {

    /** The rows as they were loaded or filled. */
    public static class SrcDatas {
        private final List<Object[]> datas = new ArrayList<>();

        public List<Object[]> getDatas() {
            return datas;
        }
    }

    protected final HashMap<String, Integer> colIdx = new HashMap<>();
    protected final SrcDatas srcDatas = new SrcDatas();
    protected final BitSet locks = new BitSet();
    protected List<Integer> filter;

    /** A table that has the given default columns first, in their order. */
    public DataTable(Enum<?>[]... defaultCols) {
        for (Enum<?>[] cols : defaultCols) {
            for (Enum<?> c : cols) {
                addCol(c.name());
            }
        }
    }

    public HashMap<String, Integer> getColIdx() {
        return colIdx;
    }

    public SrcDatas getSrcDatas() {
        return srcDatas;
    }

    /** Adds a column if the table does not have it yet; returns its index. */
    public int addCol(String name) {
        return colIdx.computeIfAbsent(name, k -> colIdx.size());
    }

    public int size() {
        return srcDatas.datas.size();
    }

    public void clear() {
        srcDatas.datas.clear();
        locks.clear();
        filter = null;
    }

    /** Adds a row given by column names to values; returns its index. */
    public int addRow(String[] metas, Object[] values) {
        for (String meta : metas) {
            addCol(meta);
        }
        Object[] row = new Object[colIdx.size()];
        for (int i = 0; i < metas.length; i++) {
            row[colIdx.get(metas[i])] = values[i];
        }
        srcDatas.datas.add(row);
        return srcDatas.datas.size() - 1;
    }

    private static Object[] ensure(Object[] row, int idx) {
        if (row.length <= idx) {
            Object[] bigger = new Object[idx + 1];
            System.arraycopy(row, 0, bigger, 0, row.length);
            return bigger;
        }
        return row;
    }

    public Object getValue(String col, int row) {
        Integer idx = colIdx.get(col);
        Object[] data = srcDatas.datas.get(row);
        return idx == null || idx >= data.length ? null : data[idx];
    }

    public void updateValue(String col, int row, Object value) {
        int idx = addCol(col);
        Object[] data = ensure(srcDatas.datas.get(row), idx);
        data[idx] = value;
        srcDatas.datas.set(row, data);
    }

    public RowData fetchRow(int row) {
        return new RowData(row, colIdx, srcDatas.datas.get(row));
    }

    /** The rows that have each value of a column. */
    public ColumnDatas getCol(String name) {
        ColumnDatas col = new ColumnDatas();
        for (int i = 0; i < size(); i++) {
            col.add((Comparable<?>) getValue(name, i), i);
        }
        return col;
    }

    /** Appends the rows to this table (a row of this table's columns keeps its values array); returns the last index. */
    public int fill(RowData... rows) {
        int idx = -1;
        for (RowData r : rows) {
            Object[] values = r.values;
            if (r.colIdx != colIdx || values.length != colIdx.size()) {
                values = new Object[colIdx.size()];
                for (Map.Entry<String, Integer> e : colIdx.entrySet()) {
                    values[e.getValue()] = r.getValue(e.getKey());
                }
            }
            srcDatas.datas.add(values);
            idx = srcDatas.datas.size() - 1;
            if (values == r.values) {
                r.setRowIdx(idx);
            }
            filled(r, idx);
        }
        return idx;
    }

    /** Called for each row that fill appended. */
    protected void filled(RowData row, int idx) {
    }

    public void lockAll() {
        locks.set(0, size());
    }

    public void lock(List<Integer> rows, int unused) {
        for (Integer r : rows) {
            locks.set(r);
        }
    }

    public boolean isLock(int row) {
        return locks.get(row);
    }

    /** True when no row is locked. */
    public boolean noLock() {
        return locks.isEmpty();
    }

    /** Limits the rows that are looked at to the given ones (null: all). */
    public void setFilter(List<Integer> rows) {
        this.filter = rows;
    }

    public List<Integer> getFilter() {
        return filter;
    }
}
