package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/** Creates the context of an MRP run from its run log. */
public class MRPIntegrateFactory {
    private MRPIntegrateFactory() {
    }

    public static IMRPEnvProvider initEnv(DynamicObject runLog) {
        return new MRPEnvProvider(runLog);
    }
}
