package kd.mmc.mrp.exception;

public class MRPBizException {
}
