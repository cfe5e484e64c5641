package kd.mmc.mrp.framework.consts;

public class Errors {
}
