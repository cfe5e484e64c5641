package kd.mmc.mrp.model.date;

public class OrgBasedCalendarModel {
}
