package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, Long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }

    /**
     * This stub ignores fields and orderBy, unlike the platform, so rows keep store order and all
     * properties.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = ORM.query(entity, filters);
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            public boolean hasNext() { return it.hasNext(); }
            public Row next() { return it.next()::get; }
        };
    }
}
