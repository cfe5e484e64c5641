package kd.mmc.mrp.framework.mq.event.cps;

public class ShotageCalcEvent {
}
