package kd.mmc.mrp.integrate.entity;

import java.util.Map;
import java.util.Set;

import kd.mpscmm.msplan.business.inventory.InvLevel;

/** The inventory levels of the run and the orgs of each material that have one. */
public class InventoryModel {
    private final InvLevel invLevel;
    private final Map<Long, Set<Long>> mtOrgs;

    public InventoryModel(InvLevel invLevel, Map<Long, Set<Long>> mtOrgs) {
        this.invLevel = invLevel;
        this.mtOrgs = mtOrgs;
    }

    public InvLevel getInvLevel() {
        return invLevel;
    }

    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        return mtOrgs;
    }
}
