package kd.mmc.mrp.model.enums;

public enum EnvCfgItem {
}
