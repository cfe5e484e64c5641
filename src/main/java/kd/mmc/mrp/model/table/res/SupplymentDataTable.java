package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The supply rows of the materials being calculated, and the reserves that tie supplies to
 * requirements: a matrix of ReserveData by requirement row (bill entry id) and supply column
 * (bill entry id).
 */
public class SupplymentDataTable extends DataTable {
    private ReserveData[][] reserveDatas = new ReserveData[0][0];
    private final Map<String, Integer> r2Row = new HashMap<>();
    private final Map<String, Integer> s2Col = new HashMap<>();
    private final Map<String, ReserveData> s2Reserve = new HashMap<>();

    public SupplymentDataTable() {
        super(SupplyField.values(), CommonField.values());
    }

    public List<RowData> fetchRow(List<Integer> idxs) {
        return fetchRow(idxs, false);
    }

    /** The rows; with copy, rows holding a copy of the values as they are now. */
    public List<RowData> fetchRow(List<Integer> idxs, boolean copy) {
        List<RowData> res = new ArrayList<>(idxs.size());
        for (Integer r : idxs) {
            RowData row = fetchRow(r.intValue());
            res.add(copy ? new RowData(r, colIdx, row.getValues().clone()) : row);
        }
        return res;
    }

    /**
     * Builds the reserve matrix from reserve rows {requirement bill entry id, supply bill entry id,
     * reserved qty, weak reserved qty}.
     */
    public void initReserveMapping(RequirementDataTable requires, List<Object[]> reserves) {
        clearReserveDataCache();
        if (reserves == null) {
            return;
        }
        for (Object[] r : reserves) {
            r2Row.putIfAbsent(String.valueOf(r[0]), r2Row.size());
            s2Col.putIfAbsent(String.valueOf(r[1]), s2Col.size());
        }
        reserveDatas = new ReserveData[r2Row.size()][s2Col.size()];
        for (Object[] r : reserves) {
            ReserveData data = new ReserveData(MRPUtil.toBigDecimal(r[2]),
                    r.length > 3 ? MRPUtil.toBigDecimal(r[3]) : BigDecimal.ZERO);
            reserveDatas[r2Row.get(String.valueOf(r[0]))][s2Col.get(String.valueOf(r[1]))] = data;
            s2Reserve.put(String.valueOf(r[1]), data);
        }
    }

    public ReserveData[][] getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public void clearReserveDataCache() {
        reserveDatas = new ReserveData[0][0];
        r2Row.clear();
        s2Col.clear();
        s2Reserve.clear();
    }

    /** Puts the supplies reserved for the requirement first, keeping the order otherwise. */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData require) {
        Integer row = r2Row.get(String.valueOf(require.getValue(RequireField.BILLENTRYID.getName())));
        if (row == null) {
            return supplys;
        }
        List<Integer> reserved = new ArrayList<>();
        List<Integer> others = new ArrayList<>();
        for (Integer s : supplys) {
            Integer col = s2Col.get(String.valueOf(getValue(SupplyField.BILLENTRYID.getName(), s)));
            (col != null && reserveDatas[row][col] != null ? reserved : others).add(s);
        }
        reserved.addAll(others);
        return reserved;
    }
}
