package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.List;

import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.table.RequireRowData;

/** The balance step's result: the requirements handed to collaborating orgs, to be balanced again. */
public class MRPDataBalanceResult implements IMRPResult {
    private final List<RequireRowData> collaborates;

    public MRPDataBalanceResult(List<RequireRowData> collaborates) {
        this.collaborates = collaborates;
    }

    public List<RequireRowData> getCollaborates() {
        return collaborates;
    }
}
