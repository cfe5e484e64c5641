package kd.mmc.mrp.framework.runner;

public class AbstractMRPRunner {
}
