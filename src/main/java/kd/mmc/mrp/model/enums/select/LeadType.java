package kd.mmc.mrp.model.enums.select;

/** How a material's lead time is taken: fixed days, or days that grow with the quantity. */
public enum LeadType {
    FIXED("1"), DYNAMIC("2");

    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
