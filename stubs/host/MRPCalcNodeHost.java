/*
 * Stand-in for the host platform's part in a run: it is not the platform. It loads a JSON data file
 * into the in-memory store, creates and registers the run's context as the platform does, delivers
 * the MRP events to the node (through its message consumer, or with --alone through
 * MRPCalcWorker.resolveAlone) and prints what the run computed and stored.
 *
 * Usage: MRPCalcNodeHost <data.json> [--alone] [--new] [--wip] [--clear]
 *   --new    the new balance calculation instead of the old one
 *   --wip    before the balance, an event carrying CPSWIPSupply2RequireResolver as custom class
 *   --clear  after saving, the plan-order clear and the collaborative plan-bill clear events
 */
package host;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.event.cps.ShotageCalcEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPCalcNodeHost {
    private static final long WAIT_MS = 60_000L;
    private final List<String> flags;
    private final MRPCalcNodeConsumer consumer = new MRPCalcNodeConsumer();
    private IMRPEnvProvider ctx;
    private int sent;

    private MRPCalcNodeHost(List<String> flags) {
        this.flags = flags;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: MRPCalcNodeHost <data.json> [--alone] [--new] [--wip] [--clear]");
            System.exit(2);
        }
        org.apache.log4j.BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ERROR);
        boolean ok;
        try {
            ok = new MRPCalcNodeHost(Arrays.asList(args)).run(new File(args[0]));
        } catch (Exception e) {
            System.out.println("FAILED: " + e);
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    private boolean run(File file) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        DynamicObject runLog = load(data);
        // events through the queue are the distributed mode; --alone is the single-machine run
        JSONObject cfg = runLog.get("cfg") == null ? new JSONObject() : JSON.parseObject(runLog.getString("cfg"));
        cfg.put("USE_DISTRIBUTION_MODE", !flags.contains("--alone"));
        runLog.set("cfg", cfg.toJSONString());
        ctx = MRPIntegrateFactory.initEnv(runLog);
        MRPCalcManager.register(ctx);
        JSONObject models = data.getJSONObject("models");
        boolean ok = send(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, models.getString("require"))
                && send(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, models.getString("supply"))
                && send(MRPDataFetchEvent4BOM.class, MultiThreadCacheKey.KEY_MODEL_ID, models.getString("bom"));
        JSONArray materials = data.getJSONArray("materials");
        for (int i = 0; ok && i < materials.size(); i++) {
            JSONObject m = materials.getJSONObject(i);
            String id = m.getString("id");
            if (flags.contains("--wip")) {
                ok = send(MRPEvent.class, MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME,
                        CPSWIPSupply2RequireResolver.class.getName(), MultiThreadCacheKey.KEY_MATERIAL_ID, id);
            }
            ok = ok && send(flags.contains("--new") ? MRPDataBalanceNewEvent.class : MRPDataBalanceEvent.class,
                    MultiThreadCacheKey.KEY_MATERIAL_ID, id, MultiThreadCacheKey.KEY_LLC, m.getString("llc"));
            if (ok) {
                printComputed(id);
            }
        }
        ok = ok && send(ShotageCalcEvent.class);
        for (int i = 0; ok && i < materials.size(); i++) {
            String id = materials.getJSONObject(i).getString("id");
            // the planned orders go under the save resolver's own model id for them
            ok = send(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "", MultiThreadCacheKey.KEY_MATERIAL_ID, id)
                    && send(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "detail", MultiThreadCacheKey.KEY_MATERIAL_ID, id,
                            MultiThreadCacheKey.KEY_PO_HEAD_ID, runLog.getString("id"))
                    && send(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "reserve", MultiThreadCacheKey.KEY_MATERIAL_ID, id);
        }
        printStored();
        if (ok && flags.contains("--clear")) {
            List<Object> ids = new ArrayList<>();
            ORM.rows(outputType()).forEach(o -> ids.add(o.getPkValue()));
            ok = send(MRPPlanOrderClearEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "po-clear",
                    MultiThreadCacheKey.KEY_MATERIAL_ROWS, JSON.toJSONString(ids))
                    && send(MRPCollaboratePlanBillClearEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "colPlanBill-clear",
                            MultiThreadCacheKey.KEY_MATERIAL_ROWS, JSON.toJSONString(ids));
            System.out.println("planned orders left after clear: " + ORM.rows(outputType()).size());
        }
        printReports();
        MRPCalcManager.removeContext(ctx.getMRPContextId());
        return ok;
    }

    /** Puts the data file into the store: entities first, then the rows; returns the run log. */
    private static DynamicObject load(JSONObject data) {
        JSONObject entities = data.getJSONObject("entities");
        for (String name : entities.keySet()) {
            EntityMetadataCache.define(name, "t_" + name.replace('.', '_'),
                    entities.getJSONArray(name).toJavaList(String.class).toArray(new String[0]));
        }
        JSONObject rows = data.getJSONObject("rows");
        for (String name : rows.keySet()) {
            JSONArray list = rows.getJSONArray(name);
            if (!entities.containsKey(name)) {
                EntityMetadataCache.define(name, "t_" + name);
            }
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                DynamicObject o = ORM.create().newDynamicObject(name);
                list.getJSONObject(i).forEach((k, v) -> o.set(k, value(v)));
                objs.add(o);
            }
            ORM.create().insert(objs);
        }
        List<DynamicObject> logs = ORM.rows("mrp_caculate_log");
        return logs.isEmpty() ? null : logs.get(0);
    }

    /** JSON values as the store keeps them: "yyyy-MM-dd" as a date, whole numbers as Long, objects as JSON text. */
    private static Object value(Object v) {
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v instanceof JSONObject ? ((JSONObject) v).toJSONString() : v;
    }

    /** Delivers one event and waits for its completion report; false when the node reported a failure. */
    private boolean send(Class<? extends MRPEvent> type, Object... params) throws Exception {
        MRPEvent e = type.getConstructor(String.class, String.class)
                .newInstance(ctx.getMRPContextId(), ctx.getMQManager().getId());
        for (int i = 0; i < params.length; i += 2) {
            e.setParam((String) params[i], params[i + 1]);
        }
        sent++;
        if (flags.contains("--alone")) {
            MRPCalcWorker.resolveAlone(e);
        } else {
            consumer.onMessage(e, "msg-" + sent, false, id -> System.out.println("acked " + id));
            long end = System.currentTimeMillis() + WAIT_MS;
            while (manager().getCompleted().size() < sent && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            if (manager().getCompleted().size() < sent) {
                System.out.println("FAILED: no completion report for " + type.getSimpleName());
                return false;
            }
        }
        if (manager().isFailed()) {
            System.out.println("FAILED: " + type.getSimpleName() + ": " + manager().getErrMsg());
            return false;
        }
        return true;
    }

    private MRPEventManager manager() {
        return (MRPEventManager) ctx.getMQManager();
    }

    private String outputType() {
        return ctx.getService(RequireDataModel.class).getOutputType();
    }

    private void printComputed(String material) {
        System.out.println("material " + material + ":");
        for (Map<String, Object> d : MRPCacheManager.getInst().getMaterialDetails(ctx, material)) {
            System.out.println("  net requirement: demand " + plain(d.get("demandqty")) + ", supplied " + plain(d.get("supplyqty"))
                    + ", bill " + d.get("billno"));
        }
        for (Map<String, Object> po : MRPCacheManager.getInst().getPlanOrders(ctx, material)) {
            System.out.println("  planned order: qty " + plain(po.get("qty")) + ", date " + date(po.get("supplydate"))
                    + ", org " + po.get("proorpurorg"));
        }
    }

    private void printStored() {
        System.out.println("stored planned orders (" + outputType() + "):");
        for (DynamicObject o : ORM.rows(outputType())) {
            System.out.println("  " + o.get("billno") + " material " + o.get("material") + " qty " + plain(o.get("qty"))
                    + " date " + date(o.get("supplydate")));
        }
        for (String e : Arrays.asList("mrp_calcdetail.entryentity", "msplan_reserve_record")) {
            System.out.println("stored " + e + ": " + ORM.rows(e).size() + " rows");
            ORM.rows(e).forEach(o -> System.out.println("  " + o.getValues()));
        }
    }

    private void printReports() {
        System.out.println("completion reports:");
        for (MRPEvent e : manager().getCompleted()) {
            System.out.println("  " + e.getClass().getSimpleName() + " ok=" + e.getParam(MultiThreadCacheKey.KEY_SERVICE_OK)
                    + " saved=" + e.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        }
    }

    private static String plain(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private static String date(Object v) {
        Object d = v instanceof Number ? new Date(((Number) v).longValue()) : v;
        return d instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) d) : String.valueOf(v);
    }
}
