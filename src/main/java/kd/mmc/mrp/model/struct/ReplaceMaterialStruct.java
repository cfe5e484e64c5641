package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.Map;

/** One material of a replace group, with the requirement row values made for it. */
public class ReplaceMaterialStruct implements Serializable {
    private static final long serialVersionUID = 1L;
    private String material;
    private Map<String, Object> requireRowData;

    public ReplaceMaterialStruct(String material, Map<String, Object> requireRowData) {
        this.material = material;
        this.requireRowData = requireRowData;
    }

    public String getMaterial() {
        return material;
    }

    public Map<String, Object> getRequireRowData() {
        return requireRowData;
    }
}
