package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;

/** The plan program of the run: inventory plan kinds, reserve, on-way transfer orgs, supply orgs, WIP mapping. */
public class PlanModel {
    private final boolean reorderPoint;
    private final boolean maxMinInventory;
    private final boolean reserve;
    private final String ocpWeakReserve;
    private final Set<String> onWayTransferOrgs;
    /** "requireOrg#material" to the supply orgs of that requirement. */
    private final Map<String, SupplyOrgTypeStruct> supplyOrgTypes = new HashMap<>();
    /** Supply field to requirement field, for WIP supplies turned into requirements. */
    private final Map<String, String> wipSupply2Require = new HashMap<>();

    public PlanModel(boolean reorderPoint, boolean maxMinInventory, boolean reserve, String ocpWeakReserve,
            Set<String> onWayTransferOrgs) {
        this.reorderPoint = reorderPoint;
        this.maxMinInventory = maxMinInventory;
        this.reserve = reserve;
        this.ocpWeakReserve = ocpWeakReserve;
        this.onWayTransferOrgs = onWayTransferOrgs;
    }

    public boolean isReorderPoint() {
        return reorderPoint;
    }

    public boolean isMaxMinInventory() {
        return maxMinInventory;
    }

    public boolean isReserve() {
        return reserve;
    }

    public String getOcpWeakReserve() {
        return ocpWeakReserve;
    }

    public boolean isOnWayTransfer(String orgId) {
        return onWayTransferOrgs.contains(orgId);
    }

    /** The supply orgs of the requirement org for the material (an empty struct when none are set). */
    public SupplyOrgTypeStruct getSupplyOrgTypeRelations(String requireOrg, String material) {
        return supplyOrgTypes.computeIfAbsent(requireOrg + "#" + material, k -> new SupplyOrgTypeStruct());
    }

    public Map<String, String> getWipSupply2Require() {
        return wipSupply2Require;
    }
}
