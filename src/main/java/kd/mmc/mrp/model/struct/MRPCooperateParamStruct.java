package kd.mmc.mrp.model.struct;

public class MRPCooperateParamStruct {
}
