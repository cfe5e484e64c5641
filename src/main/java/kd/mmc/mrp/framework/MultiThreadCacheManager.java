package kd.mmc.mrp.framework;

import java.util.HashMap;
import java.util.Map;

/** Values that the steps of one resolver thread hand to each other. */
public class MultiThreadCacheManager {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private MultiThreadCacheManager() {
    }

    public static void setCacheData(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static Object getCacheData(String key) {
        return CACHE.get().get(key);
    }
}
