package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPReqOrgMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

import org.apache.log4j.Logger;

/**
 * 平衡计算、计划订单、物料明细输出
 */
public class MRPDataBalanceResolver implements IEventResolver {

  private static Logger logger = Logger.getLogger(MRPDataBalanceResolver.class);

  protected int llc;
  protected String materialId;
  protected List<String> groupMIds;
  protected RequirementDataTable requireTbl;
  protected SupplymentDataTable supplyTbl;
  protected IMRPEnvProvider ctx;
  protected MRPEvent event;
  protected int requireCount, supplyCount, dependentCount;
  private String threadName;
  protected PlanOrderCreateResult result;
  protected String outputType;
  private List<Object[]> reserveDatas;

  private boolean setup() {

    requireTbl.clear();
    supplyTbl.clear();
    ctx.calcBalanceDetails().getMappings().clear();

    this.reserveDatas = new ArrayList<>(16);
    // 合并计算时逐个物料加载数据
    if (groupMIds != null) {
      for (String mId : groupMIds) {
        this.materialId = mId;
        setupSingle();
      }
    } else {
      setupSingle();
    }
    return requireCount != 0 || supplyCount != 0 || isInvLevelMaterial(this.ctx, Long.valueOf(this.materialId));
  }

  private void setupSingle() {
    requireTbl.setLLC(llc);
    Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId);
    if (map != null) {
      for (Entry<String, String> entry : map.entrySet()) {
        String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
        ctx.restoreTableDatas(splits[0], splits[1], materialId,
            JSON.parseArray(entry.getValue(), Object[].class), true);
      }
    }

    this.event.setParam(MultiThreadCacheKey.KEY_REPLY_RC, ctx.requireDatas().size());

    map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);
    if (map != null) {
      for (Entry<String, String> entry : map.entrySet()) {
        String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
        ctx.restoreTableDatas(splits[0], splits[1], materialId,
            JSON.parseArray(entry.getValue(), Object[].class), false);
      }
    }

    this.event.setParam(MultiThreadCacheKey.KEY_REPLY_SC, ctx.supplyDatas().size());

    String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), materialId);
    String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "reserve_record", cacheKey);
    if (StringUtils.isNotBlank(jsonStr)) {
      this.reserveDatas.addAll(JSON.parseArray(jsonStr, Object[].class));
    }

    requireCount += requireTbl.size();
    supplyCount += supplyTbl.size();
    ctx.getFlexDataTable().loadFlexValues();
    handleDUNMaterial();
  }

  /**
   * 判断物料参与库存计划吗
   *
   * @param ctx
   * @param materialId
   * @return boolean
   */
  private boolean isInvLevelMaterial(IMRPEnvProvider ctx, Long materialId) {
    PlanModel pm = ctx.getService(PlanModel.class);
    InventoryModel invModel = ctx.getService(InventoryModel.class);
    InvLevel invLevel = invModel.getInvLevel();
    Map<Long, Set<Long>> mtOrgsMap = invModel.getMtOrgsFromCache();

    boolean isReorderPoint = pm.isReorderPoint() && invLevel != null;
    boolean isMaxMin = pm.isMaxMinInventory() && invLevel != null;
    if (!isReorderPoint && !isMaxMin) {
      return false;
    }

    Set<Long> orgs = mtOrgsMap.get(materialId);
    if (orgs != null) {
      // 集合有交集返回true
      return !Collections.disjoint(orgs, MRPUtil.setStringParseLong(ctx.getRequirorgs()));
    }
    return false;
  }

  protected boolean handleDUNMaterial() {
    return false;
  }

  @Override
  public void execute(MRPEvent event, IMRPEnvProvider envProvider) {

    this.threadName = Thread.currentThread().getName();
    long start = System.currentTimeMillis();
    try {

      // 合并计算物料id
      Object tmp = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
      if (tmp != null) {
        this.groupMIds = JSON.parseArray(tmp.toString(), String.class);
      }

      this.llc = Integer.parseInt(event.getParam(MultiThreadCacheKey.KEY_LLC).toString());
      this.materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
      this.event = event;
      this.ctx = MRPUtil.clone(envProvider);
      this.requireTbl = ctx.requireDatas();
      this.supplyTbl = ctx.supplyDatas();

      if (!setup()) {
        return;
      }

      RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
      this.outputType = requireDataModel.getOutputType();

      StringBuilder sb = new StringBuilder();
      sb.append("MRPCalcWorker[eid=").append(event.getEventId())
              .append(", mid=").append(this.materialId)
              .append(", rc=").append(this.requireCount)
              .append(", sc=").append(this.supplyCount)
              .append(", llc=").append(this.llc)
              .append(']');

      sb.append(" start at ").append(new Date().toLocaleString());
      sb.append(this.threadName);
      Thread.currentThread().setName(sb.toString());

      ctx.getReserveCacheData().clear();

      innerexecute();

      event.setParam(MultiThreadCacheKey.KEY_REPLY_DC, ctx.requireDatas().size());

    } finally {
      Thread.currentThread().setName(this.threadName);
      long resolverTime = System.currentTimeMillis() - start;
      if (resolverTime > 10000) {
        logger.warn(String.format(
                "mrprunner-slowcal-worker-info :ctxid: %s, mrprunner-event-resolve(%s), evtid: %s,materialId:%s, timecost: %s",
                event.getMrpContextId(), event.getClass().getName(), event.getEventId(), this.materialId, (System.currentTimeMillis() - start) / 1000));
      }
    }
  }

  private void innerexecute() {
    long redisAccTime = 0; //慢计算日志 redis耗时
    long start = System.currentTimeMillis();
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-setup requiresize: %s, llc: %s, supplysize: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), ctx.requireDatas().size(), llc, ctx.supplyDatas().size(), materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();

    List<RequireRowData> requires;

    ctx.loadSupplyMaterialExtProps();

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-loadSupplyMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    if ("REQUIRE_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
      start = System.currentTimeMillis();
      executeSafeInvRequireAdvanceStep();

      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-executeSafeInvRequireAdvanceStep llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }
    }

    start = System.currentTimeMillis();

    new MRPYieldCal(ctx, 0).execute(); 

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-MRPYieldCal llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    supplyTbl.initReserveMapping(requireTbl, this.reserveDatas);
    this.reserveDatas = null;

    while (true) {


      start = System.currentTimeMillis();
      ctx.testEnvStatus();
      redisAccTime += System.currentTimeMillis() - start; //慢计算日志
      start = System.currentTimeMillis();
      ctx.loadRequireMaterialExtProps();
      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-loadRequireMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }

      start = System.currentTimeMillis();
      executeCalQty4SupplyOrg();

      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-MRPCalQty4SupplyOrg llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }

      start = System.currentTimeMillis();
      MRPMergeRule mergeRule = new MRPReqOrgMergeRule(ctx);
      mergeRule.execute();

      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-MRPMergeRule llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }

      start = System.currentTimeMillis();

      executeRequirePriorityStep();

      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-MRPMReuqirePriorityLevelCalcStep llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }

      start = System.currentTimeMillis();
      MRPDataBalanceResult bResult = executeBalanceStep();
      if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
        logger.warn(String.format("ctxid: %s, mrprunner-executeBalanceStep llc: %s, mid: %s, timecost: %s(ms)",
            ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
      }

      start = System.currentTimeMillis();
      // 物料间计划转移处理：锁定现有需求数据
      ctx.requireDatas().lockAll();
      requires = bResult.getCollaborates();
      if (requires != null && !requires.isEmpty()) {
        // 填充协同需求数据，再次循环计算
        ctx.requireDatas().fill(requires.toArray(new RowData[0]));
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
          logger.warn(String.format("ctxid: %s, llc: %s, collaborate bill count: %s", ctx.getMRPContextId(), llc, requires.size()));
        }
      }
      if (requires == null || requires.isEmpty()) {
        break;
      }
    }

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-mrpdatabalanceresolver-cacheacctime llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, redisAccTime));
    }

    saveDatas();

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-saveDatas llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }
    System.gc();
  }

  protected void executeRequirePriorityStep() {

    PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();

    if (ctx.requireDatas().size() > 0) {
      if (llc != 0 && PriorityLevelCalcMode.RECALC != plcm) {
        /**
         * 非重算模式下，仅继承模式执行优先级计算
         */
        if (PriorityLevelCalcMode.INHERIT == plcm) {
          MRPMReuqirePriorityLevelCalcStep requirePriorityLevelCalcStep = new MRPMReuqirePriorityLevelCalcStep(ctx, true);
          requirePriorityLevelCalcStep.execute();
        }
      } else {
        MRPMReuqirePriorityLevelCalcStep requirePriorityLevelCalcStep = new MRPMReuqirePriorityLevelCalcStep(ctx);
        requirePriorityLevelCalcStep.execute();
      }
    }

  }

  protected void executeCalQty4SupplyOrg() {

    new MRPCalQty4SupplyOrg(ctx).execute();

  }


  /**
   * 计算物料净需求量，更新需求数量
   *
   * @param mapping DataBalanceTable.RSMapping
   */
  private void calcNetDemand(DataBalanceTable.RSMapping mapping) {
    BigDecimal rQty = MRPUtil.toBigDecimal(mapping.getRequire().
        getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()));
    if (mapping.getSupplys() != null) {
      for (RowData s : mapping.getSupplys()) {
        rQty = rQty.subtract(MRPUtil.toBigDecimal(
            s.getValue(DefaultField.SupplyField.QTY.getName())));
      }
    }
    mapping.setrQty(rQty);

    if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
      mapping.setMt(DataBalanceTable.MatchType.EQUAL);
    } else if (!ctx.isAllowPast()) {
      RequireRowData require = mapping.getRequire();
      Long date = (Long) require.getValue(
          DefaultField.RequireField.DATE.getName());
      String supplyOrgId = String.valueOf(
          require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
      String requireProductOrgUnitID = String.valueOf(
          require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
      OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
      int mt = MRPUtil.convert(require.getValue(
          DefaultField.RequireField.MATERIALATTR.getAlias()),
          MaterialAttribute.OTHER.getValue());
      if (!ctx.isAllowPast() && date <= ctx.getPlanDate().getTime()) {
        if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {

          if (!ctx.isAllowPast() && date <= ctx.getPlanDate().getTime()) {
            date = sOcm.getDate(ctx.getPlanDate(), false).getTimeInMillis();
          } else {
            // 将日期跳转到往后的一个工作日
            date = sOcm.getDate(ctx.getPlanDate(), true).getTimeInMillis();
          }
        } else {
          date = ctx.getPlanDate().getTime();
        }
      } else {
        date = sOcm.getDate(new Date(date), true).getTimeInMillis();
      }
      require.update(DefaultField.RequireField.DATE.getName(), date);
      changeMatchType(mapping);
    } else {
      changeMatchType(mapping);
    }
  }

  private void changeMatchType(DataBalanceTable.RSMapping mapping) {

    RequireRowData requireData = mapping.getRequire();
    String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
    //有异常的不需要改
    if (!mapping.getSupplys().isEmpty() && mapping.getMt() == DataBalanceTable.MatchType.EQUAL && !MRPUtil.hasException(exp)) {
      mapping.setMt(DataBalanceTable.MatchType.LESS);
    }
  }

  private BigDecimal calcYield(BigDecimal rQty, RequireRowData require) {
    // 计算损耗率
    BigDecimal yield = BigDecimal.ONE;
    if (ctx.isYield()) {
      Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
      yield = MRPUtil.toBigDecimal(myield);
    }
    // 计算数量
    return MRPUtil.calcYield(yield, require.getValue(
        DefaultField.RequireField.BASEUNIT.getName()), rQty, ctx, false);
  }

  protected void calQty(List<DataBalanceTable.RSMapping> calList) {
    for (DataBalanceTable.RSMapping rsMapping : calList) {
      calcNetDemand(rsMapping);
      // 获取需求物料基本单位
      RequireRowData rData = rsMapping.getRequire();
      BigDecimal rQty = rsMapping.getrQty();
      BigDecimal newrQty = calcYield(rQty, rData);

      rsMapping.setrQty(newrQty);
    }
  }

  private Map<String, List<DataBalanceTable.RSMapping>> splitRSMappingByMaterial(List<DataBalanceTable.RSMapping> allList) {
    Map<String, List<DataBalanceTable.RSMapping>> map = new HashMap<>(16);
    for (DataBalanceTable.RSMapping mapping : allList) {
      RequireRowData requireRowData = mapping.getRequire();
      String mid = requireRowData.getString(DefaultField.RequireField.MATERIAL.getName());
      List<DataBalanceTable.RSMapping> calcList = map.getOrDefault(mid, new ArrayList<>(16));
      calcList.add(mapping);
      map.put(mid, calcList);
    }
    return map;
  }




  /**
   * 执行批量策略
   */
  protected void executeBatchpolicy() {
    List<DataBalanceTable.RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();
    // 将所有的mappings按物料进行分类
    Map<String, List<DataBalanceTable.RSMapping>> map = splitRSMappingByMaterial(allList);
    // 依次按物料进行处理其批量策略
    for (Entry<String, List<DataBalanceTable.RSMapping>> entry : map.entrySet()) {
      List<DataBalanceTable.RSMapping> calList = entry.getValue();
      calQty(calList);
      List<DataBalanceTable.RSMapping> dealMappings = new ArrayList<>(calList);

      Map<Long, List<DataBalanceTable.RSMapping>> specialMappings = new HashMap<>(dealMappings.size());
      Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings = new HashMap<>(dealMappings.size());
      Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings = new HashMap<>(dealMappings.size());

      // 处理批量策略
      for (DataBalanceTable.RSMapping mapping : dealMappings) {
        RequireRowData require = mapping.getRequire();

        Object strategy = require.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
        if (strategy == null) {
          strategy = require.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        // 若没有口径，不进行处理
        if (strategy != null && !MRPUtil.hasException(MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ""))
                && !mapping.isCopied() && mapping.getrQty().compareTo(BigDecimal.ZERO) != 0) {
          // 由口径获取批量策略
          String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
          if ("A".equals(batchpolicy)) {
            // 直接批量
            MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping);
          } else if ("B".equals(batchpolicy)) { // 固定批量策略
            MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping);
          } else if ("C".equals(batchpolicy)) { // 周期批量策略
            initCycleMappings(specialMappings, dynamicMappings, fixedMappings, mapping);
          }
        }
      }

      executeCycleBatch(specialMappings, dynamicMappings, fixedMappings);
    }

    // 将需求重置回去，重新加入未处理的映射
    Map<Long, List<DataBalanceTable.RSMapping>> mappingMap = ctx.getRsMappings();
    for (Entry<Long, List<DataBalanceTable.RSMapping>> entryList : mappingMap.entrySet()) {
      List<DataBalanceTable.RSMapping> mappingList = entryList.getValue();
      for (DataBalanceTable.RSMapping mapping : mappingList) {
        mapping.setGenPlanOrder(false);
        mapping.setClearRequire(true);
        mapping.getRequire().update(DefaultField.RequireField.QTY.getName(), mapping.getrQty());
        if (mapping.getPoList() != null) {
          mapping.getPoList().clear();
        }
        mapping.setCreateDepentRequire(false);
        ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
      }
    }

  }

  /**
   * 初始化周期批量订单
   * @param specialMappings
   * @param dynamicMappings
   * @param fixedMappings
   * @param mapping
   */
  private void initCycleMappings(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                 Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings,
                                 Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings,
                                 DataBalanceTable.RSMapping mapping) {
    RequireRowData require = mapping.getRequire();
    // 固定周期供应大于0
    Integer fixedperiod = require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName()) == null ?
            0 : require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName());
    // 动态周期需求大于0
    Integer dynamicperiod = require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName()) == null ?
            0 : require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName());
    // 指定期间累计需求大于0
    long specialperiod = require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName()) == null ?
            0L : require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName());
    long materialPlanId = require.getLong(DefaultField.RequireField.__MATERIALPLAN__.getName()) == null ?
            0L : require.getLong(DefaultField.RequireField.__MATERIALPLAN__.getName());
    if (fixedperiod > 0) {
      // 固定周期
      addRSMapping(fixedMappings, materialPlanId, mapping);
    } else if (dynamicperiod > 0) {
      // 动态周期
      addRSMapping(dynamicMappings, materialPlanId, mapping);
    } else if (specialperiod > 0) {
      // 指定期间
      addRSMapping(specialMappings, materialPlanId, mapping);
    }
  }

  /**
   * 执行周期批量策略
   * @param specialMappings
   * @param dynamicMappings
   * @param fixedMappings
   */
  private void executeCycleBatch(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                 Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings,
                                 Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings) {
    for (Entry<Long, List<DataBalanceTable.RSMapping>> specialentry : specialMappings.entrySet()) {
      List<DataBalanceTable.RSMapping> specialList = specialentry.getValue();
      RequireRowData require = specialList.get(0).getRequire();
      long specialperiod = require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName()) == null ?
              0L : require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName());
      MRPUtil.dealSpecialCycles(ctx, specialList, specialperiod);
    }

    for (Entry<Long, List<DataBalanceTable.RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
      List<DataBalanceTable.RSMapping> dynamicList = dynamicentry.getValue();
      RequireRowData require = dynamicList.get(0).getRequire();
      Integer dynamicperiod = require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName()) == null ?
              0 : require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName());
      // 按动态周期处理
      MRPUtil.dealDynamicCycles(ctx, dynamicList, dynamicperiod);
    }

    for (Entry<Long, List<DataBalanceTable.RSMapping>> fixedEntry : fixedMappings.entrySet()) {
      List<DataBalanceTable.RSMapping> fixedList = fixedEntry.getValue();
      RequireRowData require = fixedList.get(0).getRequire();
      Integer fixedperiod = require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName()) == null ?
              0 : require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName());
      // 按固定周期处理
      MRPUtil.dealFixedCycles(ctx, fixedList,fixedperiod);
    }
  }

  private void addRSMapping(Map<Long, List<DataBalanceTable.RSMapping>> map,long materialPlanId, DataBalanceTable.RSMapping mapping) {
    if(map.get(materialPlanId) == null){
      List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>();
      mappingList.add(mapping);
      map.put(materialPlanId, mappingList);
    }else {
      List<DataBalanceTable.RSMapping> mappingList = map.get(materialPlanId);
      mappingList.add(mapping);
    }

  }




  protected void saveDatas() {

    long start = System.currentTimeMillis();

    MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX, 0);
    // 清空需求表
    requireTbl.clear();


    // 执行批量策略
    executeBatchpolicy();

    // 执行库存计划
    executeInventoryPlan();

    // 记录映射结束位置
    MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX,
        ctx.calcBalanceDetails().getUnVisitedMappings().size());

    // 执行依赖需求计算
    executeDependentCalcStep();
    dependentCount = requireTbl.size();

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-executeDependentCalcStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-MRPReplaceStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();


    // 创建(取消)计划订单
    PlanOrderCreateResult result = executePlanOrderStep();
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-executePlanOrderStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-pocount llc: %s, mid: %s, count: %s",
          ctx.getMRPContextId(), llc, materialId, result.getDataAmount()));
    }
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-cachePO llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    List<Map<String, Object>> details = new LinkedList<>();

    // 记录每个需求及其供应的明细
    saveRSMappings(details);

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-saveRSMappings llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    // 取消供应
    List<RowData> cops = cancelSupplys(details);

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-cancelSupplys llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    // 存储当前记录
    putMaterialDetails(details);
    saveReserveCache();
    // 记录需求、供应、明细及依赖需求数量
    this.event.setParam(MultiThreadCacheKey.KEY_DETAILS, JSON.toJSONString(new int[]{requireCount, supplyCount, details.size(), dependentCount}, SerializerFeature.DisableCircularReferenceDetect));

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-cacheDetails llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    // 清空计算结果和临时表
    ctx.calcBalanceDetails().clear();

    refreshDependentRequires();
    refreshCopSupplys(cops);

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-refreshDependentRequires llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
    }
    ctx.requireDatas().clear();
    ctx.supplyDatas().clear();
    ctx.getRichQtyMap().clear();
    ctx.getRsMappings().clear();
    ctx.getSpecialCycleCache().clear();

    this.supplyTbl.clearReserveDataCache();
  }

  /**
   * 若创建或调整了预留供应，将在缓存中进行记录，格式
   * key-物料id
   * value-原需求行的行记录(部分重要字段)
   */
  protected void saveReserveCache() {
    for (Entry<String, List<Map<String, Object>>> entry : ctx.getReserveCacheData().entrySet()) {
      //写入预留现货记录
      MRPCacheManager.getInst().setReserveCache(ctx, entry.getKey(), entry.getValue());
      MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
    }

    for (Entry<String, Set<String>> entry : ctx.getRemovePlanOrders().entrySet()) {
      //写入需移除的计划订单记录
      MRPCacheManager.getInst().putSubData(ctx, "reserve_record_po_removee",
              MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(ctx.getMRPContextId(), entry.getKey()),
              JSON.toJSONString(entry.getValue()));
    }

    PlanModel planModel = ctx.getService(PlanModel.class);
    boolean isReserve = planModel.isReserve();
    String ocpWeakReserve = planModel.getOcpWeakReserve();
    isReserve = isReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1");
    ReserveData[][] reserveDatas = this.supplyTbl.getReserveDatas();
    Map<String, Integer> r2Row = this.supplyTbl.getR2Row();
    Map<String, Integer> s2Col = this.supplyTbl.getS2Col();
    if (isReserve && reserveDatas != null) {
      for (Entry<String, Integer> row : r2Row.entrySet()) {
        for (Entry<String, Integer> col : s2Col.entrySet()) {
          ReserveData reserveData = reserveDatas[row.getValue()][col.getValue()];
          BigDecimal useWeakQty = reserveData == null ? BigDecimal.ZERO :
                  (reserveData.getOrigWeakReserveQty().subtract(reserveData.getWeakReserveQty()));
          if (useWeakQty.compareTo(BigDecimal.ZERO) > 0) {
            String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), String.format("%s\u0001%s", row.getKey(), col.getKey()));
            MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey, useWeakQty.toPlainString());
          }
        }
      }
    }
  }

  /**
   * 库存计划
   */
  protected void executeInventoryPlan() {
    Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
    if (cfgValue) {
      MRPInventoryPlanStep imp = new MRPInventoryPlanStep(ctx);
      imp.execute();
    }
  }

  private void putMaterialDetails(List<Map<String, Object>> details) {
    Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
    for (Map<String, Object> detail : details) {
      String material = String.valueOf(detail.get("material"));
      List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
      ds.add(detail);
    }

    for (Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
      MRPCacheManager.getInst().setMaterialDetails(ctx, entry.getKey(), entry.getValue());
      MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), entry.getKey()),
          String.valueOf(entry.getValue().size()));
    }
  }

  protected void executeSafeInvRequireAdvanceStep() {
    MRPMSafeInvResolveStep safeInvResolveStep = new MRPMSafeInvResolveStep(ctx);
    safeInvResolveStep.execute();
  }

  protected void executeDependentCalcStep() {
    MRPMDependentReqStep mrpdc = new MRPMDependentReqStep(ctx);

    mrpdc.execute();
  }

  protected MRPDataBalanceResult executeBalanceStep() {
    MRPMDataBalanceStep bs = new MRPMDataBalanceStep(ctx, this.groupMIds != null);
    return (MRPDataBalanceResult) bs.execute();
  }

  protected PlanOrderCreateResult executePlanOrderStep() {
    MRPMCreatePlanOrder poStep = new MRPMCreatePlanOrder(ctx);
    result = (PlanOrderCreateResult) poStep.execute();
    return result;
  }


  protected void saveRSMappings(List<Map<String, Object>> details) {

    for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {

      if (!mapping.isCalDetail()) {
        continue;
      }

      RequireRowData require = mapping.getRequire();
      List<RowData> supplys = mapping.getSupplys();

      if (mapping.getPoList() != null) {

        BigDecimal virtualQty = mapping.getVirtualQty();

        for (SimplePlanOrder spo : mapping.getPoList()) {
          HashMap<String, Object> entry = new HashMap<>();
          int mAttr = MRPUtil.convert(
              require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
              MaterialAttribute.OTHER.getValue());

          BigDecimal rQty = (spo.getQty() == null ? mapping.getrQty() : spo.getQty());
          if (require.getValue(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName()) != null) {
            BigDecimal richQty = MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName()), BigDecimal.ZERO);
            rQty = rQty.subtract(richQty);
          }

          Boolean isInvLevel = MRPUtil.convert(
              require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
          String exceptionMsg = spo.getExceptionMsg();
          String exceptionNumber = spo.getExceptionNumber();
          entry.put("materialattr", mAttr);
          entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
          entry.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
          entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
          if (spo.getPo().get("auxproperty") != null) {
            entry.put("supplyauxpty", spo.getPo().get("auxproperty"));
          }

          if (isInvLevel != null && isInvLevel) {
            rQty = MRPUtil.convert(
                require.getValue(DefaultField.RequireField.__INV_PO_QTY__.getName()), BigDecimal.ZERO);

            InvPlanUtil.updateInvRequireFields(ctx, require,
                require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                require.getValue(DefaultField.RequireField.MATERIAL.getName()));

            exceptionMsg = MRPUtil.appendExceptionMsg(exceptionMsg, ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]));
            exceptionNumber = MRPUtil.appendExceptionNumber(exceptionNumber, "98");
          }

          if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
            continue;
          }

          rQty = virtualQty != null ? mapping.getVirtualQty() : rQty;


          // 外购件取计划订单创建结果中的编号
          String poNum = getPoNum(spo, mAttr);
          Long supplyDate = spo.getSupplyDate();
          if (supplyDate == null && require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()) != null) {
            supplyDate = MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()), 0L);
          }

          Long date = supplyDate == null ? (Long) require.getValue(DefaultField.RequireField.DATE.getName()) : supplyDate;

          if (!mapping.isClearRequire()) {
            putRequire(ctx, entry, require, mapping.isExceptionData(), llc);

            entry.put("demandqty", rQty);

            if (MRPUtil.isNeedReserve(ctx, require)) {

              if (isRemovePO(ctx, String.valueOf(require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())))) {
                // 先做记录，后统一调整预留关系
                String billKey = String.format("%s-%s", outputType, spo.getId());
                Set<String> removePo = ctx.getRemovePlanOrders().computeIfAbsent(String.valueOf(require.getValue(DefaultField.RequireField.MATERIAL.getName())), k -> new HashSet<>(16));
                removePo.add(billKey);
              } else {
                spo.setNumber(poNum);
                spo.setSupplyDate(date);
                spo.setQty(rQty);
                addReserveCacheData(ctx, spo, require, this.outputType);
              }
            }
          }

          String bt = ctx.getRelatedSupplyBillType(mAttr);
          entry.put("supplybilltype", bt == null ? ResManager.loadKDString("新建计划建议", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]) : bt);
          entry.put("supmaterial", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
          entry.put("supplybillf7", this.outputType);


          entry.put("supplyqty", rQty); // 供应数量
          entry.put("originsupplyqty", rQty);
          entry.put("supplydate", date); // 供应日期
          entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias()); // 调整建议
          entry.put("supplybillentryseq", 0);
          entry.put("supplyorg", spo.getPo().get("proorpurorg"));

          entry.put("supplybillid", spo.getId());
          entry.put("supplybillno", poNum);
          entry.put("sexpmsg", exceptionMsg);
          entry.put("sexpnumber", exceptionNumber);
          entry.put("supplyoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));

          entry.put("supplantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));

          if (spo.getAdjustFlag() != null) {
            entry.put("adjustqty", spo.getQty());
            entry.put("adjustdate", spo.getAdjustDate());
            entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
            entry.put("supplydate", spo.getAdjustDate());
          }
          entry.put("eventid", this.event.getEventId());
          entry.put("resolverip", AbstractMRPRunner.getIP());
          entry.put("suptracknumber", spo.getPo().get("tracknumber"));
          entry.put("supplyproject", spo.getPo().get("project"));

          if (!entry.containsKey("ismerge")) {
            entry.put("ismerge", 0);
          }

          addDetails(details, entry);
        }
      }
      if (supplys != null) {
        BigDecimal rQty = MRPUtil.convert(
            require.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);

        for (RowData supply : supplys) {

          Boolean isInvLevel = MRPUtil.convert(
              require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);

          if (isInvLevel != null && isInvLevel) {

            InvPlanUtil.updateInvRequireFields(ctx, require,
                require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                require.getValue(DefaultField.RequireField.MATERIAL.getName()));

          }

          HashMap<String, Object> entry = new HashMap<>();
          int mAttr = MRPUtil.convert(
              require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
              MaterialAttribute.OTHER.getValue());
          entry.put("materialattr", mAttr);
          if (ctx.getCustomParams("simulationbillid") != null) {
            calcOrderDate(require, supply);
          }

          putRequire(ctx, entry, require, mapping.isExceptionData(), llc);
          BigDecimal sQty = MRPUtil.convert(
              supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);

          if (rQty.compareTo(sQty) >= 0) {
            rQty = rQty.subtract(sQty);
          } else {
            sQty = rQty;
          }
          // 数量为0时取供应数量，并记录需求与供应数据
          if (sQty.compareTo(BigDecimal.ZERO) == 0) {
            sQty = MRPUtil.convert(
                    supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
            logger.warn(String.format("mrprunner-save-detail-require: %s", require));
            for (RowData supply2 : supplys) {
              logger.warn(String.format("mrprunner-save-detail-supply: %s", supply2));
            }
          }

          entry.put("demandqty", sQty);
          putSupply(ctx, entry, supply, llc);

          entry.put("eventid", this.event.getEventId());
          entry.put("resolverip", AbstractMRPRunner.getIP());
          if (!entry.containsKey("ismerge")) {
            entry.put("ismerge", 0);
          }

          addDetails(details, entry);
        }
      }

      if (mapping.getPoList() == null && (supplys == null || supplys.isEmpty())) {
        HashMap<String, Object> entry = new HashMap<>();
        int mAttr = MRPUtil.convert(
            require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
            MaterialAttribute.OTHER.getValue());
        entry.put("materialattr", mAttr);
        putRequire(ctx, entry, require, mapping.isExceptionData(), llc);
        //合并计算的结果
        Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
        if (isMergeReq == Boolean.TRUE) {
          entry.put("ismerge", isMergeReq);
          entry.put("mergebillno", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName()));
          entry.put("mergebillentryseq", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
          entry.put("mergebillid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName()));
          entry.put("mergebillentryid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
        }


        entry.put("eventid", this.event.getEventId());
        entry.put("resolverip", AbstractMRPRunner.getIP());
        if (!entry.containsKey("ismerge")) {
          entry.put("ismerge", 0);
        }

        addDetails(details, entry);
        if (require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) == null) {
          logger.warn(String.format("mrprunner-oom-require-data, mid: %s, rowdatas: %s", this.materialId, require));
        }
      }
    }
  }

  /**
   * 需求的计划标识不在本次计划标识中时，需移除计划订单
   *
   * @param ctx
   * @param tag
   * @return
   */
  private boolean isRemovePO(IMRPEnvProvider ctx, String tag) {
    List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
    if (check.isEmpty()) {
      check.add(0L);
    }

    if ("null".equals(tag) || StringUtils.isBlank(tag)) {
      tag = "0";
    }
    return !check.contains(Long.valueOf(tag));
  }

  private void addReserveCacheData(IMRPEnvProvider provider, SimplePlanOrder po, RequireRowData require, String outPutType) {

    Long material = require.getLong(DefaultField.RequireField.MATERIAL.getName());
    String reservedType = require.getString(DefaultField.RequireField.RESERVEDTYPE.getName());   // B为弱预留
    boolean isWeak = StringUtils.equals(reservedType, "B");

    Object reserve_billno = require.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName());
    Object reserve_billid = require.getValue(DefaultField.RequireField.RESERVE_BILLID.getName());
    Object reserve_billentryid = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName());
    Object reserve_billentryseq = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName());
    String bill_obj = outPutType;
    Object billNo = require.getValue(DefaultField.RequireField.BILLNUMBER.getName());
    Object billId = require.getValue(DefaultField.RequireField.BILLID.getName());
    Object billEntryId = require.getValue(DefaultField.RequireField.BILLENTRYID.getName());
    Object billEntrySeq = require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
    String billEntity = require.getString(DefaultField.RequireField.BILL_ENTITY.getName());
    if (reserve_billid == null) {
      reserve_billno = billNo;
      reserve_billid = billId;
      reserve_billentryid = billEntryId;
      reserve_billentryseq = billEntrySeq;
      bill_obj = billEntity;
    }

    Map<String, Object> resMap = new HashMap<>(32);
    resMap.put("ori_bill_obj", billEntity);
    resMap.put("ori_bill_no", billNo);
    resMap.put("ori_bill_id", billId);
    resMap.put("ori_billentry_id", billEntryId);
    resMap.put("ori_billentry_seq", billEntrySeq);
    resMap.put("bill_obj", bill_obj);
    resMap.put("r_sale_org", require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    resMap.put("r_biz_date", require.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? require.getLong(DefaultField.RequireField.DATE.getName()) : require.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
    resMap.put("s_biz_date", po.getSupplyDate());
    resMap.put("bill_no", reserve_billno);
    resMap.put("bill_id", reserve_billid);
    resMap.put("billentry_id", reserve_billentryid);
    resMap.put("billentry_seq", reserve_billentryseq);
    resMap.put("s_org", po.getPo().get("proorpurorg"));
    resMap.put("bal_obj", outPutType);
    resMap.put("bal_id", Long.valueOf(po.getId()));
    resMap.put("s_billnum", po.getNumber());
    resMap.put("bal_entryid", Long.valueOf(po.getId()));
    resMap.put("s_materiel", material);
    resMap.put("s_unit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
    resMap.put("s_baseunit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
    resMap.put("qty", po.getQty());
    resMap.put("base_qty", po.getQty());
    resMap.put("ori_qty", po.getQty());
    resMap.put("isweak", isWeak);
    resMap.put("isNew", "1");
    resMap.put("change_type", "1");
    resMap.put("create_date", new Date());
    resMap.put("creater", RequestContext.get().getCurrUserId());
    resMap.put("reservesource", "MRP");

    resMap.put("priority", require.getInteger(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
    resMap.put("isgenreserve", MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE));
    List<Map<String, Object>> list = provider.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
    list.add(resMap);
  }


  private void calcOrderDate(RequireRowData require, RowData supply) {

    Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
    Long supplyDate = (Long) supply.getValue(DefaultField.SupplyField.DATE.getName());

    // 以供应日期计算
    require.update(DefaultField.RequireField.DATE.getName(), supplyDate);
    require.update(DefaultField.RequireField.__END_DATE__.getName(), null);
    require.update(DefaultField.RequireField.__START_DATE__.getName(), null);

    String supplyOrgId = String.valueOf(
        require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    // 临时以供应组织计算日期，计算后还原需求日期与组织
    require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
    MRPUtil.calcDate(require, MRPUtil.convert(
        supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO), ctx);
    require.update(DefaultField.RequireField.DATE.getName(), date);
    require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supplyOrgId);
  }

  private void addDetails(List<Map<String, Object>> details, HashMap<String, Object> entry) {
    String mid = MRPUtil.convert(entry.get("material"), "");
    BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"),
        BigDecimal.ZERO);
    BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"),
        BigDecimal.ZERO);
    if (MRPUtil.isExceededQty(requireQty) || MRPUtil.isExceededQty(supplyQty)) {
      String[] strings = ctx.getMaterialDataById(mid);
      throw new MRPBizException(Errors.getDetailExceededQtyError(),
          new Object[]{strings[0], entry.get("billno"), entry.get("billentryseq"),
              requireQty.compareTo(supplyQty) >= 0 ? requireQty.toPlainString()
                  : supplyQty.toPlainString()});
    }
    details.add(entry);
  }

  protected String getPoNum(SimplePlanOrder spo, int mAttr) {
    if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
      return spo.getNumber();
    }

    if (this.result.getNumMap().isEmpty()) {
      return spo.getNumber();
    }

    String num = String.valueOf(this.result.getNumMap().get(spo.getNumber()));
    if (num == null || "null".equalsIgnoreCase(num)) {
      return spo.getNumber();
    }
    return num;
  }

  protected List<RowData> cancelSupplys(List<Map<String, Object>> details) {
    // 将所有供应调整为取消
    SupplymentDataTable supplys = ctx.supplyDatas();
    List<RowData> cops = new ArrayList<>(16);
    for (int i = 0; i < supplys.size(); i++) {
      RowData supply = supplys.fetchRow(i);
      // 是否锁定，不参与计算的数据
      Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());


      // 是否已被替代
      Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
      // 1.经过平衡计划没有取消  2.未锁定             3.未替代 进行取消
      String modelID = (String) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());

      BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID,BillSplitStrategy.PART);

      /**
       * 手工创建的联产品供应，记录后回写缓存
       */
      Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());
      Boolean invLevelOccupied = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);

      if (isManualCop != null && (Boolean) isManualCop) {
        cops.add(supply);
        // 清除联产品标记
        supply.update(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), null);
        supplys.updateValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), i, null);

      } else if ((isLocked == null || !((Boolean) isLocked)) && (isReplace == null || !(Boolean) isReplace)) {

        Long billId = MRPUtil.convert(
            supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
        Long billEntryId = MRPUtil.convert(
            supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
        if (billEntryId <= 0) {
          billEntryId = billId;
        }
        String key = String.format("%s-%s", billId, billEntryId);

        ReserveData reserveData = supplyTbl.getS2Reserve().get(key);
        if (reserveData == null
                || reserveData.getAllQty().compareTo(BigDecimal.ZERO) <= 0) {
          HashMap<String, Object> entry = new HashMap<>();
          entry.put("material",
                  supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
          int mAttr = MRPUtil.convert(
                  supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()),
                  MaterialAttribute.OTHER.getValue());
          entry.put("materialattr", mAttr);

          putSupply(ctx, entry, supply, llc);

          entry.put("configuredcode",
                  supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));


          // 库存计划占用的供应不取消
          if (Boolean.TRUE.equals(invLevelOccupied)) {
            entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
          } else {
            entry.put("adjustsuggest", BillAdjustStrategy.CANCEL.getAlias());
          }

          entry.put("eventid", this.event.getEventId());
          entry.put("resolverip", AbstractMRPRunner.getIP());

          boolean isRecordOOR = ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
          // 被取消的超逻辑数据跳过
          if (!String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())).contains("93") || isRecordOOR) {

            entry.put("sexpnumber",
                  supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));
            entry.put("sexpmsg",
                  supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));

            if (!entry.containsKey("ismerge")) {
              entry.put("ismerge", 0);
            }

            Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (BillSplitStrategy.WHOLE == ajustType
                    && tmp != null) {
              boolean isCancel = MRPUtil.convert(tmp, Boolean.FALSE);
              if (isCancel) {
                String exceptionMsg = ResManager.loadKDString("整单调整策略，不调整的供应富余量", "MRPMWHOLEADJUST_0", "mmc-mrp-mservice-calcnode", new Object[0]);
                String exceptionNumber = "99";

                // 更新当前行的异常及异常等级
                exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__
                        .getName()), exceptionMsg);
                entry.put("sexpnumber", exceptionNumber);
                entry.put("sexpmsg", exceptionMsg);

                entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());


              }

            }

            if (BillAdjustStrategy.CANCEL.getAlias()
                    .equals(entry.get("adjustsuggest"))) {
              // 取消时调整量为原供应量
              entry.put("adjustqty", entry.get("originsupplyqty"));
            }

            addDetails(details, entry);
          }


        }
      }
    }
    return cops;
  }

  protected void refreshCopSupplys(List<RowData> cops) {
    // 获取原供应数据
    Map<String, List<Object[]>> mToData = new HashMap<>(1);
    for (RowData cop : cops) {
      String materialId = String.valueOf(cop.getValue(DefaultField.SupplyField.MATERIAL.getName()));
      List<Object[]> datas = mToData.computeIfAbsent(materialId,
              k -> new ArrayList<>());
      datas.add(cop.getValues());
    }

    // 更新覆盖原缓存数据
    for (Entry<String, List<Object[]>> entry : mToData.entrySet()) {

      String cacheKey = MRPRuntimeConsts.getDataKey(
              this.event.getEventId(), null,
              entry.getKey());
      MRPCacheManager.getInst().putSubData(ctx, "supply-" + entry.getKey(), cacheKey,
          JSON.toJSONString(entry.getValue(),
              SerializerFeature.DisableCircularReferenceDetect));

    }


  }



  /**
   * 更新计算后的依赖需求，供下层计算使用
   *
   */

  protected void refreshDependentRequires() {
    ColumnDatas col = this.ctx.requireDatas().getCol(DefaultField.RequireField.MATERIAL.getName());
    Iterator<Comparable<?>> iter = col.iterator();
    while (iter.hasNext()) {
      Object id = iter.next();
      String materialId = String.valueOf(id);
      String cacheKey = MRPRuntimeConsts.getDataKey(
              this.event.getEventId(), null,
              materialId);
      List<Integer> rows = col.get(id);
      List<Object[]> datas = new ArrayList<>(rows.size());
      for (Integer i : rows) {
        datas.add(this.ctx.requireDatas().getSrcDatas().getDatas().get(i));
      }
      MRPCacheManager.getInst().putSubData(ctx, "require-" + materialId, cacheKey,
          JSON.toJSONString(
              datas, SerializerFeature.DisableCircularReferenceDetect));
    }
  }

  public static void putRequire(
          IMRPEnvProvider ctx, HashMap<String, Object> entry,
          RequireRowData require, boolean isExceptionData, int llc) {
    entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
    entry.put("demandbilltype", require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
    entry.put("demandbillf7", require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
    entry.put("bomversion", require.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
    BigDecimal qty = (BigDecimal) require.getValue(DefaultField.RequireField.QTY.getName());
    entry.put("demandqty", qty);
    entry.put("billid", require.getValue(DefaultField.RequireField.BILLID.getName()));
    entry.put("billno", require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));

    entry.put("ishandle", Boolean.FALSE);
    Object date = require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
    if (date == null) {
      date = require.getValue(DefaultField.RequireField.DATE.getName());
    }
    // 以当前计划日期作为需求时间
    if ("SYSDATE".equalsIgnoreCase((String) ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))
            && (long) date < ctx.getPlanDate().getTime()) {
      date = ctx.getPlanDate().getTime();
    }
    entry.put("demanddate", date);
    entry.put("billentryid", require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
    entry.put("billentryseq", require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
    entry.put("srcdemandqty", require.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()));
    entry.put("requireorg", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
    entry.put("reqpriority", require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
    entry.put("materialattr", require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
    entry.put("orderdate", require.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()));
    entry.put("leadtime", require.getValue(DefaultField.RequireField.__LEADTIME__.getName()));
    entry.put("entryqtytype", require.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()));
    entry.put("entryqtynumerator", require.getValue(DefaultField.RequireField.__CHILDNUMERATOR__.getName()));
    entry.put("entryqtydenominator", require.getValue(DefaultField.RequireField.__CHILDDENOMINATOR__.getName()));
    entry.put("wastagerateformula", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));

    if (isExceptionData || require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) != null) {
      entry.put("exception", require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()));
    }
    entry.put("exceptionnumber", require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
    entry.put("reqsourcebillno", require.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));
    entry.put("llc", String.valueOf(llc));
    entry.put("parentbomid", require.getValue(DefaultField.RequireField.__BOMID__.getName()));
    entry.put("bomid", require.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()));
    entry.put("yieldratio", require.getValue(DefaultField.RequireField.YIELD.getName()));
    entry.put("scrapratio", require.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
    entry.put("dynamicscrapratio", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
    entry.put("fixscrap", require.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
    entry.put("dynamicscrapformula", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
    entry.put("origindemanddate", require.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
    entry.put("requireoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
    entry.put("plantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));

    entry.put("demandsourcetype", require.getValue(DefaultField.RequireField.REQUIRETYPE.getName()));
    entry.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
    entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
    // 需求货主
    entry.put("demandstorage", require.getValue(DefaultField.RequireField.OWNER.getName()));
    // 需求物料辅助属性
    entry.put("demandauxpty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
    entry.put("reqflexmetricid", require.getValue(DefaultField.RequireField.FLEXMETRICID.getName()));
    entry.put("reqflexmetricval", require.getValue(DefaultField.RequireField.FLEXMETRICVALUE.getName()));
    // 需求跟踪号/项目号
    entry.put("demandproject", require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
  }

  public static void putSupply(
      IMRPEnvProvider ctx,
      HashMap<String, Object> entry,
      RowData supply, int llc) {
    RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
    String outputType = requireDataModel.getOutputType();
    String supplyType = "";
    if (supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()) != null) {
      supplyType = (String) supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
    }
    entry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
    if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
      entry.put("supplybillf7", supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
    } else {
      entry.put("supplybillf7", outputType);
    }

    entry.put("ishandle", Boolean.FALSE);

    entry.put("supmaterial",
        supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
    entry.put("suppriority",
        supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));
    entry.put("supplyqty",
        supply.getValue(DefaultField.SupplyField.QTY.getName())); // 供应数量
    entry.put("originsupplyqty",
        supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));

    entry.put("supplybillid",
        supply.getValue(DefaultField.SupplyField.BILLID.getName()));
    entry.put("supplybillno",
        supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
    entry.put("supplydate",
        supply.getValue(DefaultField.SupplyField.DATE.getName())); // 供应日期
    entry.put("supplybillentryid",
        supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
    entry.put("adjustdate",
        supply.getValue(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name())); // 调整建议日期

    int flag = MRPUtil.convert(
        supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()),
        BillAdjustStrategy.NONE.getValue());
    entry.put("adjustsuggest", BillAdjustStrategy.parseInt(flag).getAlias()); // 调整建议
    if (flag == BillAdjustStrategy.NONE.getValue()) {
      entry.put("adjustqty", BigDecimal.ZERO);
    } else {
      entry.put("adjustqty",
          supply.getValue(DefaultField.SupplyField.__ADJUST_QTY__.name())); // 调整数量
    }

    entry.put("supplybillentryseq",
        supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
    entry.put("sexpmsg",
        supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
    entry.put("sexpnumber",
        supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));

    entry.put("supplydetail", buildSupplyDetail(supply));
    entry.put("warehouse", supply.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
    entry.put("location", supply.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
    entry.put("invpriority", supply.getValue(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName()));

    entry.put("supplyorg", supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
    entry.put("llc", String.valueOf(llc));

    entry.put("supplyoperator", supply.getValue(DefaultField.SupplyField.SUPPLYOPERATOR.getName()));

    entry.put("supplantag",
        setPlanTag(ctx, supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName())));

    long planTag = 0L;
    if (supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()) != null) {
      planTag = MRPUtil.convert(
          supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()), 0L);
    }

    entry.put("cache_supplantag", planTag);
    entry.put("suptracknumber",
        supply.getValue(DefaultField.SupplyField.TRACKNUMBER.getName()));
    // 供应货主，供应物料辅助属性
    entry.put("supplystorage", supply.getValue(DefaultField.SupplyField.OWNER.getName()));
    entry.put("supplyauxpty", supply.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()));

    entry.put("copsupply", String.valueOf(supply.getValue(DefaultField.SupplyField.COPSUPPLY.getName())));

    if (ResManager.loadKDString("新建计划建议（联副产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)) {
      entry.put("copsupply", '1');
    }
    // 供应物料辅助属性分录ID
    entry.put("supflexmetricid", supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()));
    entry.put("supflexmetricval", supply.getValue(DefaultField.SupplyField.FLEXMETRICVALUE.getName()));
    // 供应跟踪号/项目号
    entry.put("supplyproject", supply.getValue(DefaultField.SupplyField.PROJECTNUMBER.getName()));
  }

  /**
   * 获取计划标识信息
   *
   * @param ctx
   * @param obj
   * @return
   */
  private static Object setPlanTag(IMRPEnvProvider ctx, Object obj) {
    String[] strs = ctx.getPlanTagInfo(
            String.valueOf(obj));
    return strs[1];

  }

  private static String buildSupplyDetail(RowData supply) {
    String bt = String.valueOf(
        supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
    StringBuilder sb = new StringBuilder();
    if ("pm_purapplybill".equals(bt)) {
      sb.append("PR");
      appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
      appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
    } else if ("pm_purorderbill".equals(bt)) {
      sb.append("PO");
      appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
      appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
    } else if ("im_inv_realbalance".equals(bt)) {
      sb.append("OH");
      appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
      appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
    } else if ("pom_mftorder".equals(bt)) {
      sb.append("WIP");
      appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
      appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
    } else if ("pom_mftstock".equals(bt)) {
      sb.append("WIP_R");
      appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
      appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
    } else {
      sb.append(supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
      appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
    }
    return sb.toString();
  }

  private static void appendValue(RowData supply, DefaultField.SupplyField field, StringBuilder sb) {
    sb.append('_');
    if (supply.getValue(field.getName()) != null) {
      sb.append(supply.getValue(field.getName()));
    } else {
      sb.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4", "mmc-mrp-mservice-calcnode", new Object[0]));
    }
  }
}
