package kd.mmc.mrp.calcnode.framework.step.result;

public class MRPDataBalanceNewResult {
}
