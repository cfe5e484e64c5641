package kd.mmc.mrp.model.enums;

public class DefaultField {
}
