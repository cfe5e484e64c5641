/*
 * Fills in or splits the supply organization of each requirement row and appends exception codes
 * where organization and material attribute do not match. Rows marked as stock and locked rows are
 * skipped. Rows with no supply organization for which isFabricatedpart holds either take their
 * production organization, or are split over the priority supply relations by ratio. Other rows
 * get the production organization when it is missing, or an exception entry. The doUpdateSupplyOrg
 * hook runs once after all rows.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class MRPCalQty4SupplyOrg extends AbstractMRPSubStep {
	private final static Logger logger = Logger.getLogger( MRPCalQty4SupplyOrg.class );

	public MRPCalQty4SupplyOrg( IMRPEnvProvider ctx ) {
		super(ctx);
	}

	@Override
	protected IMRPResult executeImpl() {
		// The step returns no result object; its effect is the change to the requirement table.
		calQty4SupplyOrg();

		return null;
	}

	public String getDesc() {
		return Tips.getCalQtySupplyorg();
	}


	
	private void calQty4SupplyOrg() {
		calQty4SupplyOrg( ctx, ctx.requireDatas() );
	}

	public void calQty4SupplyOrg(IMRPEnvProvider ctx, RequirementDataTable requireTbl){
		PlanModel planModel = ctx.getService( PlanModel.class );
		// size() is evaluated on every pass, so the bound follows the table as rows are filled in.
		for(int i = 0; i < requireTbl.size(); i++){
			RequireRowData row = requireTbl.fetchRow(i);
			if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
				logger.warn(String.format("ctxid: %s, mrprunner-orgIsNull, supplyOrg: %s, requireOrg: %s, mid: %s", ctx.getMRPContextId(), row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
						row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), row.getValue(DefaultField.RequireField.MATERIAL.getName())));
			}
			// An absent or unconvertible ISSTOCK value is given false as its default.
			boolean isStock = MRPUtil.convert(row.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE );
			if(isStock || requireTbl.isLock(i)){
				continue;
			}
			// This branch is checked first, so the later branches only see rows with a supply
			// organization or rows for which isFabricatedpart is false.
			if(orgIsNull(row) && isFabricatedpart(row)){
				// The internal-gross-demand flags and a new random UUID are set only when the
				// table reports no lock; otherwise the row keeps whatever flag it already has.
				if(requireTbl.noLock()){
					//自制没供应组织场景，标记为内协毛需求
					row.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), true);
					row.update(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(), UUID.randomUUID().toString());
					row.update(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(), true);
				}

				// A flagged row is not split: its supply organization simply becomes its
				// production organization.
				if(MRPUtil.convert(row.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
					//自制毛需求不打散
					row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
				}else{
					//取首选供应关系表
					BigDecimal qty = MRPUtil.toBigDecimal(row.getValue(DefaultField.RequireField.QTY.getName()));
					HashMap<String, SupplyStruct> map = ctx.getPriorityRelations();
					Object materialId = row.getValue(DefaultField.RequireField.MATERIAL.getName());
					String mId = materialId == null? "" : materialId.toString();
					if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
						logger.warn(String.format("ctxid: %s, mrprunner-isFabricatedpart,  mid: %s", ctx.getMRPContextId(), mId));
					}
					// Splitting needs a production organization that has an entry in the priority
					// relation map keyed by its string form; otherwise the row is left without a
					// supply organization.
					if(row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()) != null && map.get(row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()).toString()) != null) {//维护了供应关系，按供应组织拆分多行
						// x counts relation entries so that the first one reuses the original row
						// and each later one makes a copy.
						int x = 0;

						SupplyOrgTypeStruct supplyOrgTypeStruct = planModel.getSupplyOrgTypeRelations( row.getString(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
								mId);
						for (Map.Entry<String, OrgSupplyStruct> entry : supplyOrgTypeStruct.getMap().entrySet()) {
							String orgId = entry.getKey();
							OrgSupplyStruct orgSupplyStruct = entry.getValue();
							if (x == 0) {
								// qty was read before the loop, so each share comes from the
								// original quantity: with qty 100 and ratios 0.6 and 0.4, the row
								// becomes 60 for the first organization and a copy gets 40 for the
								// second, in map iteration order.
								row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(orgId));
								row.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
							} else {
								// The clone is taken after the row has already got the first
								// organization and quantity, so both fields are set again on the
								// copy.
								RequireRowData copyRow = row.clone();
								copyRow.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(orgId));
								copyRow.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
								requireTbl.fill(copyRow);
							}
							x++;
							if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
								logger.warn(String.format("ctxid: %s, mrprunner-OrgSupplyStruct, mid: %s, orgId: %s, ratio: %s", ctx.getMRPContextId(), mId, orgId, orgSupplyStruct.getRatio()));
							}
						}
					}
				}

			}else if(checkMaterialAttr(row) && orgIsNull(row)){
				//供应组织为空时取生产组织
				row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
			}else if(checkMaterialAttr(row) && !equalOrg(row)){
				// Exception code 81 goes to rows whose attribute passes checkMaterialAttr and whose
				// production and supply organizations differ; the code and message are appended to
				// any existing ones.
				String msg = MRPUtil.appendExceptionMsg(row.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("非内协件，需求组织不等于供应组织","MRPCalQty4SupplyOrg_1", "mmc-mrp-mservice-calcnode"));
				row.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
				String num = MRPUtil.appendExceptionNumber(row.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "81");
				row.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			}else if(isFabricatedpart(row) && equalOrg(row)){
				// Code 91 goes to rows for which isFabricatedpart holds and whose organizations
				// are equal; a null supply organization never gets here because the first branch
				// takes that case.
				String msg = MRPUtil.appendExceptionMsg(row.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("内协件，需求组织等于供应组织","MRPCalQty4SupplyOrg_2", "mmc-mrp-mservice-calcnode"));
				row.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
				String num = MRPUtil.appendExceptionNumber(row.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "91");
				row.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			}
		}
		// Runs once after every row, including the copies added during splitting.
		doUpdateSupplyOrg(requireTbl);
	}


	/**
	 * Empty here; subclasses may override it to change supply organizations on the finished table.
	 */
	protected void doUpdateSupplyOrg(RequirementDataTable requirement) {
		//原地多态
	}


	private boolean orgIsNull(RequireRowData row){
		//供应组织为空或为0
		Object supplyOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
		// A zero id counts as missing, for example Long 0 becomes "0".
		return (supplyOrg == null || "0".equals(String.valueOf(supplyOrg)));
	}
	private boolean equalOrg(RequireRowData row){
		// Uses equals on the stored values, so the types must match too: Long 1 and String "1" are
		// not equal, nor is a missing production organization equal to a supply organization.
		return Objects.equals(row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
	}
	protected boolean isFabricatedpart(RequireRowData row){
		int value = MRPUtil.convert( row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()  );
		return MaterialAttribute.STORAGEPART.getValue() == value;
	}
	protected boolean checkMaterialAttr(RequireRowData row){
		int value = MRPUtil.convert( row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()  );
		// True only for the four listed attributes; other values, including the OTHER default if
		// it is none of them, fall through to the branches below.
		return MaterialAttribute.EXTERNALPROCESSINPART.getValue() == value ||
				MaterialAttribute.FABRICATEDPART.getValue() == value ||
				MaterialAttribute.PURCHASEDPART.getValue() == value ||
				MaterialAttribute.PHANTOMPART.getValue() == value;
	}
}
