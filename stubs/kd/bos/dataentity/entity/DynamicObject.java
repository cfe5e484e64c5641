package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() { return type; }

    public Map<String, Object> getValues() { return values; }

    public Object get(String name) { return values.get(name); }

    public void set(String name, Object value) { values.put(name, value); }

    public Object getPkValue() { return values.get("id"); }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) values.get(name); }

    public long getLong(String name) {
        Object v = values.get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public static class DynamicObjectCollection extends ArrayList<DynamicObject> {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public String toString() { return type.getName() + values; }
}
