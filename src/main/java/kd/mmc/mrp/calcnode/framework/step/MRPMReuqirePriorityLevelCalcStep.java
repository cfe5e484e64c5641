/*
 * Assigns a priority level to every row of the requirement table. Locked rows keep their existing
 * priority, and so do dependent rows when the step was built with isOnlyIndependent set; a missing
 * priority becomes 0 in both cases. Every other row receives the sum of the priority settings
 * configured for the plan org, or 0 for stock rows or when no settings exist. dataAmount records
 * how many rows were processed.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算需求的优先级。
 * 
 */
public class MRPMReuqirePriorityLevelCalcStep extends AbstractMRPSubStep
{
    /**
     * Default description comes from Tips; setStepDesc replaces it and getDesc returns whatever is
     * current.
     */
    private String stepDesc = Tips.getInitRequirePriorityLevel();
    
    /**
     * When true, rows whose __ISDEPENDENT__ value converts to 1 keep their priority instead of
     * being recalculated.
     */
    private boolean isOnlyIndependent = false;// 是否仅仅计算独立需求

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx)
    {
        this(ctx,false);
    }
    
    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx,boolean isOnlyIndependent)
    {
        super(ctx);
        this.isOnlyIndependent = isOnlyIndependent;
    }

    public void setStepDesc(String newDesc)
    {
        this.stepDesc = newDesc;
    }

    @Override
    protected IMRPResult executeImpl()
    {
        RequirementDataTable table = ctx.requireDatas();
        // The priority column's index is cleared before every row's priority value is rewritten
        // below.
        table.clearIndex(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
        int size = table.size();
        // 遍历设定优先级
        for (int i = 0; i < size; i++)
        {
            if (table.isLock(i)) // 数据锁定的行，保留原有优先级
            {
            	// Writing back the converted value keeps any existing priority but turns a missing
            	// one into 0.
            	table.updateValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(),
            			i,
            			MRPUtil.convert(table.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName(), i), 0));
            }
            else if(this.isOnlyIndependent && MRPUtil.convert(table.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(),i), 0) == 1)
            {
                // 当设置仅仅计算独立需求的优先级的情况，相关需求保留原有优先级
                table.updateValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(),
                        i,
                        MRPUtil.convert(table.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName(), i), 0));
            }
            else
            {
				// Rows not kept above get a freshly computed priority.
				table.updateValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i,
						getPriority(i));
			}
        }
        // Returning null means the step hands back no result object.
        this.dataAmount = table.size();
        return null;
    }

    /**
     * 计算一条需求的优先级
     * 
     * @param rowIdx 行号
     * @return 优先级
     */
    protected int getPriority(int rowIdx)
    {
        RequirementDataTable table = ctx.requireDatas();
        // Settings are looked up under the plan org id followed by "p" and "entryentity", e.g. org
        // 100 gives "100pentryentity"; no entry gives priority 0.
        SupplyStruct infos = ctx.getPriorityRelations().get(ctx.getPlanOrgId() + "p" + "entryentity");
        if (infos == null)
        {
            return 0;
        }
        int priority = 0;
        for (PrioritySettingDatas setting : infos.getRequirePrioritys())
        {
            // A row with ISSTOCK 1 skips every setting, so its priority stays 0; e.g. settings
            // contributing 3 and 5 give 8 to an ordinary row and 0 to a stock row.
            if(MRPUtil.convert(table.getValue(DefaultField.RequireField.ISSTOCK.getName(), rowIdx), 0) == 1)// 含库存作为零优先
            {
                continue;
            }
            priority += setting.apply(table, rowIdx);
        }
        return priority;
    }
    
    public String getDesc()
    {
        return stepDesc;
    }

}
