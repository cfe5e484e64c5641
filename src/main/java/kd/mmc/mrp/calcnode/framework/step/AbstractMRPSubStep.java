package kd.mmc.mrp.calcnode.framework.step;

public abstract class AbstractMRPSubStep {
}
