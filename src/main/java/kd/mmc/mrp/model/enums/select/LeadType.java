package kd.mmc.mrp.model.enums.select;

public enum LeadType {
}
