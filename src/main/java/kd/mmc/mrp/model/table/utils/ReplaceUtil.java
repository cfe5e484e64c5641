package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/** Replace materials: requirements that may be met by the supplies of other materials of their replace group. */
public class ReplaceUtil {
    private ReplaceUtil() {
    }

    /** Records the requirement row in the replace struct under its material. */
    public static void initRequireData4Replace(ReplaceStruct struct, RequireRowData row) {
        struct.getReplaceMs().add(new ReplaceMaterialStruct(String.valueOf(row.getValue(RequireField.MATERIAL.getName())),
                row.toMap()));
    }

    public static void initRequireData4ReplaceByAuxProperty(IMRPEnvProvider ctx, ReplaceStruct struct, RequireRowData row) {
        initRequireData4Replace(struct, row);
    }

    /** Orders the supplies by the replace priority of their material (the struct's order). */
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl, List<Integer> supplys, ReplaceStruct struct) {
        List<String> order = new ArrayList<>();
        for (ReplaceMaterialStruct m : struct.getReplaceMs()) {
            order.add(m.getMaterial());
        }
        List<Integer> res = new ArrayList<>(supplys);
        res.sort((a, b) -> Integer.compare(rank(order, supplyTbl.getValue(SupplyField.MATERIAL.getName(), a)),
                rank(order, supplyTbl.getValue(SupplyField.MATERIAL.getName(), b))));
        return res;
    }

    private static int rank(List<String> order, Object material) {
        int i = order.indexOf(String.valueOf(material));
        return i < 0 ? order.size() : i;
    }

    /**
     * After a replace requirement took its supplies: the requirement keeps what it took; a
     * shortfall stays on it. Returns the requirements to record.
     */
    public static List<RequireRowData> replaceOp(List<RequireRowData> unFullRequires, SupplymentDataTable supplyTbl,
            RequireRowData requireData, IMRPEnvProvider ctx) {
        java.math.BigDecimal rQty = requireData.getNewQrequireQty() != null ? requireData.getNewQrequireQty()
                : MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        for (Integer s : requireData.getOccupys()) {
            rQty = rQty.subtract(MRPUtil.toBigDecimal(supplyTbl.getValue(SupplyField.QTY.getName(), s)));
        }
        requireData.setNewQrequireQty(rQty.max(BigDecimal.ZERO));
        supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
        List<RequireRowData> res = new ArrayList<>();
        res.add(requireData);
        return res;
    }
}
