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
}
