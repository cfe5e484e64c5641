package kd.mmc.mrp.integrate;

public class MRPIntegrateFactory {
}
