package kd.bos.algo;

import java.math.BigDecimal;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface Row {
    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Long.valueOf(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : new BigDecimal(v.toString());
    }
}
