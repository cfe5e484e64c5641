/*
 * Orders supply row indexes by descending priority level, treating a missing level as -1, and then
 * by ascending date.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;

/**
 * description: 供应排序比较器
 * 
 *
 */
public class SupplySortComparator implements Comparator<Integer> {
    private IMRPEnvProvider ctx;

    public SupplySortComparator(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public int compare(Integer o1, Integer o2) {
        Integer p1 = (Integer)this.ctx.supplyDatas().getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), o1);
        Integer p2 = (Integer)this.ctx.supplyDatas().getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), o2);
        if (p1 == null)
            p1 = -1;
        if (p2 == null)
            p2 = -1;
        int priority = p1.compareTo(p2);
        // The sign is inverted so that higher levels come first: levels 2 and 1 give compareTo 1,
        // which is returned as -1 and places o1 ahead.
        if (priority != 0)
            return -priority;
        // Dates are compared only when the priorities tie.
        Long date1 = (Long)this.ctx.supplyDatas().getValue(DefaultField.SupplyField.DATE.getName(), o1);
        Long date2 = (Long)this.ctx.supplyDatas().getValue(DefaultField.SupplyField.DATE.getName(), o2);
        return date1.compareTo(date2);
    }
}
