/*
 * Holds only string constants, and each value is the lower-case, underscore-separated form of its
 * constant's name, such as KEY_MODEL_ID to model_id. The class keeps nothing else and cannot be
 * instantiated, so code uses the constants only through the class name. Since each string is the
 * key itself, two constants given the same text would be taken for one key, and so every value
 * here is distinct.
 */
package kd.mmc.mrp.model.enums;

/** Keys of the parameters that the MRP events carry and of the values shared between threads. */
public final class MultiThreadCacheKey {

    /**
     * Private so that no instance exists; the class is only a holder of constants.
     */
    private MultiThreadCacheKey() {
    }

    public static final String KEY_CUSTOM_CLASS_NAME = "custom_class_name";
    public static final String KEY_DETAILS = "details";
    public static final String KEY_IS_SELECT_MATERIAL_PLAN = "is_select_material_plan";
    public static final String KEY_LLC = "llc";
    /**
     * The start and end indexes form a pair, so code that sets one of them is expected to set the
     * other.
     */
    public static final String KEY_MAPPING_END_IDX = "mapping_end_idx";
    public static final String KEY_MAPPING_START_IDX = "mapping_start_idx";
    public static final String KEY_MATERIAL_ID = "material_id";
    public static final String KEY_MATERIAL_ID_BY_GROUP = "material_id_by_group";
    public static final String KEY_MATERIAL_ROWS = "material_rows";
    public static final String KEY_MODEL_ID = "model_id";
    public static final String KEY_PO_HEAD_ID = "po_head_id";
    public static final String KEY_REPLY_DC = "reply_dc";
    public static final String KEY_REPLY_RANDOM = "reply_random";
    public static final String KEY_REPLY_RC = "reply_rc";
    public static final String KEY_REPLY_SAVE_COUNT = "reply_save_count";
    public static final String KEY_REPLY_SC = "reply_sc";
    public static final String KEY_REPLY_TS = "reply_ts";
    public static final String KEY_RES_CUSTOM_FILTER = "res_custom_filter";
    public static final String KEY_SERVICE_EXCEPTION = "service_exception";
    public static final String KEY_SERVICE_EXCEPTION_DETAIL = "service_exception_detail";
    public static final String KEY_SERVICE_OK = "service_ok";
}
