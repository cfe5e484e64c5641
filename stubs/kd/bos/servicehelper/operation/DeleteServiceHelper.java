package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hit = ORM.query(entity, filters);
        ORM.rows(entity).removeAll(hit);
        return hit.size();
    }
}
