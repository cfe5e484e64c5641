package kd.mmc.mrp.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/** Saves the reserve records that the balance made for planned orders. */
public class ReserveUtil {
    private static final String RESERVE_ENTITY = "msplan_reserve_record";

    private ReserveUtil() {
    }

    public static long getGlobeLongId() {
        return ORM.create().genLongId(EntityMetadataCache.getDataEntityType(RESERVE_ENTITY));
    }

    /** Sets a value on the object when its entity has the property. */
    public static void setDynamicObjValue(DynamicObject obj, EntityType type, String name, Object value) {
        if (type.getProperties().get(name) != null) {
            obj.set(name, value);
        }
    }

    /**
     * Saves a reserve record for each record whose planned order was not removed (its
     * "bal_obj-bal_id" not among removed); returns how many were saved.
     */
    public static int createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> records, Set<String> removed) {
        EntityType type = MetadataServiceHelper.getDataEntityType(RESERVE_ENTITY);
        int n = 0;
        for (Map<String, Object> record : records) {
            if (removed != null && removed.contains(record.get("bal_obj") + "-" + record.get("bal_id"))) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(RESERVE_ENTITY);
            for (Map.Entry<String, Object> e : record.entrySet()) {
                setDynamicObjValue(obj, type, e.getKey(), e.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[] {obj});
            n++;
        }
        return n;
    }
}
