package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {
}
