package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The distinct values of one column, each with the indexes of the rows that hold it. */
public class ColumnDatas implements Iterable<Comparable<?>> {
    private final Map<Object, List<Integer>> rows = new LinkedHashMap<>();

    public void add(Comparable<?> value, int row) {
        rows.computeIfAbsent(key(value), k -> new ArrayList<>()).add(row);
    }

    private static Object key(Object value) {
        return value == null ? null : value.toString();
    }

    /** The rows that hold the value; empty when no row does. */
    public List<Integer> get(Object value) {
        return rows.getOrDefault(key(value), Collections.emptyList());
    }

    public List<Integer> get(Long value) {
        return get((Object) value);
    }

    @Override
    public Iterator<Comparable<?>> iterator() {
        List<Comparable<?>> keys = new ArrayList<>();
        for (Object k : rows.keySet()) {
            keys.add((Comparable<?>) k);
        }
        return keys.iterator();
    }
}
