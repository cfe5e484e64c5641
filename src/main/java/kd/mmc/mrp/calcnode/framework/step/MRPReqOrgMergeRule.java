/*
 * Merges MRP requirement rows per production organization. A row joins its organization's group
 * only when it has a real material, a non-blank organization, no exception number flagged by
 * MRPUtil.hasException and no stock flag. For each group, the enabled merge rule record of that
 * organization is loaded. With a rule, the rows are merged first by grouping attributes and then
 * by the rule's split batch, both sharing newDataMap and resultDatas; without one, the group is
 * kept as it is. The collected rows go to fillAllData, and saveMergeBillNum records merged bill
 * entry pairs in the context cache.
 */
package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

/**
 * description: MRP需求组织合并
 *
 */
public class MRPReqOrgMergeRule extends MRPMergeRule {
    private static Logger logger = Logger.getLogger(MRPReqOrgMergeRule.class);

    public MRPReqOrgMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireDataMerge();
        // This is read after requireDataMerge, so the count reflects the source rows after
        // fillAllData has run.
        this.dataAmount = this.ctx.requireDatas().getSrcDatas().getDatas().size();
        return null;
    }

    @Override
    public String getDesc() {
        return Tips.getApplyMergeRule();
    }

    @Override
    protected void requireDataMerge() {
        RequirementDataTable requireTbl = this.ctx.requireDatas();
        Map<String, Integer> colIdx = requireTbl.getColIdx();
        List<Object[]> all = requireTbl.getSrcDatas().getDatas();
        if (all == null || all.isEmpty()) {
            return;
        }
        // 按需求组织分组
        Map<String, List<Object[]>> allMap = new HashMap<>(all.size());
        for (Object[] o : all) {
            Object mId = o[colIdx.get(DefaultField.RequireField.MATERIAL.getName())];
            String mIdStr = String.valueOf(mId);
            // String.valueOf turns a null id into "null", so both a missing material and id 0 are
            // skipped.
            if ((mIdStr.equals("null")) || (mIdStr.equals("0")))
                continue;
            Object org = o[colIdx.get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())];
            String orgStr = String.valueOf(org);
            // The null check comes first because String.valueOf(null) yields "null", which isBlank
            // would not reject.
            if (org != null && !StringUtils.isBlank(orgStr)) {
                Integer idx = colIdx.get(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
                // 有异常单号不合并
                String exp = o[idx] == null ? "" : String.valueOf(o[idx]);
                if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                    continue;
                }
                // 现货不合并
                idx = colIdx.get(DefaultField.RequireField.ISSTOCK.getName());
                if (MRPUtil.convert(o[idx], false)) {
                    continue;
                }
                // The default list is stored only through the put below, so each new organization
                // key gets its own list.
                List<Object[]> list = allMap.getOrDefault(orgStr, new ArrayList<>());
                list.add(o);
                allMap.put(orgStr, list);
            }
        }
        List<Object[]> allDatas = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> entry : allMap.entrySet()) {
            List<Object[]> list = entry.getValue();
            // 存放合并后的数据
            List<Object[]> resultDatas = new ArrayList<>();
            Map<String, Object[]> newDataMap = new HashMap<>();
            // The array is one larger than the group; getReqDateSortArray fills it, and its
            // returned count goes with it into the group-attribute merge.
            Long[] reqDateSortArray = new Long[list.size() + 1];
            int i = getReqDateSortArray(list, reqDateSortArray);
            Object ruleId = loadReqOrgMergeRule(entry.getKey());
            logger.warn(String.format("ctxid: %s, mrprunner mid: %s, ruleid: %s", this.ctx.getMRPContextId(), entry.getKey(), ruleId));
            // A null rule, or one whose id prints as "0", means the organization has no rule, so
            // its rows are copied through unmerged.
            if (ruleId != null && !"0".equals(ruleId.toString())) {
                MergeDataTable mergeDataTable = this.ctx.createMergeTable(String.valueOf(ruleId));
                // The group-attribute merge fills newDataMap and resultDatas, and the split-batch
                // merge then works from that same newDataMap, so the order of the two calls
                // matters.
                BigDecimal splitBatch = mergeDataTable.getSplitBatch();
                //按分组属性合并
                requireDataMergeByGroupAttr(list, mergeDataTable, newDataMap, reqDateSortArray, i, resultDatas);
                //按拆分批量合并
                requireDataMergeBySplitBatch(newDataMap, splitBatch, resultDatas);
            } else {
                resultDatas.addAll(list);
            }
            allDatas.addAll(resultDatas);
        }

        fillAllData(allDatas, new HashMap<String, List<Object[]>>(0));
    }

    @Override
    protected void saveMergeBillNum(Object[] k, Object[] v) {
        // Both keys join bill id and entry id with an underscore; for example, bill 100 entry 7
        // gives "100_7".
        int i = this.ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLID.getName());
        int ii = this.ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLENTRYID.getName());
        String key = k[i] + "_" + k[ii];
        String vKey = v[i] + "_" + v[ii];
        // The map lives in the context cache as JSON: it is read, v's key is appended to the list
        // under k's key, and the whole map is written back.
        String mstr = MRPCacheManager.getInst().getData(this.ctx, "allocationMergeBills");
        Map<String, List<String>> ms;
        if (mstr == null) {
            ms = new HashMap();
        } else {
            ms = JSON.parseObject(mstr, Map.class);
        }
        List<String> list = ms.computeIfAbsent(key, l -> new ArrayList<>());
        list.add(vKey);
        MRPCacheManager.getInst().putData(this.ctx, "allocationMergeBills", JSON.toJSONString(ms));
    }

    private Object loadReqOrgMergeRule(String rorg) {
        if (rorg != null) {
            // Long.valueOf throws NumberFormatException when the organization key is not numeric.
            DynamicObject[] doc = BusinessDataServiceHelper.load("mrp_orgmerge", "createorg,mergerule", new QFilter[]{
                    new QFilter("createorg", "=", Long.valueOf(rorg)),
                    new QFilter("enable", "=", "1"),
                    new QFilter("status", "=", "C")
            });
            if (doc != null && doc.length > 0) {
                // When several enabled records match, the first one loaded decides the rule.
                return doc[0].getDynamicObject("mergerule").getPkValue();
            }
        }
        return null;
    }
}
