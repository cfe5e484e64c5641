package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.create().queryOne(entity, "id", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(Long pk, EntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject[] load(Object[] pks, EntityType type) {
        List<DynamicObject> res = ORM.query(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
        return res.toArray(new DynamicObject[0]);
    }

    /**
     * This stub ignores fields and returns every stored property, where the platform loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }
}
