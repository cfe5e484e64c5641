package kd.mmc.mrp.model;

import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** One priority setting of a plan org: requirements whose field holds the value get the priority. */
public class PrioritySettingDatas {
    private final String field;
    private final String value;
    private final int priority;

    public PrioritySettingDatas(String field, String value, int priority) {
        this.field = field;
        this.value = value;
        this.priority = priority;
    }

    /** The priority that the setting gives to the requirement row (0 when the row does not match). */
    public int apply(RequirementDataTable table, int rowIdx) {
        return value.equals(String.valueOf(table.getValue(field, rowIdx))) ? priority : 0;
    }
}
