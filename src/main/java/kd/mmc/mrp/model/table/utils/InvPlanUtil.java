package kd.mmc.mrp.model.table.utils;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/** The inventory level (reorder point / maximum) values of inventory plan requirements. */
public class InvPlanUtil {
    private InvPlanUtil() {
    }

    /** The values that select a material's plan info besides material and org: the requirement's flex props. */
    public static Map<String, Object> getExtendValMap(IMRPEnvProvider ctx, RequireRowData require, int type) {
        Map<String, Object> res = new HashMap<>();
        if (require.getValue(RequireField.MATERIALFLEXPROPS.getName()) != null) {
            res.put(RequireField.MATERIALFLEXPROPS.getName(), require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        }
        return res;
    }

    /** Marks the requirement of an inventory plan with the level's bill number "org-material". */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Object org, Object material) {
        require.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(), org + "-" + material);
    }

}
