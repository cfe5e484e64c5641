package kd.mmc.mrp.model.date;

import java.util.Calendar;
import java.util.Date;

import kd.mmc.mrp.utils.MRPUtil;

/**
 * The work calendar of an org pair. Every day counts as a work day: the sequence of a date is its
 * day number, and moving by n work days moves by n days, back (true) or forward (false).
 */
public class OrgBasedCalendarModel {
    private static final long DAY = 24L * 60 * 60 * 1000;

    public Calendar getDate(Date date, boolean back) {
        return getDate(date, back, 0);
    }

    public Calendar getDate(Date date, boolean back, Integer days) {
        return getDate(date, back, days == null ? 0 : days.intValue());
    }

    public Calendar getDate(Date date, boolean back, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(MRPUtil.normalize(date));
        cal.add(Calendar.DAY_OF_MONTH, back ? -days : days);
        return cal;
    }

    public int getWorkDaySeq(Date date) {
        Calendar cal = getDate(date, false);
        return (int) ((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / DAY);
    }
}
