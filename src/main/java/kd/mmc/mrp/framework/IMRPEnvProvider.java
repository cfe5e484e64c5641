/*
 * Gives the steps of a run one shared state: the requirement, supply, BOM and balance tables, the
 * calendars, the settings and the run's caches. Steps take it in their constructor and fetch the
 * requirement, supply and balance tables from it where they use them, rather than keeping their
 * own copies, and MRPCacheManager keys each run's entry by its context id.
 */
package kd.mmc.mrp.framework;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/** The context of one MRP run: its settings, its tables, the MRP cache and its event manager. */
public interface IMRPEnvProvider {

    /** Reads the rows of a model (an entity of the store) grouped by material. */
    interface DataFetcher {
        DynamicRowSet fetchDatas(String modelId, Set<String> keyCols, String filter, boolean isSupply);
    }

    /** Turns the balance's mappings into planned orders. */
    interface MappingSaver {
        ArrayList<HashMap<String, Object>> saveMapping(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings);
    }

    /** Flexible (auxiliary) property values of the rows. */
    interface FlexDataTable {
        void loadFlexValues();
    }

    /**
     * Keys the run's MRPCacheManager entry, which clearCache removes, and tags the timing line
     * each step logs in execute.
     */
    String getMRPContextId();

    String getRunLogNumber();

    Object getCfgValue(EnvCfgItem item);

    IMRPEventManager getMQManager();

    <T> T getService(Class<T> type);

    void restore(String mrpContextId);

    void restoreBOM();

    void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows, boolean isRequire);

    void setCurrentResolveMaterial(String materialId);

    void setShutdown();

    boolean isShutdown();

    void tearDown();

    void onMasterLost();

    void testEnvStatus();

    DataFetcher createDataFetcher();

    MappingSaver createMappingSaver();

    MergeDataTable createMergeTable(String ruleId);

    /**
     * MRPMDataBalanceStep reads priority levels, dates and locks from this table, and MRPMergeRule
     * clears it, refills its source rows and relocks the rows that were locked before.
     */
    RequirementDataTable requireDatas();

    /**
     * Supplies taken in the balance are locked here to the row index of the requirement that took
     * them; a supply larger than the shortage is first split so only the used part is taken.
     */
    SupplymentDataTable supplyDatas();

    BOMDataTable bomDatas();

    /**
     * Holds the requirement-to-supply mappings that the balance records as EQUAL or LESS; the
     * inventory plan step works through its unvisited mappings.
     */
    DataBalanceTable calcBalanceDetails();

    /**
     * Calendars are cached per pair of supply org and requirement org, each created on first use.
     */
    MRPWorkCalendarManager dateManager();

    FlexDataTable getFlexDataTable();

    Set<Long> getAllPlanTags();

    String[] getPlanTagInfo(String planTagId);

    Object getCustomParams(String key);

    Object getLocalParams(String key);

    void putLocalParam(String key, Object value);

    String[] getMaterialDataById(String materialId);

    HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, HashMap<String, Object> extendValues);

    OORBillResolveStrategy getOORDataResolveStrategy();

    PriorityLevelCalcMode getPriorityLevelCalcMode();

    HashMap<String, SupplyStruct> getPriorityRelations();

    int[] getSupplyPrioritys();

    String getRelatedSupplyBillType(int materialAttr);

    Map<String, Set<String>> getRemovePlanOrders();

    HashSet<String> getRequirorgs();

    Map<String, List<Map<String, Object>>> getReserveCacheData();

    Map<String, Object> getRichQtyMap();

    Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings();

    Map<String, Object> getSpecialCycleCache();

    Map<String, BillSplitStrategy> strategys();

    MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialId);

    List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> supplys, String strategy, boolean isCenterWarehouseCycle);

    Date getPlanDate();

    long getPlanTs();

    int getPlanOutLook();

    String getPlanOrgId();

    boolean isAllowPast();

    boolean isReplace();

    boolean isYield();

    void loadRequireMaterialExtProps();

    void loadSupplyMaterialExtProps();

    /** The requirements that the supply orgs of the given short requirements take over, to be balanced there. */
    List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requires);
}
