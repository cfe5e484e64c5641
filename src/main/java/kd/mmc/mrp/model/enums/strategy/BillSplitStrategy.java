package kd.mmc.mrp.model.enums.strategy;

/** Whether a supply bill may be used in part or only whole. */
public enum BillSplitStrategy {
    PART, WHOLE
}
