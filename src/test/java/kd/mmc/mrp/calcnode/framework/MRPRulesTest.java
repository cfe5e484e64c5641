package kd.mmc.mrp.calcnode.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** The rules that the balance rests on: netting order, yield, supply org, merge rule and the save's batches. */
class MRPRulesTest {
    private static final long M = 300000000001L;
    private MRPRun run;

    @AfterEach
    void close() {
        run.close();
    }

    private List<BigDecimal> balance() throws Exception {
        run.alone(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, "req");
        run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
        run.balance(MRPDataBalanceEvent.class, M);
        List<BigDecimal> qtys = new ArrayList<>();
        for (Map<String, Object> po : MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M))) {
            qtys.add(((BigDecimal) po.get("qty")).stripTrailingZeros());
        }
        return qtys;
    }

    @Test
    void earlierRequirementTakesTheSupplyFirst() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "5", 8);
        run.req("req", M, "5", 3);
        run.req("sup", M, "6", 1);
        assertEquals(List.of(new BigDecimal("4")), balance());
        Object date = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).get(0).get("supplydate");
        assertEquals(run.planDate + 8 * MRPRun.DAY, ((Number) date).longValue());
    }

    @Test
    void supplyYieldCountsOnlyWhenTheRunUsesYield() throws Exception {
        run = new MRPRun("{\"yield\":true}");
        run.req("req", M, "10", 5);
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
        balance();
        List<Map<String, Object>> details = MRPCacheManager.getInst().getMaterialDetails(run.ctx, String.valueOf(M));
        assertTrue(String.valueOf(details.get(0).get("exceptionnumber")).contains("81"));
    }

    @Test
    void mergeRuleSumsSameDayRequirementsSplitsThemByBatchAndSaveStoresEveryBatch() throws Exception {
        run = new MRPRun("{\"PLAN_ORDER_SAVE_BATCH\":2}");
        run.req("req", M, "4", 5);
        run.req("req", M, "6", 5, "BILLENTRYID", 99L);
        DynamicObject rule = MRPRun.row("mrp_mergerule", "groupfields", "MATERIAL", "splitbatch", new BigDecimal("4"));
        kd.bos.entity.EntityMetadataCache.define("mrp_orgmerge", "t_mrp_orgmerge");
        MRPRun.row("mrp_orgmerge", "createorg", 1L, "enable", "1", "status", "C", "mergerule", rule);
        List<BigDecimal> qtys = balance();
        qtys.sort(null);
        assertEquals(List.of(new BigDecimal("2"), new BigDecimal("4"), new BigDecimal("4")), qtys);
        run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "", MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        assertEquals(3, ORM.rows("mrp_planorder").size());
    }
}
