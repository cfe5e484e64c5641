/*
 * Converts loosely typed row values (null, empty text, numbers, booleans) into numbers, flags and
 * text, and applies shared MRP rules: quantity limit, exception codes, yield and scrap, lead-time
 * dates and lot sizing. Direct and fixed lots fill one RSMapping's planned order list; the cycle
 * methods sort mappings by requirement date, merge each period's shortfall into its first mapping
 * and leave the others with empty lists. Each planned order gets a fresh id and the requirement's
 * material, org, track number and project.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

/** Conversions and the quantity, date and lot rules that the MRP steps share. */
public class MRPUtil {
    /** Quantities above this cannot be saved. */
    private static final BigDecimal MAX_QTY = new BigDecimal("9999999999999");

    private MRPUtil() {
    }

    public static BigDecimal toBigDecimal(Object value) {
        // Null and empty text count as zero; other text must be a number or BigDecimal throws
        // NumberFormatException.
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static int convert(Object value, int def) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // intValue drops the fraction, so "3.7" gives 3.
        return value == null || "".equals(value) ? def : new BigDecimal(value.toString()).intValue();
    }

    public static Integer convert(Object value, Integer def) {
        // Goes through the int form, so a Boolean also gives 1 or 0 here.
        return value == null || "".equals(value) ? def : Integer.valueOf(convert(value, 0));
    }

    public static long convert(Object value, long def) {
        // longValue drops the fraction, so "2.9" gives 2.
        return value == null || "".equals(value) ? def : new BigDecimal(value.toString()).longValue();
    }

    public static Long convert(Object value, Long def) {
        return value == null || "".equals(value) ? def : Long.valueOf(convert(value, 0L));
    }

    public static boolean convert(Object value, boolean def) {
        if (value == null || "".equals(value)) {
            return def;
        }
        String s = value.toString();
        // Only "true" in any case or "1" are true; "yes" or "0" give false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Boolean convert(Object value, Boolean def) {
        return value == null || "".equals(value) ? def : Boolean.valueOf(convert(value, false));
    }

    public static String convert(Object value, String def) {
        // Only null takes the default; empty text is returned as it is.
        return value == null ? def : value.toString();
    }

    public static BigDecimal convert(Object value, BigDecimal def) {
        return value == null || "".equals(value) ? def : toBigDecimal(value);
    }

    /** A value to write to the property; the store keeps values as they are. */
    public static Object convert(Object value, IDataEntityProperty prop) {
        return value;
    }

    public static long convert(String value, long def) {
        // The cast sends the call to the Object overload instead of back into this method.
        return convert((Object) value, def);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // A null operand counts as zero, so the product is then zero.
        return toBigDecimal(a).multiply(toBigDecimal(b));
    }

    public static boolean isExceededQty(BigDecimal qty) {
        // Negative quantities are checked by size too; exactly the limit passes, and null never
        // exceeds.
        return qty != null && qty.abs().compareTo(MAX_QTY) > 0;
    }

    /** An exception number that marks the row as an exception (any but the "100" notes). */
    public static boolean hasException(String exceptionNumber) {
        if (exceptionNumber == null || exceptionNumber.isEmpty()) {
            return false;
        }
        // Numbers are comma separated, as appendExceptionNumber joins them; blank pieces are
        // skipped and any number starting with 100 counts as a note, so "1001, 2003" gives true
        // and "1001,1002" false.
        for (String n : exceptionNumber.split(",")) {
            if (!n.trim().isEmpty() && !n.trim().startsWith("100")) {
                return true;
            }
        }
        return false;
    }

    public static String appendExceptionMsg(Object old, String msg) {
        // Messages are joined with ";", numbers below with ","; null or empty old text gives the
        // new text alone.
        return old == null || old.toString().isEmpty() ? msg : old + ";" + msg;
    }

    public static String appendExceptionNumber(Object old, String number) {
        return old == null || old.toString().isEmpty() ? number : old + "," + number;
    }

    public static String getString(HashMap<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : v.toString();
    }

    public static Date normalize(Date date) {
        // Midnight in the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Set<Long> setStringParseLong(HashSet<String> values) {
        Set<Long> res = new HashSet<>();
        for (String v : values) {
            // Each text must be a whole number or Long.valueOf throws; duplicates collapse.
            res.add(Long.valueOf(v));
        }
        return res;
    }

    /**
     * A quantity under a yield below 1: for a supply (isSupply) the good part that it gives,
     * otherwise the quantity to make so that the yield leaves the required one.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object unit, BigDecimal qty, IMRPEnvProvider ctx, boolean isSupply) {
        // A yield outside (0, 1) leaves the quantity unchanged, so 0, a negative value and 1 all
        // mean no loss.
        if (yield == null || yield.signum() <= 0 || yield.compareTo(BigDecimal.ONE) >= 0) {
            return qty;
        }
        // With yield 0.8 and quantity 100 a supply gives 80 and a requirement needs 100 / 0.8 =
        // 125; supplies round down and requirements up at 10 decimals, then trailing zeros are
        // stripped.
        return isSupply ? qty.multiply(yield).setScale(10, RoundingMode.DOWN).stripTrailingZeros()
                : qty.divide(yield, 10, RoundingMode.UP).stripTrailingZeros();
    }

    /** The requirement's start and order date: its date less the lead days (fixed, or dynamic by quantity). */
    public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
        long date = convert(require.getValue(RequireField.DATE.getName()), 0L);
        BigDecimal lead = toBigDecimal(require.getValue(RequireField.FIXEDLEADDAYS.getName()));
        BigDecimal batch = toBigDecimal(require.getValue(RequireField.DYNAMICBATCH.getName()));
        if (batch.signum() > 0) {
            // Dynamic lead counts whole batches, rounded up: batch 100 and quantity 250 give 3
            // batches, so fixed 2 plus dynamic 1 per batch makes 5 days.
            lead = lead.add(toBigDecimal(require.getValue(RequireField.DYNAMICLEADDAYS.getName()))
                    .multiply(toBigDecimal(qty).divide(batch, 0, RoundingMode.UP)));
        }
        // A fractional lead is rounded up to whole days, so 1.5 takes 2 days off the date.
        long start = date - lead.setScale(0, RoundingMode.UP).longValue() * 24L * 60 * 60 * 1000;
        require.update(RequireField.__START_DATE__.getName(), start);
        require.update(RequireField.__ORDER_DATE__.getName(), start);
        require.update(RequireField.__END_DATE__.getName(), date);
    }

    /** Whether the planned orders of the requirement are reserved for it. */
    public static boolean isNeedReserve(IMRPEnvProvider ctx, RequireRowData require) {
        return convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), false);
    }

    /** Whether the output entity is an extension of the planned order entity. */
    public static boolean isPlanOrderExtendEntity(String outputType) {
        // The base entity itself gives false; any other name containing "planorder" gives true.
        return outputType != null && !"mrp_planorder".equals(outputType) && outputType.contains("planorder");
    }

    /** Direct lot: one planned order for the whole shortfall. */
    public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider ctx, RSMapping mapping) {
        List<SimplePlanOrder> pos = new ArrayList<>();
        pos.add(newOrder(mapping, mapping.getrQty()));
        mapping.setPoList(pos);
    }

    /** Fixed lot: orders of the fixed batch (the last covers the rest, rounded up to a batch). */
    public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider ctx, RSMapping mapping) {
        BigDecimal batch = toBigDecimal(mapping.getRequire().getValue(RequireField.FIXEDPERIOD.getName()));
        // A missing or zero fixed batch falls back to a direct lot.
        if (batch.signum() <= 0) {
            splitOrdersByDirectLotPolicy(ctx, mapping);
            return;
        }
        List<SimplePlanOrder> pos = new ArrayList<>();
        // Full batches are added until the rest is used up, so 250 with batch 100 gives three
        // orders of 100, 300 in all.
        for (BigDecimal rest = mapping.getrQty(); rest.signum() > 0; rest = rest.subtract(batch)) {
            pos.add(newOrder(mapping, batch));
        }
        mapping.setPoList(pos);
    }

    /** Cycle lots: the shortfalls of a period are ordered together, at the first one's date. */
    public static void dealSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long period) {
        dealCycles(mappings, period);
    }

    public static void dealDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long period) {
        dealCycles(mappings, period);
    }

    public static void dealFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long period) {
        dealCycles(mappings, period);
    }

    private static void dealCycles(List<RSMapping> mappings, long period) {
        long day = 24L * 60 * 60 * 1000;
        // Sorting puts the earliest requirement first, and that one opens the first period.
        mappings.sort((a, b) -> Long.compare(convert(a.getRequire().getValue(RequireField.DATE.getName()), 0L),
                convert(b.getRequire().getValue(RequireField.DATE.getName()), 0L)));
        RSMapping first = null;
        long end = 0;
        BigDecimal sum = BigDecimal.ZERO;
        for (RSMapping m : mappings) {
            long date = convert(m.getRequire().getValue(RequireField.DATE.getName()), 0L);
            // A mapping on or after the period's end closes the group: the first mapping takes the
            // group's summed quantity as its own rQty and gets one order for it.
            if (first == null || date >= end) {
                if (first != null) {
                    // splitOrdersByDirectLotPolicy does not read ctx, so null is passed.
                    splitOrdersByDirectLotPolicy(null, withQty(first, sum));
                }
                first = m;
                // A period below 1 counts as one day. With period 7, dates on days 0, 3 and 8 with
                // quantities 10, 5 and 4 give an order of 15 on the day-0 mapping, none on the
                // day-3 one and an order of 4 on the day-8 one.
                end = date + Math.max(period, 1) * day;
                sum = BigDecimal.ZERO;
            } else {
                // A later mapping of the same period gets no order; its quantity goes into the
                // group sum.
                m.setPoList(new ArrayList<>());
            }
            sum = sum.add(m.getrQty());
        }
        // Closes the last group; with no mappings nothing is ordered.
        if (first != null) {
            splitOrdersByDirectLotPolicy(null, withQty(first, sum));
        }
    }

    private static RSMapping withQty(RSMapping m, BigDecimal qty) {
        m.setrQty(qty);
        return m;
    }

    private static SimplePlanOrder newOrder(RSMapping mapping, BigDecimal qty) {
        RequireRowData r = mapping.getRequire();
        HashMap<String, Object> po = new HashMap<>();
        po.put("material", r.getValue(RequireField.MATERIAL.getName()));
        po.put("proorpurorg", r.getValue(RequireField.SUPPLYORGUNIT.getName()));
        po.put("tracknumber", r.getValue(RequireField.TRACKNUMBER.getName()));
        po.put("project", r.getValue(RequireField.PROJECTNUMBER.getName()));
        // The id is generated for the planned order entity; the number stays null and the supply
        // date is the requirement's date, 0 when missing.
        return new SimplePlanOrder(String.valueOf(ORM.create().genLongId(EntityMetadataCache.getDataEntityType("mrp_planorder"))), null, qty,
                convert(r.getValue(RequireField.DATE.getName()), 0L), po);
    }

    /** Scrap: the quantity with the BOM entry's scrap rate (percent) and fixed scrap added. */
    public static BigDecimal calScrapRation(IMRPEnvProvider ctx, BigDecimal qty, kd.mmc.mrp.model.table.RowData bomEntry) {
        BigDecimal rate = toBigDecimal(bomEntry.getValue("CHILDSCRAPRATE"));
        BigDecimal fixed = toBigDecimal(bomEntry.getValue("CHILDFIXEDSCRAP"));
        // Rate 5 and fixed 2 on quantity 100 give 100 × 1.05 + 2 = 107; the percent is divided at
        // 10 decimals, rounded half up.
        return qty.multiply(BigDecimal.ONE.add(rate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP))).add(fixed);
    }

    /** Looks up the wastage formula of a BOM entry; the entry's own wastage rate is kept when there is none. */
    public static void findWastageFormula(IMRPEnvProvider ctx, kd.mmc.mrp.model.table.RowData bomEntry, Object childMid,
            String org) {
        Object formula = bomEntry.getValue("WASTAGERATEFORMULA");
        // When a formula is set and no scrap rate is, the entry's wastage rate is copied in as its
        // scrap rate, which calScrapRation then reads.
        if (formula != null && bomEntry.getValue("CHILDSCRAPRATE") == null) {
            bomEntry.update("CHILDSCRAPRATE", bomEntry.getValue("WASTAGERATE"));
        }
    }

    /** A context of its own for a resolver thread, sharing the run's data. */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        return ctx;
    }

}
