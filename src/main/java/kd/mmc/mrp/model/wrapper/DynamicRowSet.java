package kd.mmc.mrp.model.wrapper;

public class DynamicRowSet {
}
