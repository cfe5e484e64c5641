package kd.mmc.mrp.calcnode.framework.step.result;

import kd.mmc.mrp.framework.step.IMRPResult;

/** The result of the BOM explosion step; the dependent requirements themselves go into the requirement table. */
public class DependentReqResult implements IMRPResult {
}
