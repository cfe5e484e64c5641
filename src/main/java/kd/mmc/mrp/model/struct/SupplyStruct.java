/*
 * Holds a single list that callers fill through the getter; it starts empty and is never replaced.
 */
package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.PrioritySettingDatas;

/** The priority settings of a plan org. */
public class SupplyStruct {
    private final List<PrioritySettingDatas> requirePrioritys = new ArrayList<>();

    public List<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }
}
