package kd.mmc.mrp.model.wrapper;

public class SimplePlanOrder {
}
