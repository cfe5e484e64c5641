/*
 * Drives the MRP calculation events one at a time through an MRPRun harness and checks what each
 * one leaves in the cache manager and the ORM tables. A typical path seeds requirement rows in
 * "req" and supply rows in "sup", then runs the two fetch events that cache those rows by
 * material. A balance event then nets them into planned orders, and a save event writes orders,
 * details or reserve records. Every test builds its own run, and the AfterEach hook closes it, so
 * no run state carries from one test to the next.
 */
package kd.mmc.mrp.calcnode.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.cps.ShotageCalcEvent;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPCalcEventsTest {
    /**
     * Material id used by every test; the BOM tests add one and two to it for the child levels.
     */
    private static final long M = 300000000001L;
    private MRPRun run;

    @AfterEach
    void close() {
        run.close();
    }

    private void fetch() throws Exception {
        // Runs the requirement fetch over "req" and then the supply fetch over "sup"; the balance
        // tests call this first so that there is cached data to net.
        run.alone(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, "req");
        run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
    }

    @Test
    void balanceGivesShortfallAsPlannedOrderAndSaveStoresIt() throws Exception {
        run = new MRPRun(null);
        // A requirement of 10 and a supply of 4 for the same material, so the balance should order
        // the 6 still short.
        run.req("req", M, "10", 5);
        run.req("sup", M, "4", 1);
        fetch();
        run.balance(MRPDataBalanceEvent.class, M);
        List<? extends Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M));
        assertEquals(1, pos.size());
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) pos.get(0).get("qty")));
        // An empty model id with the material id makes this save write the material's planned
        // orders, and exactly one row reaches mrp_planorder.
        run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "", MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        assertEquals(1, ORM.rows("mrp_planorder").size());
        assertEquals(4, run.manager().getCompleted().size());
    }

    /** Three levels: M needs 2 C (fabricated, 3 lead days on the BOM entry), C needs 3 G; each has plan info. */
    private long[] threeLevelBom() {
        long c = M + 1;
        long g = M + 2;
        MRPRun.row("sample_bom", "MATERIAL", M, "BOMID", 7L, "CHILDMATERIAL", c, "CHILDQTY", new BigDecimal("2"),
                "CHILDMATERIALATTR", 10030, "CHILDFIXEDLEADDAYS", 3, "ENTRYID", 71L);
        MRPRun.row("sample_bom", "MATERIAL", c, "BOMID", 8L, "CHILDMATERIAL", g, "CHILDQTY", new BigDecimal("3"),
                "CHILDMATERIALATTR", 10040, "ENTRYID", 81L);
        for (long m : new long[] {M, c, g}) {
            MRPRun.row("mrp_materialplan", "material", m, "org", 1L);
        }
        // Returned top-down, so index i is the low-level code that balanceLevels uses for that
        // material.
        return new long[] {M, c, g};
    }

    /** Balances each level in turn and answers the lowest level's planned orders. */
    private List<? extends Map<String, Object>> balanceLevels(Class<? extends MRPEvent> type, long[] levels) throws Exception {
        // Fetches requirements, supplies and then the BOM rows from sample_bom before any level is
        // balanced.
        fetch();
        run.alone(MRPDataFetchEvent4BOM.class, MultiThreadCacheKey.KEY_MODEL_ID, "sample_bom");
        // Level i is balanced with KEY_LLC i, top material first, so each parent's planned order
        // is in the cache before its child is balanced.
        for (int llc = 0; llc < levels.length; llc++) {
            run.alone(type, MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(levels[llc]), MultiThreadCacheKey.KEY_LLC, String.valueOf(llc));
            // Stops at the first failed level and shows the manager's error message, rather than a
            // later count mismatch.
            assertFalse(run.manager().isFailed(), run.manager().getErrMsg());
            assertEquals(1, MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(levels[llc])).size());
        }
        return MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(levels[levels.length - 1]));
    }

    @Test
    void bomExplosionGivesDependentRequirementsDatedByEachLevelsLead() throws Exception {
        run = new MRPRun(null);
        // The requirement is 10 units due 10 days out, with 2 fixed lead days of its own.
        run.req("req", M, "10", 10, "MATERIALATTR", 10030, "FIXEDLEADDAYS", 2);
        List<? extends Map<String, Object>> pos = balanceLevels(MRPDataBalanceEvent.class, threeLevelBom());
        // 10 of M explode to 10 × 2 = 20 of C, and 20 × 3 = 60 of G, which is the lowest level's
        // order.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) pos.get(0).get("qty")));
        // 10 days less M's 2 and C's own 3 lead days
        assertEquals(run.planDate + 5 * MRPRun.DAY, pos.get(0).get("supplydate"));
    }

    @Test
    void requireFetchCachesRowsByMaterial() throws Exception {
        run = new MRPRun(null);
        // Two requirement rows for different materials, so each lands under its own material key.
        run.req("req", M, "10", 5);
        run.req("req", M + 1, "3", 5);
        MRPEvent e = run.alone(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, "req");
        // The sub-data map under "require-" plus the material holds JSON arrays of rows; for M,
        // its first value parses to the single row seeded for M.
        Map<String, String> rows = MRPCacheManager.getInst().getSubDataMap(run.ctx, "require-" + M);
        assertEquals(1, JSON.parseArray(rows.values().iterator().next()).size());
        // The row count stored under the event's id and the model id counts every fetched row
        // across both materials, hence "2".
        assertEquals("2", MRPCacheManager.getInst().getData(run.ctx, MRPRuntimeConsts.getRowCountKey(e.getEventId(), "req")));
    }

    @Test
    void supplyFetchCachesRowsByMaterial() throws Exception {
        run = new MRPRun(null);
        run.req("sup", M, "4", 1);
        MRPEvent e = run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
        // One seeded supply row gives one entry under "supply-" plus M and a row count of "1".
        assertEquals(1, MRPCacheManager.getInst().getSubDataMap(run.ctx, "supply-" + M).size());
        assertEquals("1", MRPCacheManager.getInst().getData(run.ctx, MRPRuntimeConsts.getRowCountKey(e.getEventId(), "sup")));
    }

    @Test
    void bomFetchIsRestoredIntoBomTable() throws Exception {
        run = new MRPRun(null);
        MRPRun.row("sample_bom", "MATERIAL", M, "BOMID", 7L, "CHILDMATERIAL", M + 1, "CHILDQTY", BigDecimal.ONE);
        run.alone(MRPDataFetchEvent4BOM.class, MultiThreadCacheKey.KEY_MODEL_ID, "sample_bom");
        // The fetched BOM rows are read through bomDatas only after restoreBOM has rebuilt them
        // into the context's table.
        run.ctx.restoreBOM();
        assertEquals(1, run.ctx.bomDatas().size());
        // Compared through String.valueOf, so the check holds whatever numeric type the table
        // keeps for the child id.
        assertEquals(String.valueOf(M + 1), String.valueOf(run.ctx.bomDatas().getValue("CHILDMATERIAL", 0)));
    }

    @Test
    void newBalanceKeepsSafetyStockOutOfPlannedOrdersAndExplodesBom() throws Exception {
        run = new MRPRun("{\"delayadjust\":10}");
        run.req("req", M, "10", 10, "MATERIALATTR", 10030, "FIXEDLEADDAYS", 2);
        // A safety stock requirement of 5 due in 2 days, marked by ISSTOCK true and type B.
        run.req("req", M, "5", 2, "ISSTOCK", true, "SAFEINVTYPE", "B", "BILLENTRYID", 9L);
        run.req("sup", M, "4", 1);
        List<? extends Map<String, Object>> low = balanceLevels(MRPDataBalanceNewEvent.class, threeLevelBom());
        List<? extends Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M));
        // At the top level, 10 required less 4 supplied is 6; the 5 of safety stock adds nothing
        // to the order.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) pos.get(0).get("qty")));
        // The top order of 6 explodes to 6 × 2 × 3 = 36 at G, and G's date still falls at 10 − 2 −
        // 3 = 5 days.
        assertEquals(0, new BigDecimal("36").compareTo((BigDecimal) low.get(0).get("qty")));
        assertEquals(run.planDate + 5 * MRPRun.DAY, low.get(0).get("supplydate"));
    }

    @Test
    void saveDetailsWritesEntryRowsOfEachDetailEntity() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "10", 5);
        fetch();
        run.balance(MRPDataBalanceEvent.class, M);
        // Each pair holds a model id and the detail entity it saves to; all three run through the
        // same save event.
        for (String[] kind : new String[][] {{"detail", "mrp_calcdetail"}, {"simulate", "mrp_simulationdetail"},
                {"invdetail", "msplan_invlevel_detail"}}) {
            // Defines an entry entity for that detail, with table t_ plus the model id and the
            // fields material and demandqty, so that the save has a target to write to.
            EntityMetadataCache.define(kind[1] + ".entryentity", "t_" + kind[0], "material", "demandqty");
            // KEY_PO_HEAD_ID "5" becomes the fid of the saved entry row, as the assertion below
            // checks.
            run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, kind[0],
                    MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M), MultiThreadCacheKey.KEY_PO_HEAD_ID, "5");
            List<DynamicObject> rows = ORM.rows(kind[1] + ".entryentity");
            // Rows are counted per entity, so each kind must write exactly one row of its own; the
            // kind name labels any failure.
            assertEquals(1, rows.size(), kind[0]);
            assertEquals(5L, rows.get(0).get("fid"));
            // demandqty carries the requirement's quantity of 10.
            assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) rows.get(0).get("demandqty")));
        }
    }

    @Test
    void saveReserveStoresRecordOfPlannedOrder() throws Exception {
        run = new MRPRun(null);
        // All four record entities get the fields bal_id, base_qty and s_materiel; the test then
        // reads only msplan_reserve_record.
        for (String e : new String[] {"msplan_reserve_record", "msplan_net_change_record", "msmod_reserve_record",
                "mrp_net_change_detail"}) {
            EntityMetadataCache.define(e, "t_" + e, "bal_id", "base_qty", "s_materiel");
        }
        // The requirement carries IS_GEN_RESERVE true, which this test ties to the stored reserve
        // record.
        run.req("req", M, "10", 5, "IS_GEN_RESERVE", true);
        fetch();
        run.balance(MRPDataBalanceEvent.class, M);
        // The planned order's id is read before the save, so that the record's bal_id can be
        // matched to it.
        Object poId = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).get(0).get("id");
        run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "reserve", MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        List<DynamicObject> rows = ORM.rows("msplan_reserve_record");
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(poId), String.valueOf(rows.get(0).get("bal_id")));
        // base_qty is the full 10 of the requirement, since no supply was seeded.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) rows.get(0).get("base_qty")));
    }

    @Test
    void shortageEventIsAcceptedAndChangesNothing() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "10", 5);
        // The shortage event runs with no parameters at all.
        run.alone(ShotageCalcEvent.class);
        assertFalse(run.manager().isFailed());
        assertEquals(1, run.manager().getCompleted().size());
        // The seeded requirement row is left as it was, and no planned order is written.
        assertEquals(1, ORM.rows("req").size());
        assertEquals(0, ORM.rows("mrp_planorder").size());
    }

    @Test
    void customResolverTurnsWipSupplyIntoRequirement() throws Exception {
        // The configuration maps the MATERIAL, QTY and DATE of a work-in-process supply onto the
        // same requirement fields for the resolver.
        run = new MRPRun("{\"wipsupply2require\":{\"MATERIAL\":\"MATERIAL\",\"QTY\":\"QTY\",\"DATE\":\"DATE\"}}");
        // A supply of 4 from bill entity pom_mftorder, which the resolver turns into demand.
        run.req("sup", M, "4", 1, "BILL_ENTITY", "pom_mftorder");
        run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
        // A plain MRPEvent runs the class named by KEY_CUSTOM_CLASS_NAME as its resolver for this
        // material.
        run.alone(MRPEvent.class, MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName(),
                MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        run.balance(MRPDataBalanceEvent.class, M);
        List<? extends Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M));
        // Once the supply has become a requirement of 4 and no supply is left, the balance orders
        // all 4.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) pos.get(0).get("qty")));
        // String is not a resolver, so running it fails the manager with a ClassCastException in
        // its message.
        run.alone(MRPEvent.class, MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, String.class.getName());
        assertTrue(run.manager().isFailed());
        assertTrue(run.manager().getErrMsg().contains("ClassCastException"));
    }
}
