/*
 * Builds the calculation's error codes anew on each call. Each message holds one %s for the caller
 * to fill with the failing step or quantity.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.exception.ErrorCode;

/** Error codes of the calculation. */
public final class Errors {

    private Errors() {
    }

    public static ErrorCode getThreadCycleError() {
        return new ErrorCode("MRP_THREAD_CYCLE_ERROR", "Calculation step failed: %s");
    }

    public static ErrorCode getDetailExceededQtyError() {
        return new ErrorCode("MRP_DETAIL_EXCEEDED_QTY", "Quantity exceeds the allowed range: %s");
    }
}
