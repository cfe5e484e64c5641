package kd.mmc.mrp.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The MRP cache of the runs on this node, by context id: values by key, values by key and sub key,
 * and the planned orders, details and reserve records that the balance leaves for the save.
 */
public class MRPCacheManager {
    private static final MRPCacheManager INST = new MRPCacheManager();

    /** The cache of one run. */
    private static class RunCache {
        final Map<String, String> datas = new ConcurrentHashMap<>();
        final Map<String, Map<String, String>> subDatas = new ConcurrentHashMap<>();
        final Map<String, List<HashMap<String, Object>>> planOrders = new ConcurrentHashMap<>();
        final Map<String, List<Map<String, Object>>> details = new ConcurrentHashMap<>();
        final Map<String, List<Map<String, Object>>> reserves = new ConcurrentHashMap<>();
    }

    private final Map<String, RunCache> runs = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    /** Drops everything that the run has cached. */
    public static void clearCache(IMRPEnvProvider ctx) {
        INST.runs.remove(ctx.getMRPContextId());
    }

    private RunCache run(IMRPEnvProvider ctx) {
        return runs.computeIfAbsent(ctx.getMRPContextId(), k -> new RunCache());
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        run(ctx).datas.put(key, value);
    }

    public String getData(IMRPEnvProvider ctx, String key) {
        return run(ctx).datas.get(key);
    }

    public void putSubData(IMRPEnvProvider ctx, String key, String subKey, String value) {
        run(ctx).subDatas.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(subKey, value);
    }

    public String getSubData(IMRPEnvProvider ctx, String key, String subKey) {
        Map<String, String> sub = run(ctx).subDatas.get(key);
        return sub == null ? null : sub.get(subKey);
    }

    /** The keys that have sub keys and start with the prefix. */
    public List<String> getSubDataKeys(IMRPEnvProvider ctx, String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : run(ctx).subDatas.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The values under a key by sub key (null when there are none). */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String key) {
        Map<String, String> sub = run(ctx).subDatas.get(key);
        return sub == null ? null : new HashMap<>(sub);
    }

    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<HashMap<String, Object>> orders) {
        run(ctx).planOrders.computeIfAbsent(materialId, k -> new ArrayList<>()).addAll(orders);
    }

    public List<HashMap<String, Object>> getPlanOrders(IMRPEnvProvider ctx, String materialId) {
        return run(ctx).planOrders.getOrDefault(materialId, new ArrayList<>());
    }

    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        run(ctx).details.computeIfAbsent(materialId, k -> new ArrayList<>()).addAll(details);
    }

    public List<Map<String, Object>> getMaterialDetails(IMRPEnvProvider ctx, String materialId) {
        return run(ctx).details.getOrDefault(materialId, new ArrayList<>());
    }

    public void setReserveCache(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> reserves) {
        run(ctx).reserves.computeIfAbsent(materialId, k -> new ArrayList<>()).addAll(reserves);
    }

    public List<Map<String, Object>> getReserveCache(IMRPEnvProvider ctx, String materialId) {
        return run(ctx).reserves.getOrDefault(materialId, new ArrayList<>());
    }
}
