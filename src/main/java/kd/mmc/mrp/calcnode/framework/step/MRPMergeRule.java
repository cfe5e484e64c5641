package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The merge of requirement rows: rows with equal values in a rule's group fields and the same date
 * become one row with the summed quantity, which is then split into rows of the rule's split batch.
 * Which rows merge under which rule is decided by the subclass in requireDataMerge.
 */
public class MRPMergeRule extends AbstractMRPSubStep {
    /** The source rows that a merge replaced. */
    private final Set<Object[]> merged = Collections.newSetFromMap(new IdentityHashMap<>());

    public MRPMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireDataMerge();
        return null;
    }

    /** No rule of its own: the rows stay as they are. */
    protected void requireDataMerge() {
        dataAmount = ctx.requireDatas().size();
    }

    /** Records that row v was merged into row k. */
    protected void saveMergeBillNum(Object[] k, Object[] v) {
    }

    /** Fills the distinct requirement dates, ascending, into the array; returns their count. */
    protected int getReqDateSortArray(List<Object[]> rows, Long[] dates) {
        int dateIdx = ctx.requireDatas().getColIdx().get(RequireField.DATE.getName());
        TreeSet<Long> set = new TreeSet<>();
        for (Object[] r : rows) {
            set.add(MRPUtil.convert(r[dateIdx], 0L));
        }
        int i = 0;
        for (Long d : set) {
            dates[i++] = d;
        }
        return i;
    }

    /** Merges the rows with equal group values and date into the first of them, summing the quantity. */
    protected void requireDataMergeByGroupAttr(List<Object[]> rows, MergeDataTable rule, Map<String, Object[]> newDataMap,
            Long[] dates, int dateCount, List<Object[]> resultDatas) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        int qtyIdx = colIdx.get(RequireField.QTY.getName());
        int dateIdx = colIdx.get(RequireField.DATE.getName());
        for (Object[] r : rows) {
            StringBuilder key = new StringBuilder();
            for (String f : rule.getGroupFields()) {
                Integer idx = colIdx.get(f);
                key.append(idx == null ? null : r[idx]).append('|');
            }
            key.append(Arrays.binarySearch(dates, 0, dateCount, MRPUtil.convert(r[dateIdx], 0L)));
            Object[] target = newDataMap.get(key.toString());
            if (target == null) {
                target = r.clone();
                newDataMap.put(key.toString(), target);
            } else {
                target[qtyIdx] = MRPUtil.toBigDecimal(target[qtyIdx]).add(MRPUtil.toBigDecimal(r[qtyIdx]));
                saveMergeBillNum(target, r);
            }
            merged.add(r);
        }
    }

    /** Splits each merged row into rows of at most the split batch. */
    protected void requireDataMergeBySplitBatch(Map<String, Object[]> newDataMap, BigDecimal splitBatch,
            List<Object[]> resultDatas) {
        int qtyIdx = ctx.requireDatas().getColIdx().get(RequireField.QTY.getName());
        for (Object[] row : newDataMap.values()) {
            BigDecimal qty = MRPUtil.toBigDecimal(row[qtyIdx]);
            if (splitBatch == null || splitBatch.signum() <= 0 || qty.compareTo(splitBatch) <= 0) {
                resultDatas.add(row);
                continue;
            }
            for (; qty.signum() > 0; qty = qty.subtract(splitBatch)) {
                Object[] part = row.clone();
                part[qtyIdx] = qty.min(splitBatch);
                resultDatas.add(part);
            }
        }
    }

    /** Puts the rows back into the requirement table in place of the rows that were merged; a locked row stays locked. */
    protected void fillAllData(List<Object[]> datas, HashMap<String, List<Object[]>> others) {
        RequirementDataTable table = ctx.requireDatas();
        Set<Object[]> given = Collections.newSetFromMap(new IdentityHashMap<>());
        given.addAll(datas);
        Set<Object[]> locked = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object[]> all = new ArrayList<>();
        List<Object[]> src = table.getSrcDatas().getDatas();
        for (int i = 0; i < src.size(); i++) {
            if (table.isLock(i)) {
                locked.add(src.get(i));
            }
            if (!merged.contains(src.get(i)) && !given.contains(src.get(i))) {
                all.add(src.get(i));
            }
        }
        all.addAll(datas);
        for (List<Object[]> o : others.values()) {
            all.addAll(o);
        }
        table.clear();
        src.addAll(all);
        List<Integer> relock = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (locked.contains(all.get(i))) {
                relock.add(i);
            }
        }
        table.lock(relock, -1);
        merged.clear();
    }
}
