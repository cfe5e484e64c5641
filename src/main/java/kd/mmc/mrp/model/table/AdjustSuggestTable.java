package kd.mmc.mrp.model.table;

import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;

/** The adjustment suggested for a supply that a requirement takes: the strategy and the date to move it to. */
public class AdjustSuggestTable {
    private final BillAdjustStrategy strategy;
    private final Long adjustDate;

    public AdjustSuggestTable(BillAdjustStrategy strategy, Long adjustDate) {
        this.strategy = strategy;
        this.adjustDate = adjustDate;
    }

    public BillAdjustStrategy getStrategy() {
        return strategy;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }
}
