package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class OrmUtils {
    private OrmUtils() {
    }

    public static Object clone(DynamicObject src, IDataEntityType type, boolean onlyDbProps, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        copy.getValues().putAll(src.getValues());
        if (clearPk) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}
