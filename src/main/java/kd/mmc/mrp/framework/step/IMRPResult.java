package kd.mmc.mrp.framework.step;

/** What a calculation step hands back to its caller. */
public interface IMRPResult {
}
