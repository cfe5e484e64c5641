/*
 * Turns the finished supply-demand balance mappings into plan orders and caches them grouped by
 * material. executeImpl finishes the balance details, copies their mappings, has the mapping saver
 * build order maps, then runs the safe-inventory hook and caches the orders. saveOrderMapping and
 * resolveSafeInvRequires are empty hooks for subclasses. Any failure after the saver call is
 * rethrown as MRPBizException.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable;

import org.apache.log4j.Logger;

/**
 * 计算结果-计划订单生成
 *
 */
public class MRPMCreatePlanOrder extends AbstractMRPSubStep {

	private static Logger logger = Logger.getLogger( MRPMCreatePlanOrder.class );
	/**
	 * Set from the material on the first mapping's requirement row; it stays null when there are
	 * no mappings.
	 */
	protected String materialId;

	public MRPMCreatePlanOrder( IMRPEnvProvider ctx ) {
		super(ctx);
	}

	@Override
	protected PlanOrderCreateResult executeImpl() {
		   long  start = System.currentTimeMillis(), orderMergeTime = 0L, invResolveTime = 0L, save2RedisTime = 0L;
		   PlanOrderCreateResult ret = new PlanOrderCreateResult();
		   // finish is called before the mappings are read, so the mappings copied below are the
		   // completed set.
		   ctx.calcBalanceDetails().finish();
		   List<DataBalanceTable.RSMapping> dealMappings = null; // 供需关联关系
		   // A copy is taken, so the saver works on a list apart from the balance details' own
		   // collection.
		   dealMappings = new ArrayList<DataBalanceTable.RSMapping>(ctx.calcBalanceDetails().getMappings());
		   if(!dealMappings.isEmpty()){
			   // String.valueOf turns a missing material into the text "null".
			   this.materialId = String.valueOf(dealMappings.get(0).getRequire().getValue(DefaultField.RequireField.MATERIAL.getName()));
		   }
		   ArrayList<HashMap<String, Object>> result = ctx.createMappingSaver().saveMapping(ctx, dealMappings);
		   if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			   logger.warn(String.format("ctxid: %s, mrprunner-createPlanOrder-submit-tasks, timecost: %s", ctx.getMRPContextId(), System.currentTimeMillis() - start));
		   }
	       try{
	    	   // 订单数量
				ret.setDataAmount(result.size());
				// 生成更新
				List<HashMap<String, Object>> orders = result;
				start = System.currentTimeMillis();
				// The safe-inventory requirement hook runs only when the apply mode is
				// SUPPLY_ADJUST.
				if("SUPPLY_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))){ // 安全库存制造方式为供应调整
					resolveSafeInvRequires(orders); // 根据安全库存生成对应的需求单信息
				}
				invResolveTime += System.currentTimeMillis() - start;
				start = System.currentTimeMillis();
				putPlanOrders(orders);
				save2RedisTime = System.currentTimeMillis() - start;
				// The result's order list is emptied before the mapping hook runs, while
				// dataAmount keeps the order count set above.
				ret.getPlanOrders().clear();
				saveOrderMapping(ret);
				if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
					logger.warn(String.format("ctxid: %s, mrprunner-createPlanOrder-invResolve, timecost: %s", ctx.getMRPContextId(), invResolveTime));
					logger.warn(String.format("ctxid: %s, mrprunner-createPlanOrder-save2Redis, timecost: %s", ctx.getMRPContextId(), save2RedisTime));
				}



				return ret;	
	       }catch(Exception e){
	    	   logger.error( "mrprunner-createpo-error: ", e );
	    	   // The cause's message and stack trace are passed on in the MRPBizException.
	    	   throw new MRPBizException( Errors.getThreadCycleError(), e.getMessage(), e.getStackTrace() );
	       }
	}

		private void putPlanOrders(List<HashMap<String, Object>> orders) {

			// Starts with capacity 1 and grows as materials are added.
			Map<String, List<HashMap<String, Object>>> orderMap = new HashMap<>(1);
			for (HashMap<String, Object> po : orders) {
				String material = String.valueOf(po.get("material"));
				// Orders are grouped by the string form of their material, so orders without one
				// share the key "null".
				List<HashMap<String, Object>> order = orderMap.computeIfAbsent(material, k -> new ArrayList<>(16));
				order.add(po);
			}

			for (Map.Entry<String, List<HashMap<String, Object>>> entry : orderMap.entrySet()) {
				// Each material's list is cached with its size stored beside it, for example
				// material "501" with 3 orders stores "3" under the split key for this context and
				// material.
				MRPCacheManager.getInst().setPlanOrders(ctx, entry.getKey(), entry.getValue());
				MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getPlanOrderSplitKey(ctx.getMRPContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
			}
		}

	/********************************************************************************************************
	*****************************************改写区域********************************************
	 ********************************************************************************************************/

	protected void saveOrderMapping(PlanOrderCreateResult result) {

	}
	
	/**
	 * 处理安全库存需求单信息
	 */
	protected void resolveSafeInvRequires(List<HashMap<String, Object>> orders) {

	}
	
	public String getDesc() {
		return Tips.getCreatePlanorder();
	}
}
