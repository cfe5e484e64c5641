package kd.mmc.mrp.model.enums.strategy;

/** The material's attribute, as the plan info stores it. */
public enum MaterialAttribute {
    PHANTOMPART(10020), FABRICATEDPART(10030), PURCHASEDPART(10040), EXTERNALPROCESSINPART(10050),
    STORAGEPART(10060), OTHER(10070);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
