package kd.mpscmm.msplan.business.inventory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** The inventory levels (reorder point, maximum) of materials by org, key "material#org". */
public class InvLevel {
    private final Map<String, BigDecimal[]> levels = new HashMap<>();

    public void put(String material, String org, BigDecimal reorderPoint, BigDecimal max) {
        levels.put(material + "#" + org, new BigDecimal[] {reorderPoint, max});
    }

    public BigDecimal[] get(String material, String org) {
        return levels.get(material + "#" + org);
    }
}
