package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.enums.DefaultField;

/** A requirement row with its netting state: the quantity still required and the supply rows that it occupies. */
public class RequireRowData extends RowData implements Cloneable {
    private BigDecimal newQrequireQty;
    private List<Integer> occupys = new ArrayList<>();
    private RowData bomRow;

    public RequireRowData(DataTable table, int rowIdx) {
        super(table, rowIdx);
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

    /** A copy of this requirement: a new row of the same table with the same values. */
    @Override
    public RequireRowData clone() {
        table.getSrcDatas().getDatas().add(table.getSrcDatas().getDatas().get(rowIdx).clone());
        RequireRowData copy = new RequireRowData(table, table.size() - 1);
        copy.newQrequireQty = newQrequireQty;
        copy.occupys = new ArrayList<>(occupys);
        copy.bomRow = bomRow;
        return copy;
    }
}
