package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/** The work calendars of the run by supply org and requirement org, and the plan date's period. */
public class MRPWorkCalendarManager {
    private final Map<String, OrgBasedCalendarModel> calendars = new HashMap<>();
    private final Date planDate;

    public MRPWorkCalendarManager(Date planDate) {
        this.planDate = planDate;
    }

    public OrgBasedCalendarModel get(String supplyOrg, String requireOrg) {
        return calendars.computeIfAbsent(supplyOrg + "#" + requireOrg, k -> new OrgBasedCalendarModel());
    }

    /** The calendar of the org pair for a date calculation kind (all kinds share the calendar). */
    public OrgBasedCalendarModel get(String supplyOrg, String requireOrg, String kind) {
        return get(supplyOrg, requireOrg);
    }

    /** The work day sequence of the plan date in the orgs' calendar. */
    public int getPlanDatePeriod(String supplyOrg, String requireOrg) {
        return get(supplyOrg, requireOrg).getWorkDaySeq(planDate);
    }
}
