package kd.mmc.mrp.framework;

public class MRPWorkCalendarManager {
}
