package kd.mmc.mrp.framework;

public interface IMRPEnvProvider {
}
