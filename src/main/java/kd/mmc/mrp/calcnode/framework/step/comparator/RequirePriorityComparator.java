package kd.mmc.mrp.calcnode.framework.step.comparator;

public class RequirePriorityComparator {
}
