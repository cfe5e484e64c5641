package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter f) {
        ands.add(f);
        return this;
    }

    public QFilter or(QFilter f) {
        ors.add(f);
        return this;
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(row)) {
                return false;
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        boolean ok = self(row);
        for (QFilter f : ands) {
            ok = ok && f.test(row);
        }
        for (QFilter f : ors) {
            ok = ok || f.test(row);
        }
        return ok;
    }

    private boolean self(DynamicObject row) {
        Object v = row.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // This stub handles only these nine compare strings, and any other, such as "like" or "is
        // null", throws, whereas the platform's QFilter accepts them.
        switch (cp) {
            case "=": return compare(v, value) == 0;
            case "!=": case "<>": return compare(v, value) != 0;
            case ">": return compare(v, value) > 0;
            case ">=": return compare(v, value) >= 0;
            case "<": return compare(v, value) < 0;
            case "<=": return compare(v, value) <= 0;
            case "in": return in(v);
            case "not in": return !in(v);
            default: throw new KDBizException("unsupported compare type: '" + cp + "'");
        }
    }

    private boolean in(Object v) {
        Collection<?> c = value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value);
        for (Object o : c) {
            if (compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }
}
