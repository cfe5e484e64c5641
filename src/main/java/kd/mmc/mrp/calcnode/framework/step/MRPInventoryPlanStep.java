/*
 * Goes through the balance mappings not yet visited and, for each requirement flagged as
 * inventory-level, has InvPlanUtil update that requirement's inventory fields from its production
 * org and material.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;

/** The inventory plan: requirements of the inventory level get its bill number on their mappings' requirements. */
public class MRPInventoryPlanStep extends AbstractMRPSubStep {
    public MRPInventoryPlanStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        for (RSMapping mapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
            // A missing or unconvertible flag counts as false, so such a requirement is skipped.
            if (MRPUtil.convert(mapping.getRequire().getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), false)) {
                InvPlanUtil.updateInvRequireFields(ctx, mapping.getRequire(),
                        mapping.getRequire().getValue(RequireField.PRODUCTIONORGUNIT.getName()),
                        mapping.getRequire().getValue(RequireField.MATERIAL.getName()));
                // Counts the updated requirements for the timing line that execute logs; the step
                // gives no result object.
                dataAmount++;
            }
        }
        return null;
    }
}
