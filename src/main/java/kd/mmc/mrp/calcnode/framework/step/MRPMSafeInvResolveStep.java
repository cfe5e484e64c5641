/*
 * Moves ordinary requirement dates earlier so that type "B" safety-stock rows are covered by later
 * requirements of the same material. executeImpl collects rows flagged ISSTOCK into a date-ordered
 * map and handles them earliest first. Each gets a window from the later of its date and the plan
 * date to the earlier of its invalid date and the planning outlook; requirements found after the
 * window start are moved to that start, split when only part is needed. A per-date record of
 * pulled quantities, plus the previous row's quantity and window end, carries over between safety
 * rows. adjustRequire writes each moved row.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class MRPMSafeInvResolveStep extends AbstractMRPSubStep
{
    /**
     * Set at the start of executeImpl and read by adjustRequire, so adjustRequire depends on
     * executeImpl having run first.
     */
    private RequirementDataTable requireTbl;
    private static Logger logger = Logger.getLogger(MRPMSafeInvResolveStep.class);

    public MRPMSafeInvResolveStep(IMRPEnvProvider ctx)
    {
        super(ctx);
    }

    public String getDesc()
    {
        return ResManager.loadKDString("安全库存需求提拉", "MRPMSafeInvResolveStep_0",
            "mmc-mrp-mservice-calcnode");
    }

    @Override
    protected IMRPResult executeImpl()
    {
        this.requireTbl = this.ctx.requireDatas();
        int size = this.ctx.requireDatas().size();
        // Detailed warn-level logs here and below are written only when RECORD_DETAIL_LOG is "1".
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
        {
            logger.warn(String.format("mrprunner-safeInv-resolve :ctxid: %s, runLog: %s",
                this.ctx.getMRPContextId(), this.ctx.getRunLogNumber()));
        }
        TreeMap<Long, RequireRowData> safeInvs = new TreeMap<>();
        for (int i = 0; i < size; i++)
        {
            boolean ret = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), i), false);
            if (ret)
            {
                RequireRowData row = requireTbl.fetchRow(i);
                Long date = (Long) row.getValue(DefaultField.RequireField.DATE.getName());
                if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
                {
                    logger.warn(String.format(
                        "mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, requireDate: %s",
                        this.ctx.getMRPContextId(), this.ctx.getRunLogNumber(),
                        row.getValue(DefaultField.RequireField.MATERIAL.getName()), new Date(date)));
                }
                // The map holds one row per date; a later safety row with the same date replaces
                // an earlier one.
                safeInvs.put(date, row);
            }
        }
        // Reversing the descending key set yields ascending dates, so safety rows are resolved
        // from earliest to latest.
        Iterator<Long> safeDateIter = safeInvs.descendingKeySet().descendingIterator();
        // 安全库存相关数据
        // 需求提拉记录：1、提拉日期 2、提拉数量
        HashMap<Long, BigDecimal> requireAdjust = new HashMap<>();
        // 最近一次调整的安全库存的数量
        BigDecimal lastSafeQty = BigDecimal.ZERO;
        // 最近一次调整安全库存时，修正需求的最大时间
        Long lastEnd = null;
        while (safeDateIter.hasNext())
        {
            Long date = safeDateIter.next();
            RequireRowData requireData = safeInvs.get(date);
            BigDecimal safeRequire =
                MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
            String type = String.valueOf(requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
            // Only type "B" rows are resolved; "C" and any other type leave the table unchanged.
            if ("B".equals(type))
            {
                // 1. 取本次安全库存和上次安全库存的重合区间
                // 1.1 取较大者：本次安全库存日期、MRP运行日期
                Long start = Math.max(date, this.ctx.getPlanDate().getTime());
                // 1.2 取较小者：本次需求有效期、计划展望日期
                ColumnDatas rCol = this.requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                // end becomes the earlier of the invalid date and plan date plus getPlanOutLook()
                // days of 86400000 ms; e.g. plan date P, safety date P+2, invalid date P+10 and a
                // 30-day outlook give start P+2, end P+10 and a first scanned day of P+3.
                Long end = (Long) requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
                Long outlook = this.ctx.getPlanDate().getTime() + (this.ctx.getPlanOutLook() * 86400000L);
                end = Math.min(end, outlook);
                Long requireDate = start + 86400000L;
                String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
                // A start after end means an empty window.
                if(start > end)
                {
                    continue;
                }
                // 2、跳过所有在重合区间内的补偿数据，且有获取安全库存本次调整日期开始的计算
                if (lastEnd != null)
                {
                    // Pulls recorded for days up to the new start fall before this window, so they
                    // leave the record and stop counting toward the previous row's quantity.
                    while (lastEnd <= start)
                    {
                        BigDecimal consume = requireAdjust.remove(lastEnd);
                        if (consume != null)
                        {
                            lastSafeQty = lastSafeQty.subtract(consume);
                        }
                        lastEnd += 86400000L;
                    }
                    // 2.2、更新上一次安全库存补偿后本次安全库存需要削减的数量
                    safeRequire = safeRequire.subtract(lastSafeQty);
                    // 2.3、安全库存需要数量不大于0表示上次调整安全库存实际上覆盖了本此安全库存要求的数量或者本次安全库存不需要数量，跳过处理
                    while (safeRequire.compareTo(BigDecimal.ZERO) <= 0 && !requireAdjust.isEmpty()
                        && lastEnd <= outlook)
                    {
                        // If the previous level already covers this row, the next recorded pulls
                        // are released back into safeRequire; the row is skipped only if it stays
                        // at or below zero once the record empties or the outlook is passed.
                        BigDecimal consume = requireAdjust.remove(lastEnd);
                        if (consume != null)
                        {
                            safeRequire = safeRequire.add(consume);
                        }
                        lastEnd += 86400000L;
                    }
                    // lastEnd值已经更新
                    if (safeRequire.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        continue;
                    }
                    // 2.4 当安全库存覆盖区间大于或等于lastEnd的时候，不需要处理
                    start = lastEnd - 86400000L;
                    // Scanning resumes at lastEnd and pulled rows move to the day before it, so
                    // days the previous row already pulled from are not rescanned.
                    requireDate = lastEnd;
                    if (start > end)
                    {
                        continue;
                    }
                }
                // The label lets the inner do-while end the whole scan once start passes end.
                pullLoop:
                while (requireDate <= outlook)
                {
                    // rCol gives the indexes of rows whose DATE equals requireDate; a day with
                    // none just advances.
                    List<Integer> rows = rCol.get(requireDate);
                    if (rows.isEmpty())
                    {
                        requireDate += 86400000L;
                        continue;
                    }
                    // 本次提供给安全库存补偿的数量
                    BigDecimal adv = BigDecimal.ZERO;
                    for (Integer idx : rows)
                    {
                        // Once the safety quantity is covered, the day's other rows stay as they are.
                        if (safeRequire.compareTo(BigDecimal.ZERO) <= 0)
                        {
                            break;
                        }
                        String m = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
                        // Only ordinary rows of the same material can cover the safety quantity.
                        if (!mId.equals(m)
                            || MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), idx), false))
                        {
                            continue;
                        }
                        BigDecimal rQty =
                            MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), idx), BigDecimal.ZERO);
                        // 提拉数量大于等于需求数量，直接调整日期
                        if (safeRequire.compareTo(rQty) >= 0)
                        {
                            // The whole row fits in the remaining quantity, so it is moved
                            // unsplit.
                            adv = adv.add(rQty);
                            // 更新本次安全库存剩余需要补偿的数量
                            safeRequire = safeRequire.subtract(rQty);
                        }
                        else // 安全库存需求小于需求，需要拆分需求
                        {
                            // E.g. with 40 left to cover and a row of 70, the row is cut to 40 and
                            // moved, while an appended clone keeps 30 at the original date.
                            RequireRowData rData = this.requireTbl.fetchRow(idx);
                            RequireRowData split = rData.clone();
                            rData.update(DefaultField.RequireField.QTY.getName(), safeRequire);
                            split.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(safeRequire));
                            this.requireTbl.fill(split);
                            adv = adv.add(safeRequire);
                            safeRequire = BigDecimal.ZERO;
                        }
                        // 调整日期，记录计划说明，以及修正区间内的安全库存记录
                        this.adjustRequire(idx, start);
                    }
                    // 将本次补偿的安全库存数量累加到补偿数量记录上
                    BigDecimal preAdv = requireAdjust.get(requireDate);
                    if (preAdv != null)
                    {
                        adv = adv.add(preAdv);
                    }
                    // Pulls are keyed by the original requirement date and added to earlier pulls
                    // from that date, so they can be released later.
                    requireAdjust.put(requireDate, adv);
                    // 当前数量已补偿完，顺延开始日期，取回提拉到该日期的数量继续补偿
                    if (safeRequire.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        // Once covered, the window start moves ahead a day at a time; the quantity
                        // pulled from that day is taken out of the record and must be covered
                        // again from later dates, and passing end finishes the row.
                        do
                        {
                            start += 86400000L;
                            if (start > end)
                            {
                                safeRequire = BigDecimal.ZERO;
                                break pullLoop;
                            }
                            safeRequire = requireAdjust.remove(start);
                            // If the reclaimed day is the one being scanned, scanning moves on a
                            // day.
                            if (safeRequire != null && start.longValue() == requireDate.longValue())
                            {
                                requireDate += 86400000L;
                            }
                        }
                        while (safeRequire == null && !requireAdjust.isEmpty());
                        continue;
                    }
                    // 提拉没有完，继续提拉
                    requireDate += 86400000L;
                }
                // The row's full quantity, not what remains, and the day after its end are carried
                // to the next safety row.
                lastSafeQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
                lastEnd = end + 86400000L;
            }
            else if ("C".equals(type))
            {
                // C类型不做处理
            }
        }
        return null;
    }

    /**
     * 调整指定行的需求日期
     * @param idx 指定行行号
     * @param start 提拉的需求日期
     */
    private void adjustRequire(int idx, long start)
    {
        // The row's DATE is set to the window start, and a localized note and the code "94" are
        // appended to its exception message and number fields through MRPUtil.
        RequireRowData rowData = this.requireTbl.fetchRow(idx);
        Long oldDate = (Long) rowData.getValue(DefaultField.RequireField.DATE.getName());
        Object mid = rowData.getValue(DefaultField.RequireField.MATERIAL.getName());
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
        {
            logger.warn(
                String.format("mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, oldDate: %s, newDate: %s",
                    this.ctx.getMRPContextId(), this.ctx.getRunLogNumber(), mid, new Date(oldDate),
                    new Date(start)));
        }
        this.requireTbl.updateValue(DefaultField.RequireField.DATE.getName(), idx, start);
        String msg =
            MRPUtil
                .appendExceptionMsg(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx),
                    ResManager.loadKDString("需求日期因为安全库存提前。", "MRPMSafeInvResolveStep_1",
                        "mmc-mrp-mservice-calcnode"));
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx, msg);
        String num = MRPUtil.appendExceptionNumber(
            this.requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx), "94");
        this.requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx, num);
    }

}
