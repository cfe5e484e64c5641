package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

/** The supply orgs (by id) of a requirement org for a material attribute. */
public class SupplyOrgTypeStruct {
    private final Map<String, OrgSupplyStruct> map = new LinkedHashMap<>();

    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
