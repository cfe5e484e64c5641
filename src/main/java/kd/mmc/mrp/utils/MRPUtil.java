package kd.mmc.mrp.utils;

public class MRPUtil {
}
