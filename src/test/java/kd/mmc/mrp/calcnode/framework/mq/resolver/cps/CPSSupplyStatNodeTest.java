package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CPSSupplyStatNodeTest {

    @Test
    void rollbackUndoesConsumptionSinceSnapshotAndFinishRecordsTheRest() {
        CPSSupplyStatNode node = new CPSSupplyStatNode(0);
        node.setConsumeQty4Dep(1, 0, new BigDecimal("3"), "p");
        node.setConsumeQty4DepSupply(3, 1, new BigDecimal("2"), 50L, "s");
        node.doSnap(new ArrayList<>());
        node.setConsumeQty4Dep(2, 0, new BigDecimal("5"), "q");
        node.setConsumeQty4BOM(2, 1, new BigDecimal("7"), "b");
        node.setConsumeQty4DepSupply(2, 1, new BigDecimal("4"), 100L, "r", true);
        assertEquals(new BigDecimal("8"), node.getConsumeQty4Dep());
        assertEquals(new BigDecimal("4"), node.getVirtualConsumeQty4DepSupply());

        node.doRollback();
        assertEquals(new BigDecimal("3"), node.getConsumeQty4Dep());
        assertEquals(BigDecimal.ZERO, node.getConsumeQty4BOM());
        assertEquals(new BigDecimal("2"), node.getConsumeQty4DepSupply());
        assertEquals(BigDecimal.ZERO, node.getVirtualConsumeQty4DepSupply());

        node.setConsumeQty4BOM(1, 1, new BigDecimal("6"), "b");
        node.finish();
        Map<Integer, Map<String, BigDecimal>> deps = new HashMap<>();
        node.visitConsume4Deps(deps::put);
        assertEquals(Map.of(1, Map.of("0\u0001p", new BigDecimal("3"))), deps);
        Map<Integer, Map<String, BigDecimal>> boms = new HashMap<>();
        node.visitConsume4BOMs(boms::put);
        assertEquals(Map.of(1, Map.of("1\u0001b", new BigDecimal("6"))), boms);
        assertEquals(50L, node.getRequireDate(3, "1\u0001s"));
    }
}
