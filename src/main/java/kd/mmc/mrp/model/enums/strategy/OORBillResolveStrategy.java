package kd.mmc.mrp.model.enums.strategy;

/** What is done with bills out of the plan's range. */
public enum OORBillResolveStrategy {
    IGNORE, RECORDEXCEPTIONTAG
}
