package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/** Finds the supplies that a requirement may take, and the BOM of a requirement's material. */
public class DataMatchUtils {
    private DataMatchUtils() {
    }

    /**
     * The free supplies of the requirement's material whose match columns (the requirement
     * model's match fields) hold the requirement's values; an empty supply value matches when
     * nullValueMatch is set. Outside the centre warehouse pass the supply org must be the
     * requirement's supply org.
     */
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx,
            boolean nullValueMatch) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        RequireDataModel model = ctx.getService(RequireDataModel.class);
        Set<String> matchFields = model.getMatchFields();
        String material = String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
        String org = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < supplyTbl.size(); i++) {
            if (supplyTbl.isLock(i) || !material.equals(String.valueOf(supplyTbl.getValue(SupplyField.MATERIAL.getName(), i)))) {
                continue;
            }
            if (!isCenterWarehouseCycle && !org.equals(String.valueOf(supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), i)))) {
                continue;
            }
            boolean match = true;
            for (String f : matchFields) {
                Object s = supplyTbl.getValue(f, i);
                Object r = requireData.getValue(f);
                if (s == null ? !nullValueMatch && r != null : !String.valueOf(s).equals(String.valueOf(r))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                res.add(i);
            }
        }
        return res;
    }

    /** The first BOM row of the requirement's material, -1 when it has none. */
    public static int findBOM(IMRPEnvProvider ctx, StringBuilder keyBuffer, HashMap<String, Integer> cache, RowData requireData) {
        keyBuffer.setLength(0);
        keyBuffer.append(requireData.getValue(RequireField.MATERIAL.getName()));
        return cache.computeIfAbsent(keyBuffer.toString(), k -> {
            BOMDataTable bom = ctx.bomDatas();
            for (int i = 0; i < bom.size(); i++) {
                if (k.equals(String.valueOf(bom.getValue(RequireField.MATERIAL.getName(), i)))) {
                    return i;
                }
            }
            return -1;
        });
    }

    /** The BOM rows (one per entry) of a BOM, as a new list. */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, HashMap<String, List<Integer>> cache, String bomFID) {
        List<Integer> rows = cache.computeIfAbsent(bomFID, k -> {
            BOMDataTable bom = ctx.bomDatas();
            List<Integer> res = new ArrayList<>();
            for (int i = 0; i < bom.size(); i++) {
                if (k.equals(String.valueOf(bom.getValue(BOMField.BOMID.getName(), i)))
                        && bom.getValue(BOMField.CHILDMATERIAL.getName(), i) != null) {
                    res.add(i);
                }
            }
            return res;
        });
        return new ArrayList<>(rows);
    }
}
