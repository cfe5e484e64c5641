package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;

/** The runs on this node: their contexts by context id and their event managers by id. */
public class MRPCalcManager {
    private static final Map<String, IMRPEnvProvider> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, IMRPEventManager> MANAGERS = new ConcurrentHashMap<>();

    private MRPCalcManager() {
    }

    /** Registers a run's context and its event manager. */
    public static void register(IMRPEnvProvider ctx) {
        CONTEXTS.put(ctx.getMRPContextId(), ctx);
        MANAGERS.put(ctx.getMQManager().getId(), ctx.getMQManager());
    }

    public static IMRPEnvProvider getContext(String mrpContextId) {
        return CONTEXTS.get(mrpContextId);
    }

    public static void removeContext(String mrpContextId) {
        IMRPEnvProvider ctx = CONTEXTS.remove(mrpContextId);
        if (ctx != null) {
            MANAGERS.remove(ctx.getMQManager().getId());
        }
    }

    public static IMRPEventManager getEventManager(String eventManagerId) {
        return MANAGERS.get(eventManagerId);
    }
}
