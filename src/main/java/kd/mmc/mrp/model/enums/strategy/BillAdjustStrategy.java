/*
 * Each strategy carries a number and a lower-case alias; parseInt maps a stored number back to its
 * strategy.
 */
package kd.mmc.mrp.model.enums.strategy;

/** The adjustment suggested for an existing supply bill. */
public enum BillAdjustStrategy {
    NONE(0, "none"), ADVANCE(1, "advance"), DELAY(2, "delay"), CANCEL(3, "cancel");

    private final int value;
    private final String alias;

    BillAdjustStrategy(int value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Searches values() in declared order; a number with no strategy, such as 7, gives NONE rather
     * than null or an exception.
     */
    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return NONE;
    }
}
