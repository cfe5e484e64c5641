package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class ORM {
    /**
     * Rows live only in this static in-memory map, not in a database, so they last only while the
     * JVM runs.
     */
    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final ORM INST = new ORM();

    public static ORM create() {
        return INST;
    }

    /** Empties the store (a new database). */
    public static void reset() {
        STORE.clear();
    }

    public static List<DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> res = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            if (QFilter.matchAll(filters, o)) {
                res.add(o);
            }
        }
        return res;
    }

    /**
     * This stub ignores selectFields and returns the whole stored object, where the platform loads
     * only the listed fields.
     */
    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> res = query(entity, filters);
        return res.isEmpty() ? null : res.get(0);
    }

    public DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public long genLongId(IDataEntityType type) {
        return IDS.incrementAndGet();
    }

    /** Stores the objects, giving an id to each that has none; an object with a stored id replaces it. */
    public void insert(List<DynamicObject> objs) {
        for (DynamicObject o : objs) {
            Object id = o.getPkValue();
            if (id == null || Long.valueOf(0L).equals(id)) {
                o.set("id", genLongId(o.getDataEntityType()));
            }
            List<DynamicObject> table = rows(o.getDataEntityType().getName());
            table.removeIf(r -> same(r.getPkValue(), o.getPkValue()));
            table.add(o);
        }
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
