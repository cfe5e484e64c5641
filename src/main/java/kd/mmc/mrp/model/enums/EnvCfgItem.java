package kd.mmc.mrp.model.enums;

/** The run's settings; each has the value used when the run log does not set it. */
public enum EnvCfgItem {
    USE_DISTRIBUTION_MODE(Boolean.FALSE),
    RECORD_DETAIL_LOG("0"),
    PLAN_ORDER_SAVE_BATCH(Integer.valueOf(500)),
    INV_LEVEL_CALC(Boolean.FALSE),
    ENABLE_MATERIAL_EXT_PROPS(Boolean.FALSE),
    SAFE_INV_REQUIRE_APPLY_MODE(""),
    MRP_BALANCE_TYPE(""),
    REQUIRE_BILL_DATE_ADJUST_TYPE(""),
    BOM_EXPAND_SETTINGS("");

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Turns a stored text into the type of the default value. */
    public Object parse(Object value) {
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString();
        if (defaultValue instanceof Boolean) {
            return "1".equals(s) || Boolean.parseBoolean(s);
        }
        if (defaultValue instanceof Integer) {
            return Integer.valueOf(s);
        }
        return s;
    }
}
