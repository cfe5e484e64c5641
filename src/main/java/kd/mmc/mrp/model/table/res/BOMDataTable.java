package kd.mmc.mrp.model.table.res;

import java.util.HashMap;

import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataTable;

/** The BOM rows of the materials being calculated, and the replace groups of their entries by BOM and replace plan. */
public class BOMDataTable extends DataTable {
    private final HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>();

    public BOMDataTable() {
        super(BOMField.values());
    }

    public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }
}
