/*
 * Extends the balance resolver with the new balance and dependent-requirement steps. Safety-stock
 * figures are collected from each balance step's result into an instance map. That map is then
 * handed to the plan-order creation step. The supply-org quantity step is also swapped for its own
 * implementation.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.util.HashMap;

import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrderStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

/**
 * 平衡计算解析器，收集平衡计算得到的安全库存并在创建计划订单时使用
 */
public class MRPDataBalanceNewResolver extends MRPDataBalanceResolver {
	
	/**
	 * Accumulates across balance calls on this instance. A later result with the same key
	 * overwrites an earlier one.
	 */
	private HashMap<String, SafeInvStatistics> safeInvs = new HashMap<>();

	@Override
	protected MRPDataBalanceResult executeBalanceStep() {
		// The flag tells the step whether grouped material ids are present. The cast relies on the
		// new balance step returning an MRPDataBalanceNewResult.
		MRPDataBalanceNewResult ret = (MRPDataBalanceNewResult)new MRPMDataBalanceNewStep(ctx, groupMIds != null).execute();
		this.safeInvs.putAll(ret.getSafeInvs());
		return ret;
	}
	
	@Override
	protected void executeDependentCalcStep() {
		new MRPMDependentReqNewStep(ctx).execute();
	}
	
	@Override
	protected String getPoNum(SimplePlanOrder spo, int mAttr) {
		return super.getPoNum(spo, mAttr);
	}
	
	@Override
	protected PlanOrderCreateResult executePlanOrderStep() {
		MRPMCreatePlanOrderStep step = new MRPMCreatePlanOrderStep(ctx);
		// The step sees only what earlier executeBalanceStep calls on this instance stored. If
		// none ran, the map is empty.
		step.setSafeInvRequires(safeInvs);
		result = (PlanOrderCreateResult)step.execute();
		return result;
	}
	
	@Override
	protected void executeCalQty4SupplyOrg() {
		new MRPCalQty4SupplyOrgStep(ctx).execute();
	}
}
