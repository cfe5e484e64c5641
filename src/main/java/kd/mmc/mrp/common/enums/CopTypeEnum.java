package kd.mmc.mrp.common.enums;

/** The cooperation (outsourcing) types of a BOM entry. */
public enum CopTypeEnum {
    WHOLE("1"), PROCESS("2");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of that value, or null when the entry is not outsourced. */
    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }
}
