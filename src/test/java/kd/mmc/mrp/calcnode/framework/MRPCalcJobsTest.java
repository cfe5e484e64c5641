package kd.mmc.mrp.calcnode.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPCalcJobsTest {
    private static final long M = 300000000001L;
    private MRPRun run;

    @AfterEach
    void close() {
        run.close();
    }

    private void fetch() throws Exception {
        run.alone(MRPDataFetchEvent4Require.class, MultiThreadCacheKey.KEY_MODEL_ID, "req");
        run.alone(MRPDataFetchEvent4Supply.class, MultiThreadCacheKey.KEY_MODEL_ID, "sup");
    }

    @Test
    void balanceGivesShortfallAsPlannedOrderAndSaveStoresIt() throws Exception {
        run = new MRPRun(null);
        run.req("req", M, "10", 5);
        run.req("sup", M, "4", 1);
        fetch();
        run.balance(MRPDataBalanceEvent.class, M);
        List<? extends Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M));
        assertEquals(1, pos.size());
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) pos.get(0).get("qty")));
        run.alone(MRPDataSaveEvent.class, MultiThreadCacheKey.KEY_MODEL_ID, "", MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(M));
        assertEquals(1, ORM.rows("mrp_planorder").size());
        assertEquals(4, run.manager().getCompleted().size());
    }

    @Test
    void bomExplosionGivesDependentRequirementOfComponent() throws Exception {
        run = new MRPRun(null);
        long c = M + 1;
        run.req("req", M, "10", 5, "MATERIALATTR", 10030);
        MRPRun.row("bom", "MATERIAL", M, "BOMID", 7L, "CHILDMATERIAL", c, "CHILDQTY", new BigDecimal("2"),
                "CHILDMATERIALATTR", 10040, "ENTRYID", 71L);
        fetch();
        run.alone(MRPDataFetchEvent4BOM.class, MultiThreadCacheKey.KEY_MODEL_ID, "bom");
        run.balance(MRPDataBalanceEvent.class, M);
        assertEquals(1, MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(M)).size());
        run.alone(MRPDataBalanceEvent.class, MultiThreadCacheKey.KEY_MATERIAL_ID, String.valueOf(c), MultiThreadCacheKey.KEY_LLC, "1");
        List<? extends Map<String, Object>> pos = MRPCacheManager.getInst().getPlanOrders(run.ctx, String.valueOf(c));
        assertEquals(1, pos.size());
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) pos.get(0).get("qty")));
    }
}
