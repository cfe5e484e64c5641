package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** A failure of the MRP calculation with its error code. */
public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode code, Object... args) {
        super(null, code, args);
    }
}
