package kd.mmc.mrp.model.enums.strategy;

/** Whether dependent requirements inherit their parent's priority or have it calculated again. */
public enum PriorityLevelCalcMode {
    INHERIT, RECALC
}
