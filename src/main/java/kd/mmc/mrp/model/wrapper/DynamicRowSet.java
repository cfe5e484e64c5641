package kd.mmc.mrp.model.wrapper;

import java.util.ArrayList;
import java.util.HashMap;

/** Fetched rows: the column names, and the rows grouped by key (the material). */
public class DynamicRowSet {
    private final String[] metas;
    private final HashMap<String, ArrayList<Object[]>> rows;

    public DynamicRowSet(String[] metas, HashMap<String, ArrayList<Object[]>> rows) {
        this.metas = metas;
        this.rows = rows;
    }

    public String[] getMetas() {
        return metas;
    }

    public HashMap<String, ArrayList<Object[]>> getRows() {
        return rows;
    }
}
