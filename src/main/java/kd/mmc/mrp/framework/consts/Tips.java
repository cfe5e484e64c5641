/*
 * Returns the localised descriptions of the calculation steps. Each getter asks ResManager for the
 * text under its own Tips_n key in one resource project, passing the English text as the default.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/** Descriptions of the calculation steps. */
public final class Tips {

    /**
     * Every key is looked up in this project, so renaming it changes the lookup for all of them.
     */
    private static final String PROJECT = "mmc-mrp-calcnode";

    private Tips() {
    }

    public static String getYieldCal() {
        return ResManager.loadKDString("Yield calculation", "Tips_0", PROJECT);
    }

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("Quantities by supply organisation", "Tips_1", PROJECT);
    }

    public static String getApplyMergeRule() {
        return ResManager.loadKDString("Apply the requirement merge rule", "Tips_2", PROJECT);
    }

    public static String getInitRequirePriorityLevel() {
        return ResManager.loadKDString("Requirement priority levels", "Tips_3", PROJECT);
    }

    public static String getCreateDependentReq() {
        return ResManager.loadKDString("Create dependent requirements", "Tips_4", PROJECT);
    }

    public static String getCreatePlanorder() {
        return ResManager.loadKDString("Create planned orders", "Tips_5", PROJECT);
    }
}
