/*
 * Sets up one MRP run for tests. The constructor resets the in-memory ORM store, defines the
 * entities a run reads and writes, and inserts a run-log row whose plan date is the start of the
 * next UTC day. It then builds the run's context from that row and registers it. row and req
 * insert data rows; event builds an event bound to this run's id and message manager; alone and
 * balance hand such an event to MRPCalcWorker.resolveAlone. close removes the registered context
 * when a test is done.
 */
package kd.mmc.mrp.calcnode.framework;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** Test helper: a run log and its data in the stand-in store, its context registered as the platform does. */
public class MRPRun {
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Integer division floors the current time to whole days since the epoch, and +1 moves to the
     * next one: at 1.5 × DAY ms this gives 2 × DAY, the next UTC midnight.
     */
    public final long planDate = (System.currentTimeMillis() / DAY + 1) * DAY;
    /**
     * The same random id is stored as the log's mrpid, given as the first argument of every event
     * built here, and used by close to remove the context.
     */
    public final String id = UUID.randomUUID().toString();
    public final IMRPEnvProvider ctx;

    public MRPRun(String cfg) {
        ORM.reset();
        EntityMetadataCache.define("mrp_caculate_log", "t_mrp_log", "mrpid", "number", "planorg", "plandate", "outlook", "cfg");
        EntityMetadataCache.define("mrp_planorder", "t_mrp_po", "billno", "qty", "supplydate", "material", "plantags");
        for (String e : new String[] {"req", "sup", "sample_bom", "bd_material", "mrp_materialplan", "mrp_mergerule",
                "mrp_requirepriority", "mrp_supplyrelation"}) {
            EntityMetadataCache.define(e, "t_" + e);
        }
        // cfg is stored exactly as passed; a null cfg is set as null.
        DynamicObject log = row("mrp_caculate_log", "mrpid", id, "number", "RUN-1", "planorg", 1L,
                "plandate", planDate, "outlook", 100, "cfg", cfg);
        // initEnv receives the log row just inserted, so the entities and the row must exist
        // before this call.
        ctx = MRPIntegrateFactory.initEnv(log);
        MRPCalcManager.register(ctx);
    }

    /**
     * kv alternates property name and value, e.g. row("x", "a", 1, "b", 2). An odd length fails on
     * kv[i + 1], and a non-String name fails the cast. The row is inserted before it is returned.
     */
    public static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.create().insert(Collections.singletonList(o));
        return o;
    }

    /** A requirement or supply row of a material: quantity and date (days after the plan date). */
    public DynamicObject req(String entity, long material, String qty, int day, Object... more) {
        // A null qty stays null; otherwise it is parsed, e.g. "2.5". For material 7 and day 3,
        // BILLID is 73, BILLENTRYID is 703, and DATE is planDate + 3 × DAY.
        DynamicObject o = row(entity, "MATERIAL", material, "QTY", qty == null ? null : new BigDecimal(qty),
                "DATE", new Date(planDate + day * DAY), "SUPPLYORGUNIT", 1L, "PRODUCTIONORGUNIT", 1L, "BILLID", material * 10 + day,
                "BILLENTRYID", material * 100 + day, "TRACKNUMBER", "");
        // The extra name/value pairs are set after the defaults and the insert, so they override
        // same-named fields on the returned object.
        for (int i = 0; i < more.length; i += 2) {
            o.set((String) more[i], more[i + 1]);
        }
        return o;
    }

    public MRPEvent event(Class<? extends MRPEvent> type, Object... kv) throws Exception {
        // The event type needs a public (String, String) constructor taking the run id and the
        // message manager's id; otherwise reflection throws NoSuchMethodException.
        MRPEvent e = type.getConstructor(String.class, String.class).newInstance(id, ctx.getMQManager().getId());
        for (int i = 0; i < kv.length; i += 2) {
            e.setParam((String) kv[i], kv[i + 1]);
        }
        return e;
    }

    /** Runs the event on one machine, as the master does. */
    public MRPEvent alone(Class<? extends MRPEvent> type, Object... kv) throws Exception {
        MRPEvent e = event(type, kv);
        // The same event object is returned, so the caller can read its parameters after
        // resolveAlone.
        MRPCalcWorker.resolveAlone(e);
        return e;
    }

    public MRPEvent balance(Class<? extends MRPEvent> type, long material) throws Exception {
        // The material id is passed as text, and the low-level code is fixed at "0".
        return alone(type, MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(material), MultiThreadCacheKey.KEY_LLC, "0");
    }

    public MRPEventManager manager() {
        // Throws ClassCastException if the context's message manager is not an MRPEventManager.
        return (MRPEventManager) ctx.getMQManager();
    }

    public void close() {
        // Removes the context registered by the constructor, keyed by this run's id.
        MRPCalcManager.removeContext(id);
    }
}
