/*
 * Reads each row's priority level and date through MRPUtil.convert, so a missing or unconvertible
 * level counts as 0 and a missing date as 0L, which sorts before any positive date value.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/** Orders requirements by priority level, higher first (as SupplySortComparator does), then by requirement date, earliest first. */
public class RequirePriorityComparator implements Comparator<RequireRowData> {
    @Override
    public int compare(RequireRowData a, RequireRowData b) {
        int p = Integer.compare(MRPUtil.convert(a.getValue(RequireField.__PRIORITY_LEVEL__.getName()), 0),
                MRPUtil.convert(b.getValue(RequireField.__PRIORITY_LEVEL__.getName()), 0));
        if (p != 0) {
            // Negating flips the ascending compare: levels 3 and 1 give 1, so -1 puts level 3
            // first.
            return -p;
        }
        return Long.compare(MRPUtil.convert(a.getValue(RequireField.DATE.getName()), 0L),
                MRPUtil.convert(b.getValue(RequireField.DATE.getName()), 0L));
    }
}
