package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/** One supply org of a requirement org and the share of the requirement that it supplies. */
public class OrgSupplyStruct {
    private final BigDecimal ratio;

    public OrgSupplyStruct(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BigDecimal getRatio() {
        return ratio;
    }
}
