/*
 * Balances seeded requirement and supply rows for one material and asserts the planned order
 * quantities, dates, organisations and exception numbers that result. Each test seeds rows and may
 * also write setting rows such as priorities, supply relations or merge rules. It then calls
 * balance, which fetches both sides and returns the quantities of the material's planned orders in
 * cache order. Run settings reach MRPRun as a JSON string.
 */
package kd.mmc.mrp.calcnode.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** The rules that the balance rests on: netting order and priority, yield, supply org and relations, merge rule and the save's batches. */
class MRPRulesTest {
    private static final long M = 300000000001L;
    private MRPRun run;

    @AfterEach
    void close() {
        run.close();
    }

    private List<BigDecimal> balance() throws Exception {
        return balance(MRPDataBalanceEvent.class);
    }

    private List<BigDecimal> balance(Class<? extends MRPEvent> type) throws Exception {
        run.alone(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, "req");
        run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
        run.balance(type, M);
        List<BigDecimal> qtys = new ArrayList<>();
        for (Map<String, Object> po : MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M))) {
            // Trailing zeros are stripped because BigDecimal.equals compares scale, so 4.00 would
            // not equal the expected new BigDecimal("4").
            qtys.add(((BigDecimal) po.get("qty")).stripTrailingZeros());
        }
        return qtys;
    }

    @Test
    void earlierRequirementTakesTheSupplyFirst() throws Exception {
        run = new MRPRun(null);
        // 5 due in 8 days and 5 due in 3 days, against a supply of 6.
        run.req("req", M, "5", 8);
        run.req("req", M, "5", 3);
        run.req("sup", M, "6", 1);
        // The day-3 requirement takes 5 of the 6, leaving 1 for the day-8 one, which is short 4;
        // the order is dated day 8.
        assertEquals(List.of(new BigDecimal("4")), balance());
        Object date = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).get(0).get("supplydate");
        assertEquals(run.planDate + 8 * MRPRun.DAY, ((Number) date).longValue());
    }

    @Test
    void prioritySettingLetsALaterRequirementTakeTheSupplyFirst() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "5", 3);
        run.req("req", M, "5", 8, "BILLNUMBER", "SO-2");
        // a safety stock row, stored with ISSTOCK true, takes no priority even where the setting's value matches
        run.req("req", M, "2", 2, "BILLNUMBER", "SO-2", "ISSTOCK", true, "SAFEINVTYPE", "A", "BILLENTRYID", 9L);
        run.req("sup", M, "6", 1);
        // Gives rows whose BILLNUMBER is SO-2 a priority of 5 in org 1.
        MRPRun.row("mrp_requirepriority", "org", 1L, "field", "BILLNUMBER", "value", "SO-2", "priority", 5);
        // The SO-2 requirement nets first and takes 5 of the 6; the remaining 1 covers half of the
        // day-2 safety stock, leaving it short 1, and the day-3 requirement gets nothing, leaving
        // it short 5.
        assertEquals(List.of(new BigDecimal("1"), new BigDecimal("5")), balance());
        Object date = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).get(1).get("supplydate");
        // The second order is the day-3 shortfall of 5, so it keeps that requirement's date.
        assertEquals(run.planDate + 3 * MRPRun.DAY, ((Number) date).longValue());
    }

    @Test
    @Timeout(30)
    void shortInnerPartGoesToItsSupplyOrgWhoseRelationsSplitIt() throws Exception {
        // The same seeded data is checked under both balance events; each pass builds and closes
        // its own run.
        for (Class<? extends MRPEvent> type : List.of(MRPDataBalanceEvent.class, MRPDataBalanceNewEvent.class)) {
            run = new MRPRun(null);
            run.req("req", M, "10", 5, "MATERIALATTR", 10060, "SUPPLYORGUNIT", 2L);
            MRPRun.row("mrp_supplyrelation", "requireorg", 2L, "material", M, "supplyorg", 3L, "ratio", new BigDecimal("0.6"));
            MRPRun.row("mrp_supplyrelation", "requireorg", 2L, "material", M, "supplyorg", 4L, "ratio", new BigDecimal("0.4"));
            // Requirement org 2 splits its 10 by the relation ratios: 10 × 0.6 = 6 to org 3 and 10
            // × 0.4 = 4 to org 4.
            assertEquals(List.of(new BigDecimal("6"), new BigDecimal("4")), balance(type), type.getSimpleName());
            List<String> orgs = new ArrayList<>();
            MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).forEach(po -> orgs.add(String.valueOf(po.get("proorpurorg"))));
            // The proorpurorg of each order names its supply org, in the same order as the
            // quantities.
            assertEquals(List.of("3", "4"), orgs);
            run.close();
        }
    }

    @Test
    void newBalanceNetsSupplyPriorityLevelsInTurnAndOrdersTheShortfallOnce() throws Exception {
        run = new MRPRun("{\"delayadjust\":10,\"MRP_BALANCE_TYPE\":\"RECEIVE_ADJUST\",\"supplyprioritys\":[3,1]}");
        run.req("req", M, "10", 5);
        // Supplies are tagged by __PRIORITY_LEVEL__; the setting lists level 3 first, then level
        // 1.
        run.req("sup", M, "4", 1, "__PRIORITY_LEVEL__", 1);
        run.req("sup", M, "3", 2, "__PRIORITY_LEVEL__", 3, "BILLENTRYID", 9L);
        // 10 required, less 3 from level 3 and 4 from level 1, leaves 3, ordered as a single
        // planned order.
        assertEquals(List.of(new BigDecimal("3")), balance(MRPDataBalanceNewEvent.class));
    }

    @Test
    void supplyYieldCountsOnlyWhenTheRunUsesYield() throws Exception {
        run = new MRPRun("{\"yield\":true}");
        run.req("req", M, "10", 5);
        // With yield on, this supply counts as 10 × 0.8 = 8, leaving 2 short; without yield, the
        // full 10 covers the requirement and no order is made.
        run.req("sup", M, "10", 1, "YIELD", new BigDecimal("0.8"));
        assertEquals(List.of(new BigDecimal("2")), balance());
        run.close();
        run = new MRPRun(null);
        run.req("req", M, "10", 5);
        run.req("sup", M, "10", 1, "YIELD", new BigDecimal("0.8"));
        assertEquals(List.of(), balance());
    }

    @Test
    void purchasedPartRequiredByAnotherOrgIsMarked() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "10", 5, "MATERIALATTR", 10040, "SUPPLYORGUNIT", 2L);
        // This second requirement has no production org.
        run.req("req", M, "3", 6, "MATERIALATTR", 10040, "PRODUCTIONORGUNIT", null);
        balance();
        List<Map<String, Object>> details = MRPCacheManager.getInst().getMaterialDetails(run.ctx, String.valueOf(M));
        assertEquals(2, details.size());
        // Every detail must carry exception number 81; the detail itself labels any failure.
        details.forEach(d -> assertTrue(String.valueOf(d.get("exceptionnumber")).contains("81"), String.valueOf(d)));
    }

    @Test
    void safetyStockPullsForwardOnlyWhatItLacks() throws Exception {
        run = new MRPRun("{\"SAFE_INV_REQUIRE_APPLY_MODE\":\"REQUIRE_ADJUST\"}");
        // A safety stock of 40 due on day 1 and valid until day 60.
        run.req("req", M, "40", 1, "ISSTOCK", true, "SAFEINVTYPE", "B", "INVALIDDATE", new Date(run.planDate + 60 * MRPRun.DAY));
        run.req("req", M, "70", 6);
        run.req("req", M, "30", 6, "BILLENTRYID", 99L);
        // No supply is seeded, so the orders total 40 + 70 + 30 = 140, in four parts that sort to
        // 30, 30, 40 and 40.
        assertEquals(List.of(30, 30, 40, 40), balance().stream().map(BigDecimal::intValue).sorted().toList());
        List<Map<String, Object>> details = MRPCacheManager.getInst().getMaterialDetails(run.ctx, String.valueOf(M));
        assertEquals(4, details.size());
        // Exactly one of the four details has exception number 94.
        assertEquals(1, details.stream().filter(d -> "94".equals(d.get("exceptionnumber"))).count());
    }

    @Test
    void mergeRuleSumsSameDayRequirementsSplitsThemByBatchAndSaveStoresEveryBatch() throws Exception {
        run = new MRPRun("{\"PLAN_ORDER_SAVE_BATCH\":2}");
        run.req("req", M, "4", 5);
        run.req("req", M, "6", 5, "BILLENTRYID", 99L);
        // Groups requirements by MATERIAL and splits merged quantities into batches of at most 4.
        DynamicObject rule = MRPRun.row("mrp_mergerule", "groupfields", "MATERIAL", "splitbatch", new BigDecimal("4"));
        EntityMetadataCache.define("mrp_orgmerge", "t_mrp_orgmerge");
        // The org merge row enables the rule for org 1, with status C.
        MRPRun.row("mrp_orgmerge", "createorg", 1L, "enable", "1", "status", "C", "mergerule", rule);
        List<BigDecimal> qtys = balance();
        qtys.sort(null);
        // The two day-5 requirements sum to 10, which splits by 4 into 4, 4 and 2; the list is
        // sorted because the cache order is not asserted.
        assertEquals(List.of(new BigDecimal("2"), new BigDecimal("4"), new BigDecimal("4")), qtys);
        run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "", MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        // With PLAN_ORDER_SAVE_BATCH 2, the three orders need more than one batch, and all three
        // must reach mrp_planorder.
        assertEquals(3, ORM.rows("mrp_planorder").size());
    }
}
