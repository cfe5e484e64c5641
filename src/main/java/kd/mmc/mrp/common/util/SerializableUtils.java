package kd.mmc.mrp.common.util;

public class SerializableUtils {
}
