/*
 * Dependent-requirement step that changes two of its parent's decisions: which requirement rows
 * count as fabricated parts, and which parent date a dependent's date calculation starts from.
 * isFabricatedpart accepts storage-part attributes outright; otherwise it asks the environment for
 * the cooperation parameters of the row's production org and attribute, and accepts the row only
 * when they mark inner cooperation. Date calculation goes to MRPUtil.calcDate with the shared
 * context, while creating dependents and updating their dates stay with the parent.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class MRPMDependentReqNewStep extends MRPMDependentReqStep
{
    private static Logger logger = Logger.getLogger(MRPMDependentReqNewStep.class);

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx)
    {
        super(ctx);
    }

    @Override
    protected boolean isFabricatedpart(RequireRowData row)
    {
        int value =
            MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART
            .getValue() == value)
        {
            return true;
        }
        Object reqOrg = row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        // A missing production org becomes org id 0; a value whose text is not a number makes
        // parseLong throw NumberFormatException.
        Long orgId = reqOrg == null ? 0L : Long.parseLong(reqOrg.toString());
        // The timestamp only measures the lookup for the detail log below.
        long start = System.currentTimeMillis();
        MRPCooperateParamStruct struct = this.ctx.getMRPCooperateParamStruct(orgId, String.valueOf(value));
        // Detail logging happens, at warn level, only when RECORD_DETAIL_LOG is exactly "1".
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
        {
            logger.warn(
                String.format(
                    "ctxid: %s, mrprunner-HWDependentReq-isFabricatedpart, reqOrgId: %s, attr: %s, struct: %s, timecost: %s(ms)",
                    ctx.getMRPContextId(), orgId, value, struct, (System.currentTimeMillis() - start)));
        }
        // No cooperation parameters for the org and attribute means the row is not treated as
        // fabricated.
        return (struct != null && struct.isInnerCooperate());
    }

    @Override
    public void createDependentRequire(DataBalanceTable.RSMapping mapping, RequireRowData rData, BigDecimal rQty,
        HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota,
        HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs,
        List<Integer> children, int childIdx, String bomFID)
    {
        super.createDependentRequire(mapping, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod,
            repStructs, children, childIdx, bomFID);
    }

    @Override
    public void doUpdateDate(RequireRowData rData, RequireRowData dependent)
    {
        super.doUpdateDate(rData, dependent);
    }

    @Override
    public void calcDate(RequireRowData require, BigDecimal qty)
    {
        // The parent's date calculation is replaced by the shared MRPUtil routine, which also
        // receives the context.
        MRPUtil.calcDate(require, qty, ctx);
    }

    @Override
    public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent,
        RowData bomEntryRow, Integer parentBalancePeriod)
    {
        int value = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        Long parentStart = (Long)parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
       
        // Fabricated parts keep the parent's start date as the anchor; storage parts and every
        // other attribute switch to the parent's order date, so both later branches pick the same
        // field.
        if(value == MaterialAttribute.FABRICATEDPART.getValue())
        {
            parentStart = (Long)parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
       }
       else if(value == MaterialAttribute.STORAGEPART.getValue())
       {
           parentStart = (Long)parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
       }
       else
       {
           parentStart = (Long)parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
       }
       // The chosen anchor is handed to the parent's overload that takes an explicit start date,
       // and its result is returned unchanged.
       return super.syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }

}
