/*
 * Turns the requirement–supply mappings of one index slice into lower-level requirements by
 * exploding manufacturing BOMs. executeImpl walks the unvisited mappings and dates each
 * requirement with calcDate. For mappings whose requirement exceeds the matched balance, it finds
 * a BOM and calls createDependentRequire once per child entry. createDependentRequire clones the
 * parent row and fills quantity, BOM, plan and date fields through syncDateCalcSettings and the
 * doUpdateDate hook. It then files the row as an ordinary child, an outsourced (cop) row or a
 * replacement-group member, while phantom and jump entries append their own children to the list
 * being walked. BOM lookups use caches held on the instance, replacement structs are serialized
 * after all of a mapping's children exist, and a final pass copies missing-BOM exceptions onto
 * mappings that share the affected plan orders.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.calcnode.framework.step.result.DependentReqResult;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

/**
 * MRPM下层需求生成
 *
 */
public class MRPMDependentReqStep extends AbstractMRPSubStep {

    private static final Logger logger = Logger.getLogger(MRPMDependentReqStep.class);

    /**
     * Cache handed to DataMatchUtils.findBOM together with keyBuffer; because it is a field,
     * whatever DataMatchUtils stores here persists across mappings and across executeImpl calls on
     * this instance.
     */
    private HashMap<String, Integer> bomCache = new HashMap<String, Integer>();
    /**
     * Cache handed to DataMatchUtils.findBOMChildren; findBOMChildren below removes outsourced
     * entries in place from the list it gets back when asked to exclude them.
     */
    private HashMap<String, List<Integer>> bomChildrenCache = new HashMap<String, List<Integer>>();
    /**
     * One buffer reused by every findBOM call made through this instance.
     */
    private StringBuilder keyBuffer = new StringBuilder();

    // 性能分析
    private long start;

    /**
     * Unlike the other timers, which are locals of executeImpl, this one is a field so
     * createDependentRequire can add the time spent expanding phantom and jump children; it is
     * never reset, so it keeps growing across executeImpl calls on the same instance.
     */
    private long findBomChildrenTime = 0;

    /**
     * 构造器
     *
     * @param ctx
     */
    public MRPMDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Processes only the mappings between the start and end indices read from
     * MultiThreadCacheManager. Plan-order mappings with match type LESS are exploded into
     * children, and other plan-order mappings get rQty zero. Mappings without the plan-order flag
     * are only dated. Durations of testEnvStatus, findBOM, findBOMChildren and calcDate are summed
     * and logged when RECORD_DETAIL_LOG is "1". The returned DependentReqResult is new and empty;
     * all output is written into the mappings and their require rows.
     */
    @Override
    protected DependentReqResult executeImpl() {
        DependentReqResult ret = new DependentReqResult();
        // The (Integer) casts are unboxed into int, so both indices must already be stored under
        // these keys.
        int startIdx = (Integer) MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX);
        int endIdx = (Integer) MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX);
        Iterator<RSMapping> iter = ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);

        long redisAccTime = 0;
        long findBomTime = 0;
        long calcDateTime = 0;

        // Maps a plan-order bill number to the exception number and message joined by the \01
        // character; filled when an inventory-level requirement has no BOM and read back in the
        // second pass.
        Map<String, String> po2Exception = new HashMap<String, String>(16);

        while (iter.hasNext()) {
            // The environment check runs once per mapping here and once per BOM child below; both
            // durations go into redisAccTime.
            start = System.currentTimeMillis();
            ctx.testEnvStatus();
            redisAccTime += (System.currentTimeMillis() - start);

            RSMapping mapping = iter.next();

            // Mappings that do not create dependent requirements still get their dates. calcDate
            // only fills dates while __END_DATE__ is null, so the second call for a LESS mapping
            // further down leaves the stored dates unchanged.
            if (!mapping.isCreateDepentRequire()) {
                RequireRowData rData = mapping.getRequire();
                BigDecimal rQty = mapping.getrQty();

                calcDate(rData, rQty);
            }

            // Mappings that are not meant to produce plan orders stop here, keeping their rQty and
            // getting no children.
            if (!mapping.isGenPlanOrder()) {
                continue;
            }

            // The requirement exceeds the matched supply, and rQty is the uncovered quantity that
            // the BOM explosion multiplies.
            if (mapping.getMt() == MatchType.LESS) {// require > balance
                // 与供给匹配，设置需求匹配剩余数量
                RequireRowData rData = mapping.getRequire();

                // 计算日期
                start = System.currentTimeMillis();
                BigDecimal rQty = mapping.getrQty();
                calcDate(rData, rQty);
                calcDateTime += (System.currentTimeMillis() - start);

                // A zero or negative remainder needs no lower-level demand, so the mapping gets no
                // BOM and no children.
                if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                    continue;
                }

                // A missing material attribute counts as a purchased part, which skips the BOM
                // search. A BOM is searched only for non-purchased materials not flagged
                // __IS_DIRECT_TRANS_REQUIRE__. For a direct-transfer requirement bomRowIdx stays
                // -1, so a non-purchased one still receives the missing-BOM exception in the else
                // branch.
                Integer mAttr = MRPUtil.convert(mapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
                int bomRowIdx = -1;
                if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr
                        && !MRPUtil.convert(rData.getValue(DefaultField.RequireField.__IS_DIRECT_TRANS_REQUIRE__.name()), false)) {
                    start = System.currentTimeMillis();
                    bomRowIdx = findBOM(rData);
                    findBomTime += (System.currentTimeMillis() - start);
                }

                // bomRowIdx is a row index into ctx.bomDatas(); -1 means no BOM was found or
                // searched.
                if (bomRowIdx != -1) {
                    mapping.setBom(ctx.bomDatas().fetchRow(bomRowIdx));
                    String bomFID = String.valueOf(mapping.getBom().getValue(DefaultField.BOMField.BOMID.getName()));
                    // The BOM table filter is reset to null before its children are read;
                    // createDependentRequire does the same before each nested lookup.
                    ctx.bomDatas().setFilter(null);
                    start = System.currentTimeMillis();
                    // true keeps outsourced entries among the children; nested phantom expansions
                    // pass false and drop them.
                    List<Integer> children = findBOMChildren(bomFID, true);
                    findBomChildrenTime += (System.currentTimeMillis() - start);
                    // A BOM without children is detached, so the requirement gets no BOM fields
                    // and the loop below runs zero times.
                    if (children.isEmpty()) {
                        mapping.setBom(null);// 没有子项，不生成 bom记录
                    } else {
                        // The parent requirement records the chosen BOM. Every child cloned from
                        // it afterwards inherits these values, which createDependentRequire then
                        // overrides or sets to null.
                        rData.update(DefaultField.RequireField.ECN.getName(), mapping.getBom().getValue(DefaultField.BOMField.ECN.getName()));
                        rData.update(DefaultField.RequireField.__BOMID__.getName(), bomFID);
                        rData.update(DefaultField.RequireField.__BOM_VERSION__.getName(), mapping.getBom().getValue(DefaultField.BOMField.BOMVERSION.getName()));
                        rData.update(DefaultField.RequireField.BOMNUMBER.getName(), mapping.getBom().getValue(DefaultField.BOMField.BOMNUMBER.getName()));
                    }

                    // Per-mapping state keyed by BOM row index. It is written when a phantom or
                    // jump child is expanded and read when its grandchildren come up in the same
                    // loop. rQtyMap holds a base quantity that replaces rQty, parentQuota the
                    // accumulated parent usage, and parentBalancePeriod the accumulated delay
                    // days.
                    HashMap<Integer, BigDecimal> parentQuota = new HashMap<Integer, BigDecimal>(16);
                    HashMap<Integer, BigDecimal> rQtyMap = new HashMap<Integer, BigDecimal>(16);
                    HashMap<Integer, Integer> parentBalancePeriod = new HashMap<Integer, Integer>(16);

                    // A fresh children list for each mapping; every ordinary child row created
                    // below is appended here.
                    mapping.setChildren(new ArrayList<RequireRowData>());

                    // Replacement structures for this mapping only, keyed by BOM id and
                    // replacement plan, so all entries of one mapping with the same key share one
                    // instance.
                    Map<String, ReplaceStruct> repStructs = new HashMap<String, ReplaceStruct>(16);

                    // children.size() is read on every pass because createDependentRequire appends
                    // the children of phantom and jump entries to this same list. Those entries
                    // are processed later in this loop, after the original ones. Example: entries
                    // [5, 6], where 5 is a phantom with children [9, 10], become [5, 6, 9, 10].
                    for (int i = 0; i < children.size(); i++) {
                        start = System.currentTimeMillis();
                        ctx.testEnvStatus();
                        redisAccTime += (System.currentTimeMillis() - start);

                        int childIdx = children.get(i);

                        // dataAmount is inherited and counts every BOM entry processed, including
                        // the appended phantom children.
                        dataAmount++;

                        // 创建下层物料的依赖需求
                        createDependentRequire(mapping, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod, repStructs, children, childIdx, bomFID);

                    }

                    // 序列化依赖需求上的替代结构 __REPLACE_STRUCT__
                    serializeReplaceStruct(mapping);

                } else {
                    // Code 30 and its message are appended to whatever exception text the
                    // requirement already carries, not put in its place.
                    if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {// 非外购件， 生成异常内容
                        String msg = MRPUtil.appendExceptionMsg(rData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("不存在制造BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                        rData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);

                        String num = MRPUtil.appendExceptionNumber(rData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "30");
                        rData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);

                        // 记录存在异常的计划订单对应的库存平衡需求的异常信息
                        Boolean isInvLevel = MRPUtil.convert(rData.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), false);
                        String poNum = rData.getString(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName());
                        // Only inventory-level requirements that carry a bill number are
                        // remembered, so the second pass can stamp the same exception on mappings
                        // whose plan orders have that number.
                        if (isInvLevel != null && isInvLevel && poNum != null) {
                            po2Exception.put(poNum, String.format("%s%s%s", num, "\01", msg));
                        }
                    }
                }

            } else {
                // more，require <= balance
                if ((mapping.getSupplys() == null
                        || mapping.getSupplys().isEmpty())
                        && mapping.getMt() == MatchType.EQUAL) {
                    // An EQUAL match without supply rows is logged with a new RuntimeException so
                    // the stack trace shows where it was reached; this happens only when detail
                    // logging is on.
                    String materialId = String.valueOf(mapping.getRequire().getValue(DefaultField.RequireField.MATERIAL.getName()));
                    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-empty-mapping-datas, mid: %s", materialId), new RuntimeException());
                    }
                }
                // A fully covered requirement leaves nothing to explode.
                mapping.setrQty(BigDecimal.ZERO);
            }

        }

        // Second pass over the same slice. A mapping whose poList contains a recorded bill number
        // has its exception message and number replaced, not appended, by the stored pair. If
        // several of its orders match, the last match in poList wins.
        if (!po2Exception.isEmpty()) {
            iter = ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);
            while (iter.hasNext()) {
                RSMapping mapping = iter.next();
                RequireRowData rData = mapping.getRequire();
                List<SimplePlanOrder> poList = mapping.getPoList();
                if (poList != null && !poList.isEmpty()) {
                    for (SimplePlanOrder po : poList) {
                        String exception = po2Exception.get(po.getNumber());
                        if (exception != null) {
                            // Index 0 is the exception number and index 1 the message, in the
                            // order they were joined above.
                            String[] str = exception.split("\01");

                            String msg = str[1];
                            rData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);

                            String num = str[0];
                            rData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
                        }
                    }
                }
            }
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-cacheacctime timecost: %s(ms)", ctx.getMRPContextId(), redisAccTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomTime timecost: %s(ms)", ctx.getMRPContextId(), findBomTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomChildrenTime timecost: %s(ms)", ctx.getMRPContextId(), findBomChildrenTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-calcDateTime timecost: %s(ms)", ctx.getMRPContextId(), calcDateTime));
        }

        return ret;
    }

    /**
     * 创建下层需求
     *
     * @param mapping
     * @param rData
     * @param rQty
     * @param rQtyMap
     * @param parentQuota
     * @param parentBalancePeriod
     * @param repStructs
     * @param children
     * @param childIdx
     * @param bomFID
     */
    protected void createDependentRequire(RSMapping mapping, RequireRowData rData, BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children, int childIdx, String bomFID) {
        // Builds the requirement for one BOM child entry and files it. The parent row is cloned,
        // the quantity is computed, the entry's BOM attributes are copied, and plan info is looked
        // up; dates are then set through syncDateCalcSettings and doUpdateDate. Missing plan info,
        // a missing material attribute, an invalid BOM entry or a missing phantom BOM go through
        // updateException and return. A phantom or jump entry files no row; its children are
        // appended to children with inherited quantity and delay. Every other row goes to the
        // outsourced list, the children list or a replacement structure.
        RowData bomEntryRow = ctx.bomDatas().fetchRow(childIdx);
        // The clone starts with every parent field, so the fields that must not be inherited are
        // set to null explicitly further down.
        RequireRowData dependent = rData.clone();
        dependent.update(DefaultField.RequireField.__ISDEPENDENT__.name(), 1);

        String copType = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.COPTYPE.getName()));
        // Any COPTYPE value recognised by CopTypeEnum marks the entry as outsourced. Such entries
        // skip the plan-info and material-attribute checks and are never expanded as phantoms.
        boolean isCop = CopTypeEnum.fromValue(copType) != null;

        BigDecimal quota = MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));
        // The amount type defaults to "A". For A and C the child quantity scales with the parent;
        // any other type keeps CHILDQTY as a fixed quantity.
        String qtyType = bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName()) == null ? "A" : (String) bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName());

        BigDecimal qty = quota;

        // With rQty 10 and CHILDQTY 2, qty is 20. Under a phantom whose parentQuota entry is 3,
        // qty becomes 10 × 2 × 3 = 60 and quota becomes 2 × 3 = 6. If the phantom left a base of
        // 25 in rQtyMap, qty is 25 × 2 = 50 and parentQuota is not applied.
        if (qtyType.equalsIgnoreCase("A") || qtyType.equalsIgnoreCase("C")) {

            // 上层虚拟件已记录需求数量时，以其为基数
            // 这里只记录的计算后的需求数量
            if (rQtyMap.containsKey(childIdx)) {
                qty = MRPUtil.multiply(rQtyMap.get(childIdx), qty);
            } else {
                // 与计划数量和分子分母的乘积
                qty = MRPUtil.multiply(rQty, qty);
                if (parentQuota.containsKey(childIdx)) {
                    qty = MRPUtil.multiply(parentQuota.get(childIdx), qty);

                    quota = MRPUtil.multiply(quota, parentQuota.get(childIdx));

                }

            }
        }

        String childMid = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIAL.getName()));
        String org1 = String.valueOf(rData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        // 查询损耗率
        MRPUtil.findWastageFormula(ctx, bomEntryRow, childMid, org1);

        // 按子项单位计算成品率
        qty = MRPUtil.calcYield(null, bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()), qty, ctx, true);

        // QTY gets the value returned by calScrapRation, while STAND_QTY keeps qty as it stood
        // after the yield step.
        BigDecimal reqQty = MRPUtil.calScrapRation(ctx, qty, bomEntryRow);

        dependent.update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()));
        // The child is produced for the organisation that supplies the parent.
        dependent.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), rData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        dependent.update(DefaultField.RequireField.MATERIAL.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIAL.getName()));
        dependent.update(DefaultField.RequireField.QTY.getName(), reqQty);
        dependent.update(DefaultField.RequireField.STAND_QTY.getName(), qty);

        dependent.update(DefaultField.RequireField.__REAL_QUATA__.name(), quota);

        // 取子项上的
        dependent.update(DefaultField.RequireField.ECN.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDECN.getName()));
        dependent.update(DefaultField.RequireField.BASEUNIT.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()));
        dependent.update(DefaultField.RequireField.__BOM_VERSION__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDBOMVERSION.getName()));

        dependent.update(DefaultField.RequireField.__CHILDTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDTYPE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDAMTTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDNUMERATOR__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDNUMERATOR.getName()));
        dependent.update(DefaultField.RequireField.__CHILDDENOMINATOR__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDDENOMINATOR.getName()));
        dependent.update(DefaultField.RequireField.__CHILDQTY__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));
        dependent.update(DefaultField.RequireField.__CHILDFIXSCRAP__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
        dependent.update(DefaultField.RequireField.__CHILDSUPPLYTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDSUPPLYTYPE.getName()));
        dependent.update(DefaultField.RequireField.__PARENT_BOMID__.getName(), bomFID);
        // The clone carried the parent's BOM id and number. They are cleared here because the
        // parent BOM is recorded separately in __PARENT_BOMID__.
        dependent.update(DefaultField.RequireField.__BOMID__.getName(), null);
        dependent.update(DefaultField.RequireField.BOMNUMBER.getName(), null);

        dependent.update(DefaultField.RequireField.__PLAN_TAG__.getName(), bomEntryRow.getValue(DefaultField.BOMField.PLANTAG.getName()));

        dependent.update(DefaultField.RequireField.PARENT_BOMNUMBER.getName(), bomEntryRow.getValue(DefaultField.BOMField.BOMNUMBER.getName()));
        dependent.update(DefaultField.RequireField.__PARENT_MATERIAL__.getName(), rData.getValue(DefaultField.RequireField.MATERIAL.getName()));

        dependent.update(DefaultField.RequireField.REPLACEPLAN.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEPLAN.getName()));
        dependent.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName()));
        dependent.update(DefaultField.RequireField.ISREPLACE.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()));
        dependent.update(DefaultField.RequireField.REPLACEPRIORITY.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEPRIORITY.getName()));
        dependent.update(DefaultField.RequireField.REPLACESTRA.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACESTRA.getName()));
        dependent.update(DefaultField.RequireField.REPLACEMETHOD.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEMETHOD.getName()));

        dependent.update(DefaultField.RequireField.YIELD.getName(), bomEntryRow.getValue(DefaultField.BOMField.YIELD.getName()));

        dependent.update(DefaultField.RequireField.__SCRAPRATIO__.getName(), bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATE.getName()));
        dependent.update(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()));
        dependent.update(DefaultField.RequireField.__FIXSCRAP__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));

        dependent.update(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName(), bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()));

        dependent.update(DefaultField.RequireField.__LEADTIME__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName()));
        dependent.update(DefaultField.RequireField.__IS_EXPANDABLE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISPASSREQ.getName()));
        dependent.update(DefaultField.RequireField.__COPTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.COPTYPE.getName()));
        dependent.update(DefaultField.RequireField.__COPOPERATION__.getName(), bomEntryRow.getValue(DefaultField.BOMField.COPOPERATION.getName()));

        dependent.update(DefaultField.RequireField.__CHILDVALIDDATE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDVALIDDATE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDINVALIDDATE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName()));

        dependent.update(DefaultField.RequireField.__ENTRYAUXPROPERTY__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()));

        dependent.update(DefaultField.RequireField.__REMARK__.getName(), bomEntryRow.getValue(DefaultField.BOMField.REMARK.getName()));

        dependent.update(DefaultField.RequireField.CONFIGUREDCODE.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName()));
        dependent.update(DefaultField.RequireField.ISDEPENTREQ.getName(), false);
        dependent.update(DefaultField.RequireField.__BOM_ENTRYID__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYID.getName()));

        // Cleared so the attribute comes only from the BOM entry or the plan info below, never
        // from the parent.
        dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), null);

        HashMap<String, Object> info = ctx.getMaterialPlanInfo(MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()), ""), MRPUtil.convert(dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), ""),
                new HashMap<>(InvPlanUtil.getExtendValMap(ctx, dependent, 0)));

        // Missing plan info fails an ordinary child with code 90. An outsourced child continues
        // with an empty map, so its __CHILDMATERIALPLAN__ becomes 0.
        if (info == null) {
            if (!isCop) {
                updateException(dependent, bomEntryRow, mapping, "90", ResManager.loadKDString("未找到物料计划信息。", "MRPMDependentReqStep_3", "mmc-mrp-mservice-calcnode", new Object[0]));
                return;
            }
            info = new HashMap<String, Object>(0);
        }

        dependent.update(DefaultField.RequireField.__CHILDMATERIALPLAN__.getName(), MRPUtil.convert(info.get("id"), 0L));

        dependent.update(DefaultField.RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
        // The BOM entry's own material attribute is used when present, and always for outsourced
        // entries even when it is null. Otherwise the plan info's attribute is used, and a missing
        // one fails with code 88.
        if (bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIALATTR.getName()) == null && !isCop) {
            Object entryAttrObj = info.get("materialattr");
            String entryAttr = entryAttrObj == null ? null : String.valueOf(entryAttrObj);
            dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), entryAttr);
            if (entryAttr == null) {
                updateException(dependent, bomEntryRow, mapping, "88", ResManager.loadKDString("相关需求物料属性不存在。", "MRPMDependentReqStep_5", "mmc-mrp-mservice-calcnode", new Object[0]));
                return;
            }
        } else {
            dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIALATTR.getName()));
        }

        // 同步计算规则
        boolean flag = syncDateCalcSettings(rData, dependent, bomEntryRow, parentBalancePeriod.getOrDefault(childIdx, 0));
        // An entry outside its validity dates is recorded with code 87 and isRemove true, so it
        // never joins the mapping's children. MATERIALATTR must be set before this call, because
        // syncDateCalcSettings chooses the supply org from it.
        if (!flag) {
            updateException(dependent, bomEntryRow, mapping, "87", ResManager.loadKDString("BOM已经失效", "MRPMDependentReqStep_6", "mmc-mrp-mservice-calcnode", new Object[0]), true);
            return;
        }

        // 计算日期
        doUpdateDate(rData, dependent);

        // The child's delay days are kept for the phantom expansion below, where they accumulate
        // into parentBalancePeriod.
        Integer delayDays = (Integer) bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName());
        if (delayDays == null) {
            delayDays = 0;
        }

        // A missing attribute reads as OTHER, so it is neither purchased nor phantom.
        int childAttr = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        // 虚拟件或跳层时，合并展开其下层子项
        boolean isPhantom = MaterialAttribute.PHANTOMPART.getValue() == childAttr;
        boolean isJump = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISJUMP.getName()), false);

        String mid = String.valueOf(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()));

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-dependent-req-resolve, mid: %s, mattr: %s, isJump: %s, bom-detail: %s", mid, childAttr, isJump, bomEntryRow));
        }

        // Phantom or jump entries of non-purchased, non-outsourced materials are flattened. Their
        // BOM children are appended to the outer list, and this entry itself creates no
        // requirement row.
        if (childAttr != MaterialAttribute.PURCHASEDPART.getValue()
                && (isPhantom || isJump)
                && !isCop) {// BOM跳层需要同步展开 虚拟件的子项
            ctx.bomDatas().setFilter(null);

            // qty is reset to the raw CHILDQTY, which becomes the usage factor passed to the
            // grandchildren instead of the computed demand.
            qty = MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));

            // The lookup uses the dependent row, which by now carries the child material and its
            // dates.
            int bomRowIdx = findBOM(dependent);
            if (bomRowIdx == -1) {
                // With isRemove true, a phantom without a BOM is recorded with code 30 but is not
                // added to the children.
                updateException(dependent, bomEntryRow, mapping, "30", ResManager.loadKDString("不存在制造BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]), true);
            } else {
                // 展开下层子项，排除委外子项
                bomFID = String.valueOf(ctx.bomDatas().getValue(DefaultField.BOMField.BOMID.getName(), bomRowIdx));
                start = System.currentTimeMillis();
                List<Integer> children2 = findBOMChildren(bomFID, false);
                findBomChildrenTime += (System.currentTimeMillis() - start);

                // For each grandchild index, rQtyMap gets this entry's reqQty when the entry's
                // amount type is not A or C, or when the entry itself had an rQtyMap base.
                // parentQuota becomes CHILDQTY times any quota the entry inherited, and
                // parentBalancePeriod adds the entry's delay days to any period it inherited.
                // Example: a phantom with CHILDQTY 2 and delay 1, under one that passed quota 3
                // and period 2, gives each grandchild quota 6 and period 3.
                for (Integer idx : children2) {
                    if (!qtyType.equalsIgnoreCase("A") && !qtyType.equalsIgnoreCase("C")) {
                        rQtyMap.put(idx, reqQty);
                    }
                    if (rQtyMap.containsKey(childIdx)) {
                        rQtyMap.put(idx, reqQty);
                    }
                    if (parentQuota.containsKey(childIdx)) {
                        parentQuota.put(idx, MRPUtil.multiply(parentQuota.get(childIdx), qty));
                    } else {
                        parentQuota.put(idx, qty);
                    }

                    if (parentBalancePeriod.containsKey(childIdx)) {
                        parentBalancePeriod.put(idx, (parentBalancePeriod.get(childIdx) + delayDays));
                    } else {
                        parentBalancePeriod.put(idx, delayDays);
                    }
                }

                // Appending to the list that executeImpl is iterating makes its loop process these
                // entries later, using the maps just written.
                children.addAll(children2);
                bomFID = String.valueOf(mapping.getBom().getValue(DefaultField.BOMField.BOMID.getName()));
            }
            return;
        }

        // 委外子项的下层需求，不需要展开
        if (isCop) {
            // Outsourced rows go to a separate list on the mapping, created on first use, and are
            // not expanded further.
            List<RequireRowData> cops = mapping.getCops();
            if (cops == null) {
                cops = new ArrayList<RequireRowData>(16);
                mapping.setCops(cops);
            }
            cops.add(dependent);
        } else {
            // With replacement mode off and no ISREPLACE flag on the entry, the row is filled and
            // added as an ordinary child. With replacement mode off but ISREPLACE set, neither
            // branch below runs and no row is recorded for the entry.
            if (!ctx.isReplace() && !MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE)) {// 非替代关系， 或 替代关系为单主料
                RequireRowData row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
                mapping.getChildren().add(row);

            } else {
                if (ctx.isReplace()) {
                    RequireRowData row = dependent;

                    // 获取替代分组数据
                    HashMap<String, ReplaceStruct> mainMaterialGroup = ctx.bomDatas().getMainMaterialGroup();
                    if (mainMaterialGroup.isEmpty() && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("ctxid: %s, mrprunner-replaceStruct-isNull", ctx.getMRPContextId()));
                    }
                    String repId = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.REPLACEPLAN.getName()));
                    String bomId = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.BOMID.getName()));

                    // The mapping's own repStructs is checked first. Only on a miss is the shared
                    // group's struct passed through clone() and the result stored, so later
                    // entries of the same BOM and plan in this mapping reuse that instance.
                    ReplaceStruct replaceStruct = repStructs.get(MRPRuntimeConsts.getReplaceKey(bomId, repId));
                    boolean isClone = false;
                    if (replaceStruct == null) {
                        isClone = true;
                        replaceStruct = mainMaterialGroup.get(MRPRuntimeConsts.getReplaceKey(bomId, repId));
                    }

                    // A replacement plan absent from the group falls back to an ordinary child
                    // row.
                    if (replaceStruct == null) {
                        row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);
                        mapping.getChildren().add(row);

                    } else {
                        if (isClone) {
                            replaceStruct = replaceStruct.clone();
                            repStructs.put(MRPRuntimeConsts.getReplaceKey(bomId, repId), replaceStruct);
                        }

                        // An entry that is not itself ISREPLACE but has ISREPLACEPLANMM set is
                        // added as a child carrying the struct object; serializeReplaceStruct
                        // later turns that object into a string.
                        if (!MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE)
                                && MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName()), false)) {
                            row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, ctx);

                            mapping.getChildren().add(row);

                            row.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);

                            // 方便找到在分组中找到对应的物料，便于分组计算
                            // 替代组中被替代等级的需求key
                            String uuid = (String) rData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName());
                            // The parent's __REPLACE_KEY__ is reused when present; otherwise a new
                            // UUID is made and written back to the parent, so every such child of
                            // one parent shares one key.
                            if (uuid == null) {
                                uuid = UUID.randomUUID().toString();
                            }
                            row.update(DefaultField.RequireField.__REPLACE_KEY__.getName(), uuid);

                            // 替代等级的配置意味着依赖需求是将要注入替代分组计算处理的需求，与上层一致，为了再次创建依赖需求
                            rData.update(DefaultField.RequireField.__REPLACE_KEY__.getName(), uuid);

                        } else {
                            // Other members of a replacement group are not added to children; they
                            // are handed to ReplaceUtil with the struct. ENABLE_MATERIAL_EXT_PROPS
                            // decides which ReplaceUtil method is used.
                            row.setBomRow(bomEntryRow);

                            // 关闭启用物料扩展属性时，按物料ID分组初始化
                            // 启用物料扩展属性时，按计划物料ID+是否启用物料扩展属性分组
                            boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
                            if (!isFlexPropMatch) {
                                ReplaceUtil.initRequireData4Replace(replaceStruct, row);
                            } else {
                                ReplaceUtil.initRequireData4ReplaceByAuxProperty(ctx, replaceStruct, row);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Replaces each child's __REPLACE_STRUCT__ object with the string from
     * SerializableUtils.toSerializedString. It runs once after all of a mapping's children are
     * built, so every ReplaceUtil call for that mapping has already been made on the struct.
     * Children sharing one struct each receive their own string. With detail logging on, each
     * replacement material of the struct is logged first.
     */
    private void serializeReplaceStruct(RSMapping mapping) {
        for (RequireRowData row : mapping.getChildren()) {
            ReplaceStruct replaceStruct = (ReplaceStruct) row.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
            if (replaceStruct != null) {
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
                    for (ReplaceMaterialStruct struct : reps) {
                        logger.warn(String.format("ctxid: %s, mrprunner-SerializableReplaceStruct, mid: %s, rowData: %s", ctx.getMRPContextId(), struct.getMaterial(), struct.getRequireRowData()));
                    }
                }

                String json = SerializableUtils.toSerializedString(replaceStruct);
                row.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), json);
            }
        }

    }

    /**
     * A hook called right after syncDateCalcSettings has set the child's date and lead fields. It
     * does nothing here; being protected, it can be overridden by subclasses.
     */
    protected void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
    }

    /**
     * Fills __END_DATE__ and, on first computation, __START_DATE__ and __ORDER_DATE__ from DATE
     * and the lead fields, using the calendar of the supply and production orgs. Nothing is
     * recomputed once __END_DATE__ is set, and start is only computed together with a new end
     * date. A null or non-positive qty falls back to getNewQrequireQty(), or to zero when that is
     * null.
     */
    protected void calcDate(RequireRowData require, BigDecimal qty) {
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
        }

        Integer inspectLeadDays = MRPUtil.convert(require.getValue(DefaultField.RequireField.INSPECTLEADDAYS.getName()), 0);
        // DATE is read as epoch milliseconds and turned into a Date for the calendar.
        Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());

        MRPWorkCalendarManager wcm = ctx.dateManager();
        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        String requireProductOrgUnitID = String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);

        // 1. 获取非工作日信息，往前取最近一个工作日
        date = sOcm.getDate(new Date(date), true).getTimeInMillis();

        // 2. 按检验提前期计算结束日期
        Long end = (Long) require.getValue(DefaultField.RequireField.__END_DATE__.getName());
        if (end == null) {// 第一次计算
            // The end date is the working-day-adjusted date moved on the calendar by the
            // inspection lead days.
            end = sOcm.getDate(new Date(date), true, inspectLeadDays).getTimeInMillis();
            require.update(DefaultField.RequireField.__END_DATE__.getName(), end);

            // This local start hides the timing field of the same name.
            Long start = (Long) require.getValue(DefaultField.RequireField.__START_DATE__.getName());
            if (start == null) {// 第一次计算
                // 3. 减去 前处理、后处理提前期 及 固定提前期 或者 动态提前期
                Integer preProcessDays = (Integer) require.getValue(DefaultField.RequireField.PREPROCESSDAYS.getName());
                if (preProcessDays == null) {
                    preProcessDays = 0;
                }
                Integer postProcessDays = (Integer) require.getValue(DefaultField.RequireField.POSTPROCESSDAYS.getName());
                if (postProcessDays == null) {
                    postProcessDays = 0;
                }

                String leadType = (String) require.getValue(DefaultField.RequireField.LEADTYPE.getName());
                if (leadType == null) {
                    leadType = LeadType.FIXED.getValue();
                }

                start = end - preProcessDays * 86400000L - postProcessDays * 86400000L;

                Integer leadTime = 0;
                // The lead type defaults to fixed; a type that is neither fixed nor dynamic leaves
                // leadTime at 0.
                if (LeadType.FIXED.getValue().equals(leadType)) {
                    Object fixedLeadDays = require.getValue(DefaultField.RequireField.FIXEDLEADDAYS.getName());
                    if (fixedLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer) fixedLeadDays;
                    }
                    start = start - leadTime * 86400000L;

                } else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
                    Object dynamicLeadDays = require.getValue(DefaultField.RequireField.DYNAMICLEADDAYS.getName());
                    if (dynamicLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer) dynamicLeadDays;
                    }

                    // Example: qty 250, DYNAMICBATCH 100 and 2 dynamic lead days give ceil(2.5) =
                    // 3 batches and a lead time of 6 days. Without a batch size, the dynamic lead
                    // days are used unchanged.
                    BigDecimal dynamicBatch = MRPUtil.toBigDecimal(require.getValue(DefaultField.RequireField.DYNAMICBATCH.getName()));
                    // 4. 如果是动态提前期，需要按照取整计算
                    if (dynamicBatch != null) {
                        leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
                        start = start - leadTime * 86400000L;
                    }

                }

                // 5. 按工作日历从结束日期倒推开始日期
                start = sOcm.getDate(new Date(end), true, preProcessDays + postProcessDays + leadTime).getTimeInMillis();

                // The start and order dates are stored only when start was still null.
                require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
                require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), start);
            }
        }
    }

    /**
     * Overload that uses the parent's __START_DATE__ as the base date for the child.
     */
    protected boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        Long parentStart = (Long) parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        return syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }

    /**
     * Sets the child's DATE, lead fields and supply org from the BOM entry. Returns false when the
     * entry is not valid at the BOM time, but writes all fields either way. Validity is tested
     * against the parent's stored __START_DATE__ plus ctx.getPlanTs(), while the child's date is
     * built from parentStart.
     */
    protected boolean syncDateCalcSettings(Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        boolean ret = true;
        String bomExpandSettings = (String) ctx.getCfgValue(EnvCfgItem.BOM_EXPAND_SETTINGS);
        Long bomTime = (Long) parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        // With GET_NOW, a parent start earlier than the plan date is raised to the plan date
        // before the validity test.
        if ("GET_NOW".equals(bomExpandSettings) && bomTime < ctx.getPlanDate().getTime()) {
            bomTime = ctx.getPlanDate().getTime();
        }

        bomTime += ctx.getPlanTs();

        Object validdateObj = bomEntryRow.getValue(DefaultField.BOMField.CHILDVALIDDATE.getName());
        Long validdate = validdateObj != null ? Long.parseLong(validdateObj.toString()) : 0L;

        Object invaliddateObj = bomEntryRow.getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName());
        Long invaliddate = invaliddateObj != null ? Long.parseLong(invaliddateObj.toString()) : 0L;

        // The test applies only when both dates are present. The entry is valid when validdate ≤
        // bomTime ≤ invaliddate, both ends included.
        if (validdateObj != null && invaliddateObj != null &&
                ((bomTime.compareTo(validdate) < 0
                        || bomTime.compareTo(invaliddate) > 0))) {
            ret = false;
        }

        // The calendar is chosen before the supply org is rewritten below, so it uses the supply
        // org the child inherited from the parent.
        OrgBasedCalendarModel cal = ctx.dateManager().get(
                String.valueOf(dependent.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName())),
                String.valueOf(dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())),
                String.valueOf(dependent.getValue(DefaultField.RequireField.MATERIAL.getName())));

        Integer delayDays = (Integer) bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName());
        if (delayDays == null) {
            delayDays = 0;
        }

        delayDays = delayDays + parentBalancePeriod;
        // Example: a delay of 2 plus an inherited period of 1 moves the date 3 days forward.
        // Without a calendar these are plain 24-hour days; with one they are counted on the
        // calendar.
        long start = parentStart + delayDays * 86400000L;
        if (cal != null) {
            // 正向计算，不包含当天
            start = cal.getDate(new Date(parentStart), false, delayDays).getTimeInMillis();
        }

        dependent.update(DefaultField.RequireField.DATE.getName(), start);

        // 根据BOM的设置同步估算提前期
        dependent.update(DefaultField.RequireField.LEADTYPE.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDLEADTYPE.getName()));
        // These are the fields calcDate reads, so the child's dates follow the BOM entry rather
        // than the parent.
        dependent.update(DefaultField.RequireField.INSPECTLEADDAYS.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDINSPECTLEADDAYS.getName()));
        dependent.update(DefaultField.RequireField.FIXEDLEADDAYS.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDLEADDAYS.getName()));
        dependent.update(DefaultField.RequireField.DYNAMICLEADDAYS.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDDYNAMICLEADDAYS.getName()));
        dependent.update(DefaultField.RequireField.PREPROCESSDAYS.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDPREPROCESSDAYS.getName()));
        dependent.update(DefaultField.RequireField.POSTPROCESSDAYS.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDPOSTPROCESSDAYS.getName()));
        dependent.update(DefaultField.RequireField.DYNAMICBATCH.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDDYNAMICBATCH.getName()));

        DataBalanceUtil.clearRequireData(dependent);

        boolean isJump = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISJUMP.getName()), false);

        // 组装 supplyOrgUnit 组织字段信息
        if (isFabricatedpart(dependent) && !isJump) {
            dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), null);
        } else {
            dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-clearRequireData, supplyOrg: %s, requireOrg: %s, mid: %s, attr: %s", ctx.getMRPContextId(),
                    dependent.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
                    dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                    dependent.getValue(DefaultField.RequireField.MATERIAL.getName()),
                    dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName())));
        }

        return ret;
    }

    /**
     * 是否为自制件
     *
     * @param row
     * @return
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        // True only when MATERIALATTR equals STORAGEPART; a missing attribute is read as OTHER
        // before the comparison.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    /**
     * 获取制造BOM
     *
     * @param requireData
     *
     * @return
     */
    private int findBOM(RowData requireData) {

        // Delegates to DataMatchUtils.findBOM with this instance's key buffer and cache. It
        // returns a row index into ctx.bomDatas(), and callers treat -1 as no BOM.
        return DataMatchUtils.findBOM(ctx, keyBuffer, bomCache, requireData);
    }

    /**
     * Records an exception; the row still joins the children unless the BOM entry is ISREPLACE.
     */
    private void updateException(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping, String code, String string) {
        updateException(dependent, bomEntryRow, mapping, code, string, false);
    }

    /**
     * Appends the code and message to the dependent's existing exception fields, fills a new row
     * into ctx.requireDatas() from it and attaches the BOM entry. The row is listed among the
     * mapping's children only when neither isRemove nor the entry's ISREPLACE flag is set.
     */
    private void updateException(RequireRowData dependent, RowData bomEntryRow, RSMapping mapping, String code, String string, boolean isRemove) {
        string = MRPUtil.appendExceptionMsg(dependent.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), string);
        dependent.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), string);

        code = MRPUtil.appendExceptionNumber(dependent.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), code);
        dependent.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), code);

        // 填充异常需求行；替代关系中的或需移除的不加入子项
        RequireRowData row = new RequireRowData(ctx.requireDatas().fill(dependent), dependent);
        row.setBomRow(bomEntryRow);

        isRemove = isRemove || MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), false);

        if (!isRemove) {
            mapping.getChildren().add(row);
        }

    }

    /**
     * Returns the BOM row indices of the given BOM's children from DataMatchUtils. With isHaveCops
     * false, entries whose COPTYPE cell in the raw source data resolves to a CopTypeEnum are
     * removed from that returned list in place.
     */
    private List<Integer> findBOMChildren(String bomFID, boolean isHaveCops) {
        List<Integer> boms = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);

        if (!isHaveCops) {
            int idx = ctx.bomDatas().getColIdx().get(DefaultField.BOMField.COPTYPE.getName());
            Iterator<Integer> it = boms.iterator();
            while (it.hasNext()) {
                Integer i = it.next();
                Object v = ((Object[]) ctx.bomDatas().getSrcDatas().getDatas().get(i))[idx];
                // 判断 是否是委外，是的话去掉
                CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
                if (copTypeEnum != null) {
                    it.remove();
                }
            }

        }

        return boms;
    }

    /**
     * Description text of this step, taken from Tips.
     */
    public String getDesc() {
        return Tips.getCreateDependentReq();
    }

}
