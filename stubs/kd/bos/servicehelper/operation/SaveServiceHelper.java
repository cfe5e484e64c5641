package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        ORM.create().insert(Arrays.asList(objs));
        return objs;
    }
}
