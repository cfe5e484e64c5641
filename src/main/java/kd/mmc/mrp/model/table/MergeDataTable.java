package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.List;

/** A merge rule: the requirement columns whose equal values are merged into one row, and the batch that merged rows are split into. */
public class MergeDataTable {
    private final List<String> groupFields;
    private final BigDecimal splitBatch;

    public MergeDataTable(List<String> groupFields, BigDecimal splitBatch) {
        this.groupFields = groupFields;
        this.splitBatch = splitBatch;
    }

    public List<String> getGroupFields() {
        return groupFields;
    }

    public BigDecimal getSplitBatch() {
        return splitBatch;
    }
}
