package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/**
 * Stand-in for the host platform class of the same name. Runs the two SQL shapes this project sends,
 * "insert into T (c, ...) values (?, ...)" and "update T set c = ?|literal, ... where c = ? and ...",
 * against the rows of the in-memory store: T is an entity's table alias (an entry's rows keep their
 * parent in "fid"), columns are property aliases.
 */
public class DB {
    private static final Pattern INSERT = Pattern.compile("insert into (\\w+) \\((.*?)\\) values .*", Pattern.CASE_INSENSITIVE);
    private static final Pattern UPDATE = Pattern.compile("update (\\w+) set (.*) where (.*)", Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    /**
     * The platform's class hands the SQL to the database selected by the route. This stub ignores
     * route, handles only the insert and update shapes its patterns match, and throws
     * KDBizException for any other statement.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] res = new int[params.size()];
        Matcher ins = INSERT.matcher(sql.trim());
        Matcher upd = UPDATE.matcher(sql.trim());
        for (int i = 0; i < res.length; i++) {
            if (ins.matches()) {
                res[i] = insert(table(ins.group(1)), ins.group(2).split(","), params.get(i));
            } else if (upd.matches()) {
                res[i] = update(table(upd.group(1)), upd.group(2), upd.group(3), params.get(i));
            } else {
                throw new KDBizException("unsupported sql: " + sql);
            }
        }
        return res;
    }

    private static EntityType table(String name) {
        try {
            return EntityMetadataCache.byAlias(name);
        } catch (KDBizException e) {
            // a table group: <alias>_<group>
            return EntityMetadataCache.byAlias(name.substring(0, name.lastIndexOf('_')));
        }
    }

    private static String field(EntityType t, String column) {
        String col = column.trim();
        boolean entry = t.getName().contains(".");
        if ("fid".equalsIgnoreCase(col)) {
            return entry ? "fid" : "id";
        }
        if ("fentryid".equalsIgnoreCase(col)) {
            return "id";
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p.getAlias().equalsIgnoreCase(col)) {
                return p.getName();
            }
        }
        throw new KDBizException("column not found: " + t.getAlias() + "." + col);
    }

    private static int insert(EntityType t, String[] cols, Object[] values) {
        Object id = values[values.length - 1];
        DynamicObject row = ORM.query(t.getName(), null).stream()
                .filter(r -> String.valueOf(id).equals(String.valueOf(r.getPkValue()))).findFirst().orElse(null);
        if (row == null) {
            row = (DynamicObject) t.createInstance();
            ORM.rows(t.getName()).add(row);
        }
        for (int i = 0; i < cols.length; i++) {
            row.set(field(t, cols[i]), values[i]);
        }
        return 1;
    }

    private static int update(EntityType t, String sets, String where, Object[] values) {
        int p = 0;
        List<String[]> assigns = new ArrayList<>();
        for (String a : sets.split(",")) {
            String[] kv = a.split("=");
            assigns.add(new String[] {field(t, kv[0]), kv[1].trim()});
        }
        Object[] setValues = new Object[assigns.size()];
        for (int i = 0; i < setValues.length; i++) {
            String v = assigns.get(i)[1];
            setValues[i] = "?".equals(v) ? values[p++] : v.replace("'", "");
        }
        String[] conds = where.split("(?i) and ");
        String[] condFields = new String[conds.length];
        Object[] condValues = new Object[conds.length];
        for (int i = 0; i < conds.length; i++) {
            condFields[i] = field(t, conds[i].split("=")[0]);
            condValues[i] = values[p++];
        }
        int n = 0;
        for (DynamicObject row : ORM.rows(t.getName())) {
            boolean hit = true;
            for (int i = 0; i < conds.length; i++) {
                hit = hit && String.valueOf(condValues[i]).equals(String.valueOf(row.get(condFields[i])));
            }
            if (hit) {
                for (int i = 0; i < setValues.length; i++) {
                    row.set(assigns.get(i)[0], setValues[i]);
                }
                n++;
            }
        }
        return n;
    }
}
