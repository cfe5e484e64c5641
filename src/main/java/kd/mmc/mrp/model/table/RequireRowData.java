package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A requirement row with its netting state: the quantity still required and the supply rows that it occupies. */
public class RequireRowData extends RowData implements Cloneable {
    private BigDecimal newQrequireQty;
    private List<Integer> occupys = new ArrayList<>();
    private RowData bomRow;

    public RequireRowData(int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        super(rowIdx, colIdx, values);
    }

    /** The row at the given index with the values of another row. */
    public RequireRowData(int rowIdx, RowData src) {
        super(rowIdx, src.colIdx, src.values);
    }

    public BigDecimal getNewQrequireQty() {
        return newQrequireQty;
    }

    public void setNewQrequireQty(BigDecimal qty) {
        this.newQrequireQty = qty;
    }

    /** Balanced once netting has left nothing more to require (null: not netted yet). */
    public boolean isBalanced() {
        return newQrequireQty != null && newQrequireQty.signum() <= 0;
    }

    public List<Integer> getOccupys() {
        return occupys;
    }

    public RowData getBomRow() {
        return bomRow;
    }

    public void setBomRow(RowData bomRow) {
        this.bomRow = bomRow;
    }

    /** A copy of this requirement, in no table until it is filled into one. */
    @Override
    public RequireRowData clone() {
        RequireRowData copy = new RequireRowData(-1, colIdx, values.clone());
        copy.newQrequireQty = newQrequireQty;
        copy.occupys = new ArrayList<>(occupys);
        copy.bomRow = bomRow;
        return copy;
    }
}
