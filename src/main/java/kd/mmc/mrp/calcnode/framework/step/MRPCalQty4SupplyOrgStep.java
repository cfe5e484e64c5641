package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/** The supply org quantities step of the new balance: the same split of requirements by supply org. */
public class MRPCalQty4SupplyOrgStep extends MRPCalQty4SupplyOrg {
    public MRPCalQty4SupplyOrgStep(IMRPEnvProvider ctx) {
        super(ctx);
    }
}
