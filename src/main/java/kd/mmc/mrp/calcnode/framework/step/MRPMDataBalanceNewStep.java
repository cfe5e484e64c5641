/*
 * Matches MRP requirement rows against supply rows in repeated passes, then returns the
 * collaboration supplies and the collected safety stock statistics as the step result. cycleOccupy
 * picks a mode: SURPLUS_ADJUST runs one base pass; otherwise flexible-field, product-substitution,
 * match-rule or default passes run through cycle. Each pass sets currentPriority, occupies supply
 * through the inherited logic, then replays the shortfall rows gathered in unFullRequires with
 * isCenterWarehouseCycle set to true. modifyOccupyRecord relies on singleModifyOccupy, which
 * finds, sorts and filters supplies, accumulates their quantities inside the advance/delay window
 * and locks what it used. Safety stock requirement rows are taken out of matching and recorded in
 * safeInvs instead.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class MRPMDataBalanceNewStep extends MRPMDataBalanceStep {
	private static Logger logger = Logger.getLogger(MRPMDataBalanceNewStep.class);
	/**
	 * Shortfall requirements whose supply org is an on-way-transfer org, deferred during a normal
	 * pass and rematched in the centre warehouse replay; cleared after every pass.
	 */
	protected List<RequireRowData> unFullRequires = new ArrayList<RequireRowData>();
	// 表示当前是否为中心仓的匹配
	protected boolean isCenterWarehouseCycle = false;
	// 平衡安全库存需求的统计，使用map是为了提高查询效率
	protected HashMap<String /**OrgId**/,SafeInvStatistics> safeInvs = new HashMap<String, SafeInvStatistics>();
	
	/**
	 * Priority level of the running pass, set by cycle; in RECEIVE_ADJUST mode, non-reserve
	 * supplies whose non-null priority differs from it are discarded. Stays -1 until cycle first
	 * runs.
	 */
	protected int currentPriority = -1;

	@Override
	protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
		if (current == null || current.isEmpty())
			return new ArrayList<RowData[]>();
		Iterator<RequireRowData> it = current.iterator();
		while (it.hasNext()) {
			RequireRowData requireRowData = it.next();
			if (!isCreateCollaborateBill(requireRowData)) {
				orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<RowData>(),MatchType.LESS);
				it.remove();		
			}	
		}
		return ctx.createCollaborateSupply(current);
	}

	/**
	 * 根据物料实体上的参数来判断是否创建委外订单
	 * @param requireRowData 需求
	 */
	private boolean isCreateCollaborateBill(RequireRowData requireRowData) {
		// Storage parts always qualify; any other attribute is looked up in the cooperation
		// parameters by production org (0 when absent) and attribute value, and only an existing
		// struct with isCreateOrder set returns true.
		int value =  MRPUtil.convert(requireRowData.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		if(MaterialAttribute.STORAGEPART.getValue() == value) {
			//领用是否判断库存
			return true;
		}
		Object reqOrg = requireRowData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
		Long orgId = reqOrg == null ? 0l : Long.parseLong(reqOrg.toString());
		MRPCooperateParamStruct struct = ctx.getMRPCooperateParamStruct(orgId, String.valueOf(value));
		return struct != null && struct.isCreateOrder();
	}
	
	@Override
	protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
		// Both orgs are turned into strings, so two absent orgs both become "null" and count as
		// equal, which means no transfer.
		String requireOrgId = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		return matchType == MatchType.LESS && !requireOrgId.equals(supplyOrgId) && isFabricatedpart(requireData);
	}

	@Override
	protected boolean isFabricatedpart(RequireRowData row) {
		int value =  MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		if(MaterialAttribute.STORAGEPART.getValue() == value) {
			//领用是否判断库存
			return true;
		}
		Object reqOrg = row.getValue(RequireField.PRODUCTIONORGUNIT.getName());
		Long orgId = reqOrg == null ? 0l : Long.parseLong(reqOrg.toString());
		MRPCooperateParamStruct struct = ctx.getMRPCooperateParamStruct(orgId, String.valueOf(value));
		return struct != null && struct.isInnerCooperate();
	}

	public MRPMDataBalanceNewStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	public MRPMDataBalanceNewStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
		super(ctx, isReplaceBalance);
	}
	
	@Override
	protected IMRPResult executeImpl() {
		// The base run fills collaborates and safeInvs through the overridden hooks, so both are
		// complete before the result object wraps them.
		super.executeImpl();
		return new MRPDataBalanceNewResult(collaborates,safeInvs);
	}

	@Override
	protected void cycleOccupy(Iterator<Comparable<?>> priorityIter,
			ColumnDatas rCol) {
		// One inherited pass over the given iterator, then a centre warehouse replay of the
		// deferred shortfalls sorted by RequirePriorityComparator.
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			super.cycleOccupy(priorityIter, rCol);
			isCenterWarehouseCycle = true;
			unFullRequires.sort(new RequirePriorityComparator());
			modifyOccupy(unFullRequires);
			unFullRequires.clear();
			isCenterWarehouseCycle = false;
		} else {

			// The iterator is drained into a list because every later pass needs to walk the same
			// requirement keys again.
			int[] prioritys = ctx.getSupplyPrioritys();
			List<Comparable<?>> requires = new ArrayList<>();
			while(priorityIter.hasNext()) {
				requires.add(priorityIter.next());
			}
			
			RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
			boolean isByFlex = requireDataModel.isByFlex();

			boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
			// Flexible-field mode runs a strict pass and, if null-value matching is allowed, a
			// second pass with it switched on; the cycle counter parameter is reset to "0" in
			// finally even when a pass throws.
			if (isByFlex) {
				//按弹性域匹配策略进行匹配处理
				try {
					isNullValueMatch = false;
					ctx.putLocalParam("__MRP_CYCLE_CNT__", "1");
					flexMatch(requires, rCol, prioritys);
					if (havNullValueMatch) {
						//按照弹性域匹配完后支持空值匹配，继续在按照弹性域匹配一次
						isNullValueMatch = true;
						flexMatch(requires, rCol, prioritys);
					}
				} finally {	
					ctx.putLocalParam("__MRP_CYCLE_CNT__", "0");
				}
				try {
					//按弹性域匹配完后支持产品代用，继续在按照弹性域匹配一次
					isNullValueMatch = false;
					// Substitution passes run with __MRP_PRODUCT_SUBSTITUTE__ true, which makes
					// singleModifyOccupy skip priority, comparator and replace sorting; the flag
					// is cleared in finally.
					ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", true);
					productSubstitute(requires, rCol, prioritys);
					if (havNullValueMatch) {
						//按照弹性域匹配完后支持空值匹配，继续在按照弹性域匹配一次
						isNullValueMatch = true;
						productSubstitute(requires, rCol, prioritys);
					}
				} finally {	
					ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", false);
				}
			} else if (prioritys.length > 0 && !isReplaceBalance) {
				//按照匹配规则匹配
				isNullValueMatch = false;
				cycleMatch(requires, rCol, prioritys);
				if (havNullValueMatch) {
					//按照匹配规则匹配完后支持空值匹配，继续按照匹配规则匹配一次
					isNullValueMatch = true;
					cycleMatch(requires, rCol, prioritys);
				}
			} else {
				//按照默认的进行匹配
				isNullValueMatch = true;
				cycle(0, requires, rCol);
			}
		}		
	}
	
	/**
	 * Runs one full cycle per priority, in array order, with priority 0 added at the end if
	 * absent.
	 */
	protected void cycleMatch(List<Comparable<?>> requires, ColumnDatas rCol,int[] prioritys) {
		prioritys= getPrioritys(prioritys);
		for(int priority : prioritys)
			cycle(priority, requires, rCol);
	}
	/**
	 * Overridable hook for the flexible-field passes; here it is plain rule matching.
	 */
	protected void flexMatch(List<Comparable<?>> requires, ColumnDatas rCol,int[] prioritys) {
		cycleMatch(requires, rCol, prioritys);
	}

	/**
	 * Overridable hook for the substitution passes; here it is plain rule matching.
	 */
	protected void productSubstitute(List<Comparable<?>> requires, ColumnDatas rCol,int[] prioritys) {
		cycleMatch(requires, rCol, prioritys);
	}
	
	/**
	 * Arrays.copyOf pads the new slot with 0, so {3,1} becomes {3,1,0}, {2,0} is kept as is and an
	 * empty array becomes {0}.
	 */
	private int[] getPrioritys(int[] prioritys) {
		boolean hasZero = false;
		for (int p : prioritys) {
			if (p == 0) {
				hasZero = true;
				break;
			}
		}
		// 默认在最后追加0 优先级规则
		return hasZero ? prioritys : Arrays.copyOf(prioritys, prioritys.length + 1);
	}
	
	private void cycle(int priority,List<Comparable<?>> requires, ColumnDatas rCol) {
		currentPriority = priority;
		// A fresh iterator per pass, so each priority sees every requirement key.
		super.cycleOccupy(requires.iterator(), rCol);
		isCenterWarehouseCycle = true;
		unFullRequires.sort(new RequirePriorityComparator());
		// A copy is sorted and replayed while the flag is true, so modifyOccupyRecord maps the
		// shortfalls instead of deferring them again.
		modifyOccupy(new ArrayList<RequireRowData>(unFullRequires));
		unFullRequires.clear();
		isCenterWarehouseCycle = false;		
	}
	
	@Override
	protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs){
		// Outside SURPLUS_ADJUST, the same-period rows are filtered here: safety stock rows
		// recorded by safeInvResolve are dropped, merged rows are always kept, and other rows with
		// quantity at or below zero are dropped unless their exception number text contains "100".
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			return super.samePeriodOccupy(requireRowIdxs);
		} else {		
			RequirementDataTable requireTbl = ctx.requireDatas();
			List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
			Iterator<RequireRowData> iter = requireRows.iterator();
			while(iter.hasNext()) {
				RequireRowData require = iter.next();
				// 因为该方法是同期间匹配，这里的需求行应该是本周期内所有的需求行，因此可以直接在这里进行安全库存的解析
				boolean bool = safeInvResolve(require, ctx.supplyDatas());
				if(!bool) {
					iter.remove();
					continue;
				}
				BigDecimal qty = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);		
				 //判断需求行是否是所有期间的合并行，如果是，则继续保留在需求集合内
				Object isMergeReq = require.getValue(RequireField.__IS_MERGE_.getName());
				if (isMergeReq == Boolean.TRUE)	{				
					continue;					
				}
				// A missing exception number becomes "null", which never contains "100", so such
				// zero-quantity rows are removed.
				String num = String.valueOf(require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
				if (qty.compareTo(BigDecimal.ZERO) <= 0 && !num.contains("100"))
					iter.remove();
			}
			return requireRows;
		}
	}
	
	@Override
	protected boolean samePeriodOccupyRecord(RequireRowData requireData,SupplymentDataTable supplyTbl,DataBalanceTable detailTbl) {
		boolean bool = safeInvResolve(requireData, supplyTbl);
		if(!bool) return true;
		List<Integer> occupys = singleSamePeriodOccupy(requireData,ctx);
		//全部匹配上 将调整建议和需求行MAPPING关系一起存到 demandBanlance 
		if(requireData.isBalanced()) {		
			detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
		}
		supplyTbl.lock(occupys, requireData.getRowIdx());  //锁定匹配到的供给
		return requireData.isBalanced();
	}
	
	/**
	 * 解析同期间安全库存数据需求行
	 * @param requireData 需求行
	 * @return true 表示继续处理该计划行
	 *            false 表示该计划行是同期间安全库存行，已记入安全库存统计
	 */
	private boolean safeInvResolve(RequireRowData requireData,SupplymentDataTable supplyTbl) {
		 boolean ret = MRPUtil.convert(requireData.getValue(RequireField.ISSTOCK.getName()),false);
		 if(!ret) return true;
		 logger.warn(String.format("mrprunner-safeInvs-collect row: %s",requireData));
		 if(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) != null) {
			 return ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		 }
		 Object obj = requireData.getValue(RequireField.SUPPLYORGUNIT.getName());
		 if(obj == null) obj = requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
		 String type = String.valueOf(requireData.getValue(RequireField.SAFEINVTYPE.getName()));
		 if("A".equals(type)) {
			 return true;
		 }
		 // Keyed by supply org, or by production org when that is absent; put replaces an earlier
		 // entry, so each org keeps only its last safety stock row.
		 String key = String.valueOf(obj);
		 SafeInvStatistics safe = new SafeInvStatistics();
		 safe.setRequireData(requireData);
		 // DATE and INVALIDDATE are read as epoch milliseconds; with no invalid date, the window
		 // ends at the plan date.
		 safe.setStart(new Date((Long)requireData.getValue(RequireField.DATE.getName())));
		 Object end = requireData.getValue(RequireField.INVALIDDATE.getName());
		 if(end == null) {
			 safe.setEnd(ctx.getPlanDate());
		 }else {
			 safe.setEnd(new Date((Long)end));
		 }	
		 safeInvs.put(key, safe);
		 return false;
	}
	
	/**
	 * 根据供给数据生成调整建议,将达成保存至结果表
	 * @param requireData 需求行
	 */
	@Override
	protected void modifyOccupyRecord(RequireRowData requireData,DataBalanceTable detailTbl) {
		List<RowData> occupyData = new ArrayList<>();
		// A null match type means the row needed nothing, so no mapping is written.
		MatchType matchType = singleModifyOccupy(isCenterWarehouseCycle,requireData,ctx,occupyData);
		String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		if(matchType != null) {
			// For on-way-transfer orgs, a shortfall found outside the centre warehouse replay is
			// deferred to unFullRequires, to be matched again across the centre warehouse; full
			// matches and all other orgs are mapped right away.
			if(isCenterTrans(ctx, requireProductOrgUnitID)) {
				if(matchType == MatchType.LESS) {
					if(!isCenterWarehouseCycle)
						unFullRequires.add(requireData);
					else
						addMapping(detailTbl, requireData, occupyData, matchType);		
				}else {
					addMapping(detailTbl, requireData, occupyData, matchType);	
				}
			}else {
				addMapping(detailTbl, requireData, occupyData, matchType);		
			}	
		}
	}
	
	public List<Integer> singleSamePeriodOccupy(RequireRowData requireData,IMRPEnvProvider ctx) {
		return DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
	}
	
	public MatchType singleModifyOccupy(boolean isCenterWarehouseCycle,RequireRowData requireData,IMRPEnvProvider ctx,List<RowData> occupyData) {
		//按照供应日期进行提前或者延期的判断
		int planOutLook = ctx.getPlanOutLook(); 
		MRPWorkCalendarManager wcm = ctx.dateManager();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		AdjustParameter adjustParameter = DataBalanceUtil.getAdjustParameter(ctx,requireData);
		int advanceAdjust = adjustParameter.getAdvanceAdjust();
		int delayAdjust = adjustParameter.getDelayAdjust();
		int tolerOfDelay = adjustParameter.getTolerOfDelay();
		int tolerOfForward = adjustParameter.getTolerOfForward();
		// The remaining quantity stored by an earlier pass takes precedence over the original QTY,
		// so a row partly covered at one priority only asks for the rest at the next.
		BigDecimal rQty = requireData.getNewQrequireQty();
		if(rQty == null) {
			rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
		}	
		if((rQty.compareTo(BigDecimal.ZERO) <= 0) || requireData.isBalanced()) {
			return null; //需求被完全满足时不能继续查找供给
		}
		Date requireDate =  new Date((Long)requireData.getValue(RequireField.DATE.getName()));
		String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		String requireOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel rOcm = wcm.get(requireProductOrgUnitID, requireOrgUnitID);
		// Work-day limit of planning: the plan-date period plus the outlook. With a plan-date
		// period of 10 and an outlook of 30, a requirement at work day 41 gets no supply search.
		int periodAdjust = wcm.getPlanDatePeriod(requireProductOrgUnitID, requireOrgUnitID) + planOutLook;
		int requirePeriod = rOcm.getWorkDaySeq(requireDate);
		if(requirePeriod > periodAdjust) { //需求行超出规划范围时则不查找供给
				// The supplies it already holds are re-recorded as a LESS result, so the planned
				// rows are not lost.
				occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(),true)); //超规划行则不在此处理计划行，为避免计划行丢失，重新把当前占用的供给行的所有数据进行记录
				return MatchType.LESS;
		}		
		
		String json = (String) requireData.getValue(RequireField.__REPLACE_STRUCT__.getName());
		ReplaceStruct replaceStruct = json == null ? null : (ReplaceStruct) SerializableUtils.fromSerializedString(json, ReplaceStruct.class);

		if(isReplaceBalance) {
			//当启用产品代用时，对于存在代用关系的物料则找寻供给时要在整个中心仓内进行找寻
			isCenterWarehouseCycle = isCenterTrans(ctx, requireProductOrgUnitID);
		}
		List<Integer> supplys = findSupplys(isCenterWarehouseCycle, requireData, ctx);
		Boolean isProSubstitute = ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__") == null ? false :(Boolean) ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__");

		// A row counts as a replace requirement only when the context allows replacement and a
		// replace struct was serialized on the row.
		boolean isReplaceRequire = ctx.isReplace() && replaceStruct != null;
		//原始供给和代用结构都找不到供给，才判定没有供给满足需求
		if (supplys.isEmpty() && !isReplaceRequire) {
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(),true)); //缺料时不处理计划行，为避免计划行丢失，重新把当前占用的供给行的所有数据进行记录
			return MatchType.LESS;
		}
		// 优先级： 1. 需求行 2.默认指定计划策略（按组织）
		Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
		if (strategy == null)
			strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
		// 同一周期内供给务必同源
		if (!isProSubstitute) {
			supplys = ctx.sortByPriority(supplyTbl, requireProductOrgUnitID, supplys,
				strategy == null ? null : String.valueOf(strategy), isCenterWarehouseCycle);
		}
		
		if ("RECEIVE_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			if (!isProSubstitute) {
				supplys.sort(new SupplySortComparator(ctx));
			}			
			// Reserve-based ordering is applied after the comparator sort, so it has the last word
			// on order.
			supplys = supplyTbl.sortSupplyByReserve(ctx, supplys, requireData);
			//TODO:非中心仓循环需要剔除不是当前优先级的供给，是为了保持同一优先级内的供给源统一，该判断如应该改为O(1)时间复杂的
			if(!isReplaceBalance) {
				// Keeps one supply source per priority level: reserve supplies and supplies with
				// no priority stay, and all others must equal currentPriority.
				Iterator<Integer> iter = supplys.iterator();
				while(iter.hasNext()) {
					Integer rowIdx = iter.next();
					Integer priority = (Integer) supplyTbl.getValue(SupplyField.__PRIORITY_LEVEL__.getName(),rowIdx);
					if (priority == null) {
						logger.warn(String.format("mrprunner-emtpy-priority-supply-data: %s",supplyTbl.fetchRow(rowIdx.intValue())));
					}
					//预留供给保留，其余只保留当前优先级或无优先级的供给
					Boolean isReserveSup = MRPUtil.convert(supplyTbl.getValue(SupplyField._IS_RESERVE_SUPPLY_.getName(),rowIdx.intValue()), false);
					if(isReserveSup != null && isReserveSup == true)
						continue;
					if (priority != null && priority != currentPriority) {					
						iter.remove();
					}
				}
			}
		}

		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) && ctx.isReplace()) {
			logger.warn(
					String.format(
							"ctxid: %s, mrprunner-replaceUtil-replaceOp, replaceStruct: %s", ctx.getMRPContextId(),
							replaceStruct));
		}

		if (isReplaceRequire && !isProSubstitute) {
			//替代关系按照优先级排序的库存和供给不能匹配的结果继续进行排序
			supplys = ReplaceUtil.sortByReplace(supplyTbl, supplys, replaceStruct);
		}
		
		List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
		BigDecimal sumSQty = BigDecimal.ZERO;				
		boolean isSurplus = false;			
		for(int idx=0;idx  < supplyDatas.size();idx++) {			
			RowData supply = supplyDatas.get(idx);
			// Temporary safety stock rows and rows with an exception number are never occupied.
			if("tmp_safe_inv".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName())) || supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null)
				continue;
			String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
			String requireOrgID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
			HashSet<String> reqOrgs = ctx.getRequirorgs();
            //产品代用可能会导致 供给里面的生产组织存在需求里面的是用组织中
			if(!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireOrgID)) {
				supplyProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
			}
			OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireOrgID);
			int period = sOcm.getWorkDaySeq(requireDate);	
			// Acceptance window in work days. With period 20, advance 3 and delay 2, supplies
			// falling in periods 18 to 23 are used.
			int advancePeriodAdjust = period + advanceAdjust;
			int delayPeriodAdjust = period - delayAdjust;					
			requirePeriod = sOcm.getWorkDaySeq(requireDate);
			Date supplyDate = new Date((Long)supply.getValue(SupplyField.DATE.getName()));
			int supplyPeriod;
			// 查询是否是废弃品的仓储处理供给
			Boolean isStoragePlan = MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()),0) != 0 ? true : false;
			if(isStoragePlan) {
				// 废弃品入库时，立即起滚，需要按照仓储处理提前期的提前多个工作时，需调整计划行日期和提前期
				supplyPeriod = requirePeriod;
				BigDecimal dt = MRPUtil.toBigDecimal(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
				if(dt != null) {
					// The deal time is rounded up, so 1.2 becomes 2.
					int n = dt.setScale(0, RoundingMode.CEILING).intValue();
					supplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
					supply.update(SupplyField.DATE.getName(), MRPUtil.normalize(new Date()).getTime() + n * 24L  * 60  *60* 1000);

					// 由于该重置改变了日期导致后续的需求日期比供给日期大了
					if(requirePeriod < supplyPeriod) {
						String mid = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
						logger.warn(String.format(	"ctxid: %s, mrprunner-adjust-requirePeriod<supplyPeriod-continue mid: %s, requirePeriod: %s, supplyPeriod: %s, dt: %s",
									ctx.getMRPContextId(), mid, requirePeriod, supplyPeriod, dt));
						continue;
					}
					supplyPeriod = requirePeriod;
				}
			}else {
				supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
			}
			if(supplyPeriod <= advancePeriodAdjust 
					&& supplyPeriod >= delayPeriodAdjust) {				
				AdjustSuggestTable suggestTable = DataBalanceUtil.getAdjustSuggestTable(ctx, requireData, supply, requirePeriod, supplyPeriod, tolerOfDelay, tolerOfForward, rOcm);	
				BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
				sumSQty = sumSQty.add(sQty); //累计供给量
				// Example: a need of 100 with supplies of 60 and 50. At 60 the first supply is
				// occupied whole. At 110 the surplus is 10, which surplusDataBalance splits off;
				// when it returns a new row index, that row is the one occupied.
				int balance = rQty.compareTo(sumSQty);
				// Replace requirements keep taking every supply in the window, and their quantity
				// comparison is left to ReplaceUtil.replaceOp.
				if(balance > 0||isReplaceRequire) { //替代场景下一直匹配
					//需求数量比供给数量大，因此刚处理完的供给应该修改为建议调整的供给数.
					DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable); //处理供给行中多余量
					//记录当前供给行索引
					requireData.getOccupys().add(supplys.get(idx));
				}
				else {
					isSurplus = true;     //A<=B表示没有多余需求
					if(balance == 0 ) {  	//A==B刚好满足
						DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable); //处理供给行中多余量
						requireData.getOccupys().add(supplys.get(idx));
						break;
					}
					else {	   //A<B需要部分取供给			
						//供给行中多余 （供给量-需求量）
						BigDecimal unUsedQty = sumSQty.subtract(rQty);
						int idx2 = DataBalanceUtil.surplusDataBalance(ctx, supply, suggestTable, supplyTbl, unUsedQty);
						if(idx2 >= 0) { //多余供给行新增
							requireData.getOccupys().add(idx2);    //  索引
							break;
						}else {
							requireData.getOccupys().add(supplys.get(idx));
							break;
						}								
					}
				}								
			}			
		}	
		
		// 配方案调整处理
		MatchType matchType = null;
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		boolean isByFlex = requireDataModel.isByFlex();

		// Replace requirements outside flexible mode are mapped here from replaceOp's result rows,
		// and matchType stays null so the caller adds nothing more.
		if (isReplaceRequire && !isByFlex) {
			List<RequireRowData> result = ReplaceUtil.replaceOp(unFullRequires, supplyTbl, requireData, ctx);

			for (RequireRowData newData : result)
				addMapping(ctx.calcBalanceDetails(), newData, supplyTbl.fetchRow(newData.getOccupys(), true),
						newData.isBalanced() ? MatchType.EQUAL : MatchType.LESS);
		} else {
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(),true));
			if(!isSurplus) {
				// The shortfall, such as 100 - 60 = 40, is kept as the new quantity that the next
				// pass starts from.
				requireData.setNewQrequireQty(rQty.subtract(sumSQty));
				matchType = MatchType.LESS;
			}else matchType = MatchType.EQUAL ;
			//锁定已占用的供给，下一次就不会再在供给上匹配这一条了
			supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());	
		}

		return matchType;
	}

	/**
	 * Null-value matching applies only when the requirement model allows it and the current pass
	 * has switched it on.
	 */
	protected List<Integer> findSupplys(boolean isCenterWarehouseCycle,RowData requireData,IMRPEnvProvider ctx) {
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
		return DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, havNullValueMatch && isNullValueMatch);
	}
	
	/**
	 * True when the plan model treats the org as on-way transfer; this decides deferral and
	 * centre-warehouse-wide search.
	 */
	private boolean isCenterTrans(IMRPEnvProvider ctx,String requireOrgId) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		return planModel.isOnWayTransfer(requireOrgId);		
	}
}
