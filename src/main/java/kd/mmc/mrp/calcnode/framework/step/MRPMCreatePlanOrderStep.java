/*
 * Plan-order creation step that keeps its parent's behaviour: saving order mappings and resolving
 * safe-inventory requirements both go straight to the superclass, while the safe-inventory
 * statistics setter ignores what it is given.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.framework.IMRPEnvProvider;

import org.apache.log4j.Logger;

public class MRPMCreatePlanOrderStep extends MRPMCreatePlanOrder
{

    private static final Logger logger = Logger.getLogger(MRPMCreatePlanOrderStep.class);

    public MRPMCreatePlanOrderStep(IMRPEnvProvider ctx)
    {
        super(ctx);
    }

    /**
     * The map passed in is discarded, so safe-inventory statistics never reach this step through
     * this setter.
     */
    public void setSafeInvRequires(HashMap<String, SafeInvStatistics> safeInvs)
    {
        /*
         * 不需要输入安全库存需求的数据。
        */
    }

    @Override
    protected void saveOrderMapping(PlanOrderCreateResult result)
    {
        super.saveOrderMapping(result);
    }

    @Override
    protected void resolveSafeInvRequires(List<HashMap<String, Object>> orders)
    {
        super.resolveSafeInvRequires(orders);
    }

}
