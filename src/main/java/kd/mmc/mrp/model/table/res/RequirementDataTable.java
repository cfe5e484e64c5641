/*
 * Holds the requirement rows of one set of materials and hands out one RequireRowData per row
 * index, so netting state written on a row (new required quantity, occupied supplies) is still
 * there on the next fetch. Column lookups from the base table are cached per name; filling a row
 * or clear drops every cached column, and clearIndex drops one.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/** The requirement rows of the materials being calculated; a row keeps its netting state between fetches. */
public class RequirementDataTable extends DataTable {
    private final IMRPEnvProvider ctx;
    private final Set<Object> materials;
    /**
     * Built lazily by fetchRow or set by filled; emptied only by clear.
     */
    private final Map<Integer, RequireRowData> rows = new HashMap<>();
    private final Map<String, ColumnDatas> indexes = new HashMap<>();
    private int llc;

    public RequirementDataTable(IMRPEnvProvider ctx, Set<Object> materials) {
        super(RequireField.values(), CommonField.values());
        this.ctx = ctx;
        this.materials = materials;
    }

    public Set<Object> getMaterials() {
        return materials;
    }

    /** The low level code of the materials in the table. */
    public void setLLC(int llc) {
        this.llc = llc;
    }

    public int getLLC() {
        return llc;
    }

    @Override
    public RequireRowData fetchRow(int row) {
        // The first fetch of an index wraps that row's source data; later fetches return the same
        // object.
        return rows.computeIfAbsent(row, r -> new RequireRowData(r, colIdx, srcDatas.getDatas().get(r)));
    }

    public RequireRowData fetchRow(Integer row) {
        // intValue picks the caching int overload; a null index throws NullPointerException on
        // unboxing.
        return fetchRow(row.intValue());
    }

    public List<RequireRowData> fetchRow(List<Integer> idxs) {
        List<RequireRowData> res = new ArrayList<>(idxs.size());
        // Order is kept, and a repeated index yields the same object twice.
        for (Integer r : idxs) {
            res.add(fetchRow(r.intValue()));
        }
        return res;
    }

    @Override
    protected void filled(RowData row, int idx) {
        // A RequireRowData already carrying this index is kept as is; anything else is wrapped
        // anew over the stored data.
        rows.put(idx, row instanceof RequireRowData && row.getRowIdx() == idx ? (RequireRowData) row
                : new RequireRowData(idx, colIdx, srcDatas.getDatas().get(idx)));
        // A new row changes every column, so all cached columns are dropped.
        indexes.clear();
    }

    @Override
    public ColumnDatas getCol(String name) {
        return indexes.computeIfAbsent(name, super::getCol);
    }

    /** Drops the index of a column whose values changed. */
    public void clearIndex(String name) {
        indexes.remove(name);
    }

    @Override
    public void clear() {
        super.clear();
        rows.clear();
        indexes.clear();
    }
}
