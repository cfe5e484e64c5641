package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The netting of the requirements against the supplies: requirement rows are taken by priority
 * level; each first takes the supplies of its own period, then the matching supplies in date order
 * until it is met. What stays short is recorded as a LESS mapping (a planned order is made for it),
 * a met requirement as an EQUAL mapping. Shortages of parts that another org makes are handed to
 * that org as collaborations.
 */
public class MRPMDataBalanceStep extends AbstractMRPSubStep {
    protected final boolean isReplaceBalance;
    /** Whether supplies with an empty match value match too, in the current pass. */
    protected boolean isNullValueMatch = true;
    protected List<RequireRowData> collaborates = new ArrayList<>();
    private final ArrayList<RequireRowData> transfers = new ArrayList<>();

    public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
        this(ctx, false);
    }

    public MRPMDataBalanceStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
        super(ctx);
        this.isReplaceBalance = isReplaceBalance;
    }

    @Override
    protected IMRPResult executeImpl() {
        RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas rCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.getName());
        List<Comparable<?>> levels = new ArrayList<>();
        rCol.iterator().forEachRemaining(levels::add);
        levels.sort((a, b) -> Integer.compare(MRPUtil.convert(b, 0), MRPUtil.convert(a, 0)));
        cycleOccupy(levels.iterator(), rCol);
        for (RowData[] rows : createCollaborateSupply(transfers)) {
            for (RowData row : rows) {
                collaborates.add((RequireRowData) row);
            }
        }
        transfers.clear();
        return new MRPDataBalanceResult(collaborates);
    }

    /** Nets the requirements of each priority level in turn. */
    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        while (priorityIter.hasNext()) {
            List<Integer> rows = new ArrayList<>();
            for (Integer idx : rCol.get(priorityIter.next())) {
                if (!requireTbl.isLock(idx)) {
                    rows.add(idx);
                    // the quantity the supplies are netted against, kept for the net demand
                    requireTbl.updateValue(RequireField.__SUPPLY_QTY__.getName(), idx,
                            requireTbl.getValue(RequireField.QTY.getName(), idx));
                }
            }
            rows.sort((a, b) -> Long.compare(MRPUtil.convert(requireTbl.getValue(RequireField.DATE.getName(), a), 0L),
                    MRPUtil.convert(requireTbl.getValue(RequireField.DATE.getName(), b), 0L)));
            modifyOccupy(samePeriodOccupy(rows));
        }
    }

    /** Lets each requirement take the supplies of its own period; returns the ones still short. */
    protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        List<RequireRowData> rest = new ArrayList<>();
        for (RequireRowData require : ctx.requireDatas().fetchRow(requireRowIdxs)) {
            if (!samePeriodOccupyRecord(require, supplyTbl, detailTbl)) {
                rest.add(require);
            }
        }
        return rest;
    }

    protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl,
            DataBalanceTable detailTbl) {
        List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
        if (requireData.isBalanced()) {
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
        }
        supplyTbl.lock(occupys, requireData.getRowIdx());
        return requireData.isBalanced();
    }

    protected void modifyOccupy(List<RequireRowData> requires) {
        DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        for (RequireRowData require : requires) {
            modifyOccupyRecord(require, detailTbl);
        }
    }

    /** Takes the matching supplies in date order until the requirement is met. */
    protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal rQty = requireData.getNewQrequireQty();
        if (rQty == null) {
            rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        }
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, requireData, ctx, isNullValueMatch);
        supplys.sort((a, b) -> Long.compare(MRPUtil.convert(supplyTbl.getValue(SupplyField.DATE.getName(), a), 0L),
                MRPUtil.convert(supplyTbl.getValue(SupplyField.DATE.getName(), b), 0L)));
        for (Integer idx : supplys) {
            if (rQty.signum() <= 0) {
                break;
            }
            BigDecimal sQty = MRPUtil.toBigDecimal(supplyTbl.getValue(SupplyField.QTY.getName(), idx));
            if (sQty.compareTo(rQty) > 0) {
                // the used part goes to a new supply row, the rest stays free in this one
                int used = DataBalanceUtil.surplusDataBalance(ctx, supplyTbl.fetchRow(idx), null, supplyTbl, sQty.subtract(rQty));
                requireData.getOccupys().add(used);
                rQty = BigDecimal.ZERO;
            } else {
                requireData.getOccupys().add(idx);
                rQty = rQty.subtract(sQty);
            }
        }
        requireData.setNewQrequireQty(rQty);
        supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
        addMapping(detailTbl, requireData, supplyTbl.fetchRow(requireData.getOccupys()),
                rQty.signum() > 0 ? MatchType.LESS : MatchType.EQUAL);
    }

    /** Records the mapping, or hands a short part that another org makes over to that org. */
    protected void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> supplys,
            MatchType matchType) {
        if (isTransfer(requireData, matchType)) {
            // handed over once, with what is short after the last pass
            if (!transfers.contains(requireData)) {
                transfers.add(requireData);
            }
            return;
        }
        orderAddMapping(detailTbl, requireData, supplys, matchType);
    }

    protected void orderAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> supplys,
            MatchType matchType) {
        detailTbl.addMapping(requireData, supplys, matchType);
    }

    /** A shortage that the requirement's supply org, not its own org, makes. */
    protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
        String requireOrgId = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        return matchType == MatchType.LESS && !requireOrgId.equals(supplyOrgId) && isFabricatedpart(requireData);
    }

    protected boolean isFabricatedpart(RequireRowData row) {
        return MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())
                == MaterialAttribute.STORAGEPART.getValue();
    }

    /** The requirements that go to the supply orgs, made by the context. */
    protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
        return current.isEmpty() ? new ArrayList<>() : ctx.createCollaborateSupply(current);
    }
}
