/*
 * Builds the string keys under which a run's data sits in the MRP cache by joining a fixed prefix
 * and ids with "#". Data keys have no prefix, so splitDataKey can read event id, model id and
 * material id back by position. The other keys start with a word naming what they hold. NODE_ID is
 * drawn at random once, when the class loads, so each process gets its own.
 */
package kd.mmc.mrp.framework.consts;

import java.util.UUID;

/** Keys under which a run keeps its data in the MRP cache, and this node's id. */
public final class MRPRuntimeConsts {

    /** The id of this calculation node, given once per process. */
    public static final String NODE_ID = UUID.randomUUID().toString();

    /**
     * Ids that contain "#" would shift the fields that splitDataKey returns.
     */
    private static final String SEP = "#";

    private MRPRuntimeConsts() {
    }

    /** Sub key of one event's rows of one model (and material); splitDataKey gives [event id, model id] back. */
    public static String getDataKey(String eventId, String modelId, String materialId) {
        // For example, ("e1", "m1", "mat9") gives "e1#m1#mat9", and a null material is appended as
        // "null".
        return eventId + SEP + modelId + SEP + materialId;
    }

    public static String[] splitDataKey(String dataKey) {
        // The limit of -1 keeps trailing empty fields. "e1#m1#" splits into three parts, "e1",
        // "m1" and "", rather than two, so index 1 is always the model id.
        return dataKey.split(SEP, -1);
    }

    /**
     * Holds the column names of the rows that a fetch put into the cache for this event and model;
     * MRPEnvProvider reads it back to name restored values.
     */
    public static String getMetaKey(String eventId, String modelId) {
        return "meta" + SEP + eventId + SEP + modelId;
    }

    public static String getMetaColsKey(String eventId, String modelId) {
        return "metacols" + SEP + eventId + SEP + modelId;
    }

    public static String getSeparateKey(String eventId, String modelId) {
        return "separate" + SEP + eventId + SEP + modelId;
    }

    public static String getRowCountKey(String eventId, String modelId) {
        return "rowcount" + SEP + eventId + SEP + modelId;
    }

    public static String getQueryModelRowCountKey(String modelId) {
        return "modelrowcount" + SEP + modelId;
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return "modeltimecost" + SEP + modelId;
    }

    public static String getMetaDynamicInfoKey(String ctxId, String key) {
        return "metadynamic" + SEP + ctxId + SEP + key;
    }

    public static String getSelectBillDataKey(String ctxId, String modelId) {
        return "selectbill" + SEP + ctxId + SEP + modelId;
    }

    public static String getReplaceKey(String bomId, String replaceId) {
        return "replace" + SEP + bomId + SEP + replaceId;
    }

    public static String getPlanOrderSplitKey(String ctxId, String materialId) {
        return "planorder" + SEP + ctxId + SEP + materialId;
    }

    public static String getBalanceSplitKey(String ctxId, String materialId) {
        return "balance" + SEP + ctxId + SEP + materialId;
    }

    public static String getReserveSplitKey(String ctxId, String materialId) {
        return "reserve" + SEP + ctxId + SEP + materialId;
    }

    public static String getReserveRecordSplitKey(String ctxId, String materialId) {
        return "reserverecord" + SEP + ctxId + SEP + materialId;
    }

    public static String getMaterialKey4ReserveRemovePo(String ctxId, String materialId) {
        return "reserveremovepo" + SEP + ctxId + SEP + materialId;
    }
}
