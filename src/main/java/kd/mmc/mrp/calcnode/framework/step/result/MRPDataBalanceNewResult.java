package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

/** The new balance step's result: the collaborations and the safe inventory statistics by org. */
public class MRPDataBalanceNewResult extends MRPDataBalanceResult {
    private final HashMap<String, SafeInvStatistics> safeInvs;

    public MRPDataBalanceNewResult(List<RequireRowData> collaborates, HashMap<String, SafeInvStatistics> safeInvs) {
        super(collaborates);
        this.safeInvs = safeInvs;
    }

    public HashMap<String, SafeInvStatistics> getSafeInvs() {
        return safeInvs;
    }
}
