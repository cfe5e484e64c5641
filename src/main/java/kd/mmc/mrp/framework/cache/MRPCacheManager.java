package kd.mmc.mrp.framework.cache;

public class MRPCacheManager {
}
