/*
 * Adjusts supply quantities for yield on the rows from index start onward. Each row's quantity is
 * first copied into the original-quantity column. When yield calculation is enabled, a row that is
 * not stock data and has a yield below 1 and a non-zero quantity gets its quantity replaced by the
 * result of MRPUtil.calcYield.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * description: 按出品率计算供应数量
 * 
 *
 */
public class MRPYieldCal extends AbstractMRPSubStep {
    private int start = 0;
    private boolean isIgnore = false;


    public MRPYieldCal(IMRPEnvProvider ctx, int start) {
        super(ctx);
        this.start = start;
    }

    @Override
    protected IMRPResult executeImpl() {
        if (this.isIgnore)
            return null;

        yieldCal();

        this.dataAmount = this.ctx.supplyDatas().getSrcDatas().getDatas().size();
        return null;
    }

    public String getDesc() {
        return Tips.getYieldCal();
    }

    /**
     * 对供应数量考虑出品率
     */
    private void yieldCal() {
        boolean isYield = this.ctx.isYield();
        int size = this.ctx.supplyDatas().getSrcDatas().getDatas().size();
        // subList is a view, so writes to rowData change the shared supply rows; a start greater
        // than the current size throws IndexOutOfBoundsException.
        List<Object[]> list = this.ctx.supplyDatas().getSrcDatas().getDatas().subList(this.start, size);
        for (Object[] rowData : list) {
            // 记录出品率计算前的供应数量
            Integer qtyIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.QTY.getName());
            BigDecimal qty = BigDecimal.ZERO;
            // A null quantity leaves qty at zero and writes no original quantity, and the zero
            // check below then skips the row.
            if (qtyIdx != null && rowData[qtyIdx] != null) {
                qty = MRPUtil.toBigDecimal(rowData[qtyIdx]);
                Integer originQtyIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.ORIGINQTY.getName());
                if (originQtyIdx != null) {
                    // This is recorded before any yield change and even when yield is off, so the
                    // original column keeps the pre-yield amount.
                    rowData[originQtyIdx] = qty;
                }
            }

            if (!isYield) {
                continue;
            }
            // 现有库存不参与出品率运算
            Integer isStockIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
            if (isStockIdx != null && MRPUtil.convert(rowData[isStockIdx], false)) {
                continue;
            }
            Integer i = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.YIELD.getName());
            if (i == null || rowData[i] == null) {
                continue;
            }
            BigDecimal yield = MRPUtil.toBigDecimal(rowData[i]);
            // A yield of 1 or more needs no adjustment; for example, 1.2 is skipped while 0.8 is
            // applied.
            if (yield.compareTo(BigDecimal.ONE) >= 0 || qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Integer y = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.BASEUNIT.getName());
            // The base unit value is passed when the column exists, otherwise null.
            qty = MRPUtil.calcYield(yield, y == null ? null : rowData[y], qty, this.ctx, true);
            if (qtyIdx != null) {
                rowData[qtyIdx] = qty;
            }
        }
    }
}
