package kd.mmc.mrp.calcnode.framework.step;

public class MRPCalQty4SupplyOrgStep {
}
