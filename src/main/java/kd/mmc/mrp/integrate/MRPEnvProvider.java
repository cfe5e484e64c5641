/*
 * Builds an MRP run's context from its run log record. The constructor parses the cfg JSON,
 * creates a local event manager and empty tables, and registers the requirement, plan and
 * inventory models as services looked up by class. The data fetcher reads whole store entities
 * through ORM and groups their rows by material. restoreBOM and restoreTableDatas read cached rows
 * back into the tables, naming each value from the meta key of the event and model found in the
 * row's data key. Priority relations are loaded once, on first use, and fill the plan model's
 * supply relations. The local params, rich quantity map and special cycle cache all share one map.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * The context of an MRP run, made from its run log (mrp_caculate_log: mrpid, number, planorg,
 * plandate, outlook, outputtype, cfg as JSON of EnvCfgItem names). Data is read from the store
 * entities that the models name; the fetched rows go through the MRP cache, from which a material's
 * tables are restored for its balance.
 */
public class MRPEnvProvider implements IMRPEnvProvider {
    private final DynamicObject runLog;
    private final String ctxId;
    private final JSONObject cfg;
    private final IMRPEventManager mqManager;
    private final RequirementDataTable requires;
    private final SupplymentDataTable supplys = new SupplymentDataTable();
    private final BOMDataTable boms = new BOMDataTable();
    private final DataBalanceTable details = new DataBalanceTable();
    /**
     * getService casts from here, so asking for a class that was never put in gives null.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    /**
     * This one map is also returned by getRichQtyMap and getSpecialCycleCache, so keys written
     * through any of them are visible through all three.
     */
    private final Map<String, Object> localParams = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> reserveCacheData = new HashMap<>();
    private final Map<Long, List<DataBalanceTable.RSMapping>> rsMappings = new HashMap<>();
    private final Map<String, Set<String>> removePlanOrders = new HashMap<>();
    private final Map<String, BillSplitStrategy> strategys = new HashMap<>();
    /**
     * Built on the first call of getPriorityRelations and kept for the rest of the run.
     */
    private HashMap<String, SupplyStruct> priorityRelations;
    /**
     * Volatile, so a shutdown set on one thread is seen by testEnvStatus on another.
     */
    private volatile boolean shutdown;

    public MRPEnvProvider(DynamicObject runLog) {
        this.runLog = runLog;
        this.ctxId = runLog.getString("mrpid");
        Object c = runLog.get("cfg");
        // Without cfg the object is empty, so each cfg lookup falls back to its default or null.
        this.cfg = c == null ? new JSONObject() : JSON.parseObject(c.toString());
        this.mqManager = new MRPEventManager();
        this.requires = new RequirementDataTable(this, new HashSet<>());
        String output = runLog.getString("outputtype");
        // A log without an output type gets "mrp_planorder". The tracking number is the only field
        // handed in.
        services.put(RequireDataModel.class, new RequireDataModel(output == null ? "mrp_planorder" : output,
                false, true, new LinkedHashSet<>(Arrays.asList(RequireField.TRACKNUMBER.getName()))));
        PlanModel planModel = new PlanModel(false, false, false, "", new HashSet<>());
        // the WIP supply field to requirement field mapping of the run ("wipsupply2require")
        JSONObject wip = cfg.getJSONObject("wipsupply2require");
        if (wip != null) {
            // Values are stored as strings, so a number in the JSON becomes its decimal text.
            wip.forEach((k, v) -> planModel.getWipSupply2Require().put(k, String.valueOf(v)));
        }
        services.put(PlanModel.class, planModel);
        JSONObject split = cfg.getJSONObject("billsplitstrategys");
        if (split != null) {
            // BillSplitStrategy.valueOf throws IllegalArgumentException for a name it does not
            // know, so a bad strategy in cfg makes construction fail.
            split.forEach((k, v) -> strategys.put(k, BillSplitStrategy.valueOf(String.valueOf(v))));
        }
        services.put(InventoryModel.class, new InventoryModel(new InvLevel(), new HashMap<>()));
    }

    @Override
    public String getMRPContextId() {
        return ctxId;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        // Only an absent key gives the default. A key that is present, even with a null value,
        // goes through item.parse.
        return cfg.containsKey(item.name()) ? item.parse(cfg.get(item.name())) : item.getDefaultValue();
    }

    @Override
    public IMRPEventManager getMQManager() {
        IMRPEnvProvider registered = MRPCalcManager.getContext(ctxId);
        // When a different provider object is registered under the same context id, its manager is
        // returned, so every report of the run reaches one manager. Otherwise this object's own
        // manager is used.
        return registered != null && registered != this ? registered.getMQManager() : mqManager;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** Nothing to restore beyond the cache, which is shared by context id. */
    @Override
    public void restore(String mrpContextId) {
        // Only the requirement and supply tables are emptied, ready for restoreTableDatas to
        // refill them. BOM rows and balance details are left as they are.
        requires.clear();
        supplys.clear();
    }

    /** Loads the BOM rows that the BOM fetches put into the cache (under "bom-" keys). */
    @Override
    public void restoreBOM() {
        // Cleared first, so a second call does not add the BOM rows twice.
        boms.clear();
        MRPCacheManager cache = MRPCacheManager.getInst();
        for (String key : cache.getSubDataKeys(this, "bom-")) {
            for (Map.Entry<String, String> e : cache.getSubDataMap(this, key).entrySet()) {
                // A data key such as "e1#m1#mat9" gives event "e1" and model "m1", which select
                // the column names for that entry's rows.
                String[] k = MRPRuntimeConsts.splitDataKey(e.getKey());
                String[] metas = fetchedColumns(k[0], k[1]);
                // Rows whose fetch left no column names are skipped, so no row is added without
                // names.
                if (metas == null) {
                    continue;
                }
                for (Object[] r : JSON.parseArray(e.getValue(), Object[].class)) {
                    boms.addRow(metas, r);
                }
            }
        }
    }

    @Override
    public void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows, boolean isRequire) {
        DataTable table = isRequire ? requires : supplys;
        // Rows from a fetch are named by the columns that fetch recorded.
        String[] fetched = fetchedColumns(eventId, modelId);
        // rows a balance wrote back (no model) are in the table's own column order
        String[] metas = fetched != null ? fetched : new String[table.getColIdx().size()];
        if (fetched == null) {
            // Each column index gets its name from the table's own index map. For example,
            // {material: 0, qty: 1} gives ["material", "qty"].
            table.getColIdx().forEach((k, v) -> metas[v] = k);
        }
        for (Object[] r : rows) {
            // The names are cut to the row's length. With five names and a three-value row, only
            // the first three names are passed.
            table.addRow(Arrays.copyOf(metas, Math.min(metas.length, r.length)), r);
        }
    }

    /** The column names of the rows that a fetch event put into the cache for a model; null when there are none. */
    private String[] fetchedColumns(String eventId, String modelId) {
        String metaJson = MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getMetaKey(eventId, modelId));
        return metaJson == null ? null : JSON.parseObject(metaJson, String[].class);
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        // ConcurrentHashMap cannot hold null values, so a null material is stored as "".
        localParams.put("__CURRENT_MATERIAL__", materialId == null ? "" : materialId);
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void tearDown() {
        // Only the cache data of this context is cleared; the in-memory tables stay.
        MRPCacheManager.clearCache(this);
    }

    @Override
    public void onMasterLost() {
        // Losing the master has the same effect as setShutdown: the next testEnvStatus throws.
        shutdown = true;
    }

    /** A shut down run stops here. */
    @Override
    public void testEnvStatus() {
        if (shutdown) {
            throw new IllegalStateException("MRP run " + ctxId + " is shut down");
        }
    }

    /** Reads the rows of the model's entity, columns by property name, grouped by material. */
    @Override
    public DataFetcher createDataFetcher() {
        return (modelId, keyCols, filter, isSupply) -> {
            List<String> metas = new ArrayList<>();
            // modelId names the store entity, and all of its rows are loaded.
            List<DynamicObject> rows = ORM.rows(modelId);
            for (DynamicObject o : rows) {
                // The columns are the union of the property names, in the order they are first
                // seen. A row that lacks a property gets null in that column.
                for (String k : o.getValues().keySet()) {
                    if (!metas.contains(k)) {
                        metas.add(k);
                    }
                }
            }
            HashMap<String, ArrayList<Object[]>> groups = new HashMap<>();
            for (DynamicObject o : rows) {
                Object[] r = new Object[metas.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = column(o.get(metas.get(i)));
                }
                // Rows are grouped by material, or by BOMMATERIAL when there is none. A row with
                // neither falls under the group "null".
                Object group = o.get(RequireField.MATERIAL.getName());
                if (group == null) {
                    group = o.get("BOMMATERIAL");
                }
                groups.computeIfAbsent(String.valueOf(group), k -> new ArrayList<>()).add(r);
            }
            // The caller's keyCols list is filled with every column name.
            keyCols.addAll(metas);
            return new DynamicRowSet(metas.toArray(new String[0]), groups);
        };
    }

    /** A value as the calculation keeps it: dates as milliseconds, numbers with the store's precision of 10. */
    private static Object column(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        // Values are cut, not rounded. For example, 1.23456789019 becomes 1.2345678901. A Date
        // becomes its epoch milliseconds.
        return v instanceof BigDecimal ? ((BigDecimal) v).setScale(10, RoundingMode.DOWN) : v;
    }

    /** Makes the planned orders of the short mappings: their orders, or one order of the shortfall. */
    @Override
    public MappingSaver createMappingSaver() {
        return (ctx, mappings) -> {
            ArrayList<HashMap<String, Object>> orders = new ArrayList<>();
            for (DataBalanceTable.RSMapping m : mappings) {
                // Only short mappings that may create orders and have a positive remaining
                // quantity go on. A remaining quantity of 0 makes no order.
                if (m.getMt() != DataBalanceTable.MatchType.LESS || !m.isGenPlanOrder() || m.getrQty().signum() <= 0) {
                    continue;
                }
                if (m.getPoList() == null) {
                    // Orders are split by the direct lot policy only when none are present yet.
                    // The loop below then reads getPoList.
                    MRPUtil.splitOrdersByDirectLotPolicy(ctx, m);
                }
                for (SimplePlanOrder po : m.getPoList()) {
                    // The copy starts from the order's own values. The fields set next overwrite
                    // any keys of the same name.
                    HashMap<String, Object> order = new HashMap<>(po.getPo());
                    order.put("id", po.getId());
                    // An order without a number gets "PO-" plus its id, for example "PO-42".
                    order.put("billno", po.getNumber() == null ? "PO-" + po.getId() : po.getNumber());
                    order.put("qty", po.getQty());
                    order.put("supplydate", po.getSupplyDate());
                    // The plan tag is taken from the requirement of the mapping, not from the
                    // order.
                    order.put("plantags", m.getRequire().getValue(RequireField.__PLAN_TAG__.getName()));
                    orders.add(order);
                }
            }
            return orders;
        };
    }

    /** The merge rule "mrp_mergerule" (groupfields: comma separated columns, splitbatch). */
    @Override
    public MergeDataTable createMergeTable(String ruleId) {
        // The rule id must be numeric; Long.valueOf throws NumberFormatException otherwise.
        DynamicObject rule = ORM.create().queryOne("mrp_mergerule", "id", new QFilter[] {new QFilter("id", "=", Long.valueOf(ruleId))});
        String fields = rule == null ? null : rule.getString("groupfields");
        // A missing rule or missing groupfields gives no group fields and a null split batch. The
        // names are not trimmed, so "a, b" yields "a" and " b".
        return new MergeDataTable(fields == null ? Collections.emptyList() : Arrays.asList(fields.split(",")),
                rule == null ? null : rule.getBigDecimal("splitbatch"));
    }

    @Override
    public RequirementDataTable requireDatas() {
        return requires;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplys;
    }

    @Override
    public BOMDataTable bomDatas() {
        return boms;
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return details;
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        // Each call builds a new calendar manager from the current plan date.
        return new MRPWorkCalendarManager(getPlanDate());
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return () -> {
        };
    }

    @Override
    public Set<Long> getAllPlanTags() {
        return new HashSet<>();
    }

    /** {id, the tag a detail keeps}: the id itself, none for a row without tag. */
    @Override
    public String[] getPlanTagInfo(String planTagId) {
        // For example, "12" gives {"12", "12"}, and "null" gives {"null", null}.
        return new String[] {planTagId, "null".equals(planTagId) ? null : planTagId};
    }

    @Override
    public Object getCustomParams(String key) {
        return cfg.get(key);
    }

    @Override
    public Object getLocalParams(String key) {
        return localParams.get(key);
    }

    @Override
    public void putLocalParam(String key, Object value) {
        localParams.put(key, value);
    }

    /** The material (store entity "bd_material"): {id, number, name}. */
    @Override
    public String[] getMaterialDataById(String materialId) {
        // A non-numeric id throws NumberFormatException, and an unknown id gives null.
        DynamicObject m = ORM.create().queryOne("bd_material", "id", new QFilter[] {new QFilter("id", "=", Long.valueOf(materialId))});
        return m == null ? null : new String[] {materialId, m.getString("number"), m.getString("name")};
    }

    /** The material's plan info (store entity "mrp_materialplan", by material and org). */
    @Override
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, HashMap<String, Object> extendValues) {
        // Rows are read in store order and the first match wins. A row with no org matches every
        // org, so it can come before an org-specific row.
        for (DynamicObject o : ORM.rows("mrp_materialplan")) {
            if (String.valueOf(o.get("material")).equals(materialId)
                    && (o.get("org") == null || String.valueOf(o.get("org")).equals(orgId))) {
                return new HashMap<>(o.getValues());
            }
        }
        return null;
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return OORBillResolveStrategy.IGNORE;
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return PriorityLevelCalcMode.RECALC;
    }

    /**
     * The requirement priority settings "mrp_requirepriority" (org, field, value, priority) under
     * "&lt;org&gt;pentryentity", and the orgs with supply relations "mrp_supplyrelation" (requireorg,
     * material, supplyorg, ratio) under the org's id; the relations go into the plan model.
     */
    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        // Loaded once per run. Later changes to the store entities are not seen.
        if (priorityRelations == null) {
            HashMap<String, SupplyStruct> res = new HashMap<>();
            for (DynamicObject o : ORM.rows("mrp_requirepriority")) {
                // The key is the org id followed by "pentryentity". For example, org 100 gives
                // "100pentryentity", and a null org gives "nullpentryentity".
                res.computeIfAbsent(o.get("org") + "p" + "entryentity", k -> new SupplyStruct()).getRequirePrioritys()
                        .add(new PrioritySettingDatas(o.getString("field"), o.getString("value"), MRPUtil.convert(o.get("priority"), 0)));
            }
            PlanModel planModel = getService(PlanModel.class);
            for (DynamicObject o : ORM.rows("mrp_supplyrelation")) {
                String org = o.getString("requireorg");
                // Each require org with a supply relation gets an entry, even with no priorities.
                // createCollaborateSupply tests for that entry.
                res.computeIfAbsent(org, k -> new SupplyStruct());
                // A later relation with the same require org, material and supply org replaces the
                // earlier ratio.
                planModel.getSupplyOrgTypeRelations(org, o.getString("material")).getMap()
                        .put(o.getString("supplyorg"), new OrgSupplyStruct(o.getBigDecimal("ratio")));
            }
            priorityRelations = res;
        }
        return priorityRelations;
    }

    /** The supply priority levels that the new balance nets in turn: the run's "supplyprioritys". */
    @Override
    public int[] getSupplyPrioritys() {
        JSONArray levels = cfg.getJSONArray("supplyprioritys");
        // The order is kept, so [3, 1, 2] gives {3, 1, 2}. A value that cannot be converted
        // becomes 0, and a missing list gives an empty array.
        return levels == null ? new int[0] : levels.stream().mapToInt(v -> MRPUtil.convert(v, 0)).toArray();
    }

    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        // Every material attribute gets the run's output type.
        return getService(RequireDataModel.class).getOutputType();
    }

    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        // The map itself is returned, so changes made by callers are kept in this context.
        return removePlanOrders;
    }

    @Override
    public HashSet<String> getRequirorgs() {
        HashSet<String> orgs = new HashSet<>();
        // The plan org is the only require org.
        orgs.add(getPlanOrgId());
        return orgs;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public Map<String, Object> getRichQtyMap() {
        return localParams;
    }

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappings;
    }

    @Override
    public Map<String, Object> getSpecialCycleCache() {
        return localParams;
    }

    /** The split strategy of each supply bill entity: the run's "billsplitstrategys" ({entity: PART or WHOLE}). */
    @Override
    public Map<String, BillSplitStrategy> strategys() {
        return strategys;
    }

    /** The cooperation parameters "mrp_cooperateparam" (org, materialattr, createorder, innercooperate); null when none. */
    @Override
    public MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialAttr) {
        for (DynamicObject o : ORM.rows("mrp_cooperateparam")) {
            // orgId is compared as text, so a null orgId becomes "null". materialAttr must not be
            // null. The first matching row wins.
            if (String.valueOf(orgId).equals(o.getString("org")) && materialAttr.equals(o.getString("materialattr"))) {
                return new MRPCooperateParamStruct(MRPUtil.convert(o.get("createorder"), false),
                        MRPUtil.convert(o.get("innercooperate"), false));
            }
        }
        return null;
    }

    /** Supplies of the org first, then by supply priority. */
    @Override
    public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> supplyIdxs, String strategy,
            boolean isCenterWarehouseCycle) {
        List<Integer> res = new ArrayList<>(supplyIdxs);
        // List.sort is stable, so supplies of the org come first and each group keeps its input
        // order. For example, indexes [4, 7, 9] with orgs B, A, A and orgId A give [7, 9, 4].
        res.sort((a, b) -> Boolean.compare(!orgId.equals(String.valueOf(supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), a))),
                !orgId.equals(String.valueOf(supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), b)))));
        return res;
    }

    @Override
    public Date getPlanDate() {
        Object d = runLog.get("plandate");
        // With no plan date each call returns the current time. A stored value that is not a Date
        // is read as epoch milliseconds.
        return d == null ? new Date() : d instanceof Date ? (Date) d : new Date(Long.parseLong(d.toString()));
    }

    @Override
    public long getPlanTs() {
        return getPlanDate().getTime();
    }

    @Override
    public int getPlanOutLook() {
        Object o = runLog.get("outlook");
        // With no outlook the horizon is 365, and a non-numeric value throws
        // NumberFormatException.
        return o == null ? 365 : Integer.parseInt(o.toString());
    }

    @Override
    public String getPlanOrgId() {
        // A log without a plan org gives the string "null".
        return String.valueOf(runLog.get("planorg"));
    }

    @Override
    public boolean isAllowPast() {
        // Missing or unconvertible values count as false, as they do for replace and yield.
        return MRPUtil.convert(cfg.get("allowpast"), false);
    }

    @Override
    public boolean isReplace() {
        return MRPUtil.convert(cfg.get("replace"), false);
    }

    @Override
    public boolean isYield() {
        return MRPUtil.convert(cfg.get("yield"), false);
    }

    @Override
    public void loadRequireMaterialExtProps() {
    }

    @Override
    public void loadSupplyMaterialExtProps() {
    }

    /**
     * The short requirements become requirements of their supply org for the shortfall. Where that
     * org has supply relations, the requirement's supply org is left open for them to split it.
     */
    @Override
    public List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
        List<RowData[]> res = new ArrayList<>();
        for (RequireRowData r : current) {
            // The copy is changed, so the original requirement and its netting result stay intact.
            RequireRowData copy = r.clone();
            Object org = r.getValue(RequireField.SUPPLYORGUNIT.getName());
            // The short requirement's supply org becomes the production org of the new
            // requirement.
            copy.update(RequireField.PRODUCTIONORGUNIT.getName(), org);
            // An org is open here exactly when getPriorityRelations has an entry under its id.
            // That covers every require org of the supply relations.
            copy.update(RequireField.SUPPLYORGUNIT.getName(), getPriorityRelations().containsKey(String.valueOf(org)) ? null : org);
            // a requirement that took nothing is short by its whole quantity
            copy.update(RequireField.QTY.getName(), r.getNewQrequireQty() == null ? r.getValue(RequireField.QTY.getName()) : r.getNewQrequireQty());
            // Cleared so that the copy starts with no netting result and no occupations of its
            // own.
            copy.setNewQrequireQty(null);
            copy.getOccupys().clear();
            // Each copy goes into a one-element array of its own.
            res.add(new RowData[] {copy});
        }
        return res;
    }
}
