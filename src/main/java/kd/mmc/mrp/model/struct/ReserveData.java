package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/** A reserve of a supply for a requirement: all reserved, and the weak part before and after the balance. */
public class ReserveData {
    private final BigDecimal allQty;
    private final BigDecimal origWeakReserveQty;
    private BigDecimal weakReserveQty;

    public ReserveData(BigDecimal allQty, BigDecimal weakReserveQty) {
        this.allQty = allQty;
        this.origWeakReserveQty = weakReserveQty;
        this.weakReserveQty = weakReserveQty;
    }

    public BigDecimal getAllQty() {
        return allQty;
    }

    public BigDecimal getOrigWeakReserveQty() {
        return origWeakReserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }

    public void setWeakReserveQty(BigDecimal weakReserveQty) {
        this.weakReserveQty = weakReserveQty;
    }
}
