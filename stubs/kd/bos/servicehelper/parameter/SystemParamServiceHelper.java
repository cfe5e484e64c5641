package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform class of the same name: reads the rows (org, name, value) of the store's "bos_app_param". */
public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> res = new HashMap<>();
        for (DynamicObject row : ORM.query("bos_app_param", new QFilter[] {new QFilter("org", "=", param.getOrgId())})) {
            res.put(row.getString("name"), row.get("value"));
        }
        return res;
    }
}
