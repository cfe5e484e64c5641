package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/** The rules of taking supplies in the netting: same period, adjustment window, splitting a supply. */
public class DataBalanceUtil {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private DataBalanceUtil() {
    }

    /**
     * The requirement takes the matching free supplies dated on its own day, in order, until it is
     * met; a supply larger than what is left is split. Sets what stays required.
     */
    public static List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal rQty = requireData.getNewQrequireQty() != null ? requireData.getNewQrequireQty()
                : MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        long day = MRPUtil.convert(requireData.getValue(RequireField.DATE.getName()), 0L) / DAY;
        List<Integer> occupys = new ArrayList<>();
        for (Integer idx : DataMatchUtils.findSupplysUtil(false, requireData, ctx, true)) {
            if (rQty.signum() <= 0) {
                break;
            }
            if (MRPUtil.convert(supplyTbl.getValue(SupplyField.DATE.getName(), idx), 0L) / DAY != day) {
                continue;
            }
            BigDecimal sQty = MRPUtil.toBigDecimal(supplyTbl.getValue(SupplyField.QTY.getName(), idx));
            if (sQty.compareTo(rQty) > 0) {
                occupys.add(surplusDataBalance(ctx, supplyTbl.fetchRow(idx), null, supplyTbl, sQty.subtract(rQty)));
                rQty = BigDecimal.ZERO;
            } else {
                occupys.add(idx);
                rQty = rQty.subtract(sQty);
            }
        }
        requireData.getOccupys().addAll(occupys);
        requireData.setNewQrequireQty(rQty);
        return occupys;
    }

    /** The requirement's adjustment window (work days) from the run's custom parameters; 0 when not set. */
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData requireData) {
        return new AdjustParameter(MRPUtil.convert(ctx.getCustomParams("advanceadjust"), 0),
                MRPUtil.convert(ctx.getCustomParams("delayadjust"), 0),
                MRPUtil.convert(ctx.getCustomParams("tolerofdelay"), 0),
                MRPUtil.convert(ctx.getCustomParams("tolerofforward"), 0));
    }

    /** A supply later than the requirement beyond the tolerance is to be advanced, an earlier one delayed. */
    public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply,
            int requirePeriod, int supplyPeriod, int tolerOfDelay, int tolerOfForward, OrgBasedCalendarModel ocm) {
        Long date = MRPUtil.convert(requireData.getValue(RequireField.DATE.getName()), 0L);
        if (supplyPeriod - requirePeriod > tolerOfDelay) {
            return new AdjustSuggestTable(BillAdjustStrategy.ADVANCE, date);
        }
        if (requirePeriod - supplyPeriod > tolerOfForward) {
            return new AdjustSuggestTable(BillAdjustStrategy.DELAY, date);
        }
        return new AdjustSuggestTable(BillAdjustStrategy.NONE, null);
    }

    /** The supply is taken whole: its adjustment is recorded on it. */
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest) {
        supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.TRUE);
        if (suggest != null && suggest.getStrategy() != BillAdjustStrategy.NONE) {
            supply.update(SupplyField.__ADJUST_FLAG__.getName(), suggest.getStrategy().getValue());
            supply.update(SupplyField.__ADJUST_PLAN_DATE__.getName(), suggest.getAdjustDate());
        }
    }

    /**
     * The supply is taken in part: a new supply row gets the used part and is returned; the
     * supply row keeps the unused quantity free. -1 when nothing is unused.
     */
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest,
            SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {
        if (unUsedQty == null || unUsedQty.signum() <= 0) {
            return -1;
        }
        BigDecimal qty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
        RowData used = new RowData(-1, supplyTbl.getColIdx(), supply.getValues().clone());
        used.update(SupplyField.QTY.getName(), qty.subtract(unUsedQty));
        int idx = supplyTbl.fill(used);
        supply.update(SupplyField.QTY.getName(), unUsedQty);
        lessOrEqualsDataBalance(ctx, supplyTbl.fetchRow(idx), suggest);
        return idx;
    }

    /** Resets a requirement's netting values and dates before it is filled as a dependent requirement. */
    public static void clearRequireData(RequireRowData require) {
        require.setNewQrequireQty(null);
        require.getOccupys().clear();
        require.update(RequireField.__END_DATE__.getName(), null);
        require.update(RequireField.__START_DATE__.getName(), null);
        require.update(RequireField.__ORDER_DATE__.getName(), null);
        require.update(RequireField.EXCEPTIONNUMBER.getName(), null);
        require.update(RequireField.EXCEPTIONMESSAGE.getName(), null);
    }

    /** Fills the dependent requirement of a BOM entry into the requirement table. */
    public static RequireRowData fillDependentRequire(RowData bomEntryRow, RequireRowData dependent, IMRPEnvProvider ctx) {
        dependent.update(RequireField.__BOM_ENTRYID__.getName(), bomEntryRow.getValue(BOMField.ENTRYID.getName()));
        int idx = ctx.requireDatas().fill(dependent);
        RequireRowData row = ctx.requireDatas().fetchRow(idx);
        row.setBomRow(bomEntryRow);
        return row;
    }
}
