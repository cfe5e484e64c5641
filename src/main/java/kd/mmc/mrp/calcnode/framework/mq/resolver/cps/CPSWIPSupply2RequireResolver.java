/*
 * Converts the work-in-progress production-order supplies of one material into requirement rows
 * and writes them back to the shared cache. It restores the material's cached supply partitions
 * into the context, optionally narrowed to selected bills. It then keeps only production-order
 * rows and maps their fields onto new requirement rows. These rows are serialised into the
 * material's require partition under a key from the event id. Afterward the context's supply and
 * require tables are emptied.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

import org.apache.log4j.Logger;

/**
 * 将在制生产订单的供应转换为需求，并写入缓存
 * */
public class CPSWIPSupply2RequireResolver implements IEventResolver {

	private static Logger logger = Logger.getLogger(CPSWIPSupply2RequireResolver.class);
	
	@Override
	public void execute(MRPEvent event, IMRPEnvProvider ctx) {
		// Restoring loads rows into the context's tables. Clearing them afterwards keeps this
		// material's rows out of any later use of the same context.
		restoreImpl(ctx, event);
		ctx.supplyDatas().clear();
		ctx.requireDatas().clear();
	}

	private void restoreImpl(IMRPEnvProvider ctx, MRPEvent event) {
		String mId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		// With no cached supply for the material, nothing is restored or written, and the method
		// only clears the tables.
		Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-"+mId);
		if(map != null) {
			// A missing parameter becomes the string "null", which parses as false.
			boolean isSelectBillPlan = Boolean.parseBoolean(String.valueOf(event.getParam(
                    MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
			List<Object[]> li = new ArrayList<>(16);
			for(Entry<String, String> entry : map.entrySet()) {
				String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
				// In selection mode, a supply partition is restored only when a selected-bills
				// entry exists for its second key part. That entry's rows are collected in li for
				// the filter below.
				if (isSelectBillPlan){
					String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "selectbills", MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(), splits[1]));
					if (jsonStr != null){
						List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
						li.addAll(list);
						ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class), false);
					}
				}else{
					ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class), false);
				}
			}
			SupplymentDataTable supplys = ctx.supplyDatas();
			List<RowData> list = new ArrayList<>();
			logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,size:%s", ctx.getMRPContextId(),supplys.size()));
			for (int i = 0 ; i < supplys.size() ; i ++){
				RowData row = supplys.fetchRow(i);
				Object object = row.get(SupplyField.BILL_ENTITY.getName());
				Object billId = row.get(SupplyField.BILLID.getName());
				Object billEntryId = row.get(SupplyField.BILLENTRYID.getName());
				// Only rows whose bill entity is the production order are converted, and rows of
				// other entities are ignored.
				if ("pom_mftorder".equals(object)){
					if (isSelectBillPlan){
						//只保留选中单据对应的生产订单
						for (int j = 0 ; j < li.size() ; j ++){
							// A row is kept when the first two elements of some selected entry
							// equal its bill id and bill entry id. The search stops at the first
							// match.
							if (billId.equals(li.get(j)[0]) && billEntryId.equals(li.get(j)[1])){
								logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,row:%s", ctx.getMRPContextId(),row.toString()));
								list.add(row);
								break;
							}
						}
					}else{
						list.add(row);
					}
				}
			}
			if (!list.isEmpty()){
				PlanModel service = ctx.getService(PlanModel.class);
				// A fresh table collects the new rows. It copies the column index of the context's
				// require table so field names resolve to the same positions.
				RequirementDataTable requireDatas = new RequirementDataTable(ctx, new HashSet<>());
				requireDatas.getColIdx().putAll(ctx.requireDatas().getColIdx());
				int i = 0;
				// The material's cached requirements are also restored into the context. This
				// happens before the field mapping is read.
				map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-"+mId);
				if(map != null) {
					for(Entry<String, String> entry : map.entrySet()) {
						String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
						ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class), true);
					}
				}
				Map<String, String> wipSupply2Require = service.getWipSupply2Require();
				for (RowData row : list ){
					i = i + 1;
					// The row index is the table's current size plus a counter that starts at 1.
					// The value array is sized to the number of columns.
					RequireRowData require = new RequireRowData(
							requireDatas.size() + i, requireDatas.getColIdx(),
							new Object[requireDatas.getColIdx().size()]);
					// Each entry maps a supply field name (key) to the requirement field (value)
					// that receives its value.
					wipSupply2Require.forEach((k,v)->{
						require.update(v, row.get(k));
					});
                    // Model number and id are copied over. Each row is then marked as on-work, and
                    // its bill entity is set to the production order.
                    require.update(CommonField.__MODEL_NUMBER__.name(),row.get(CommonField.__MODEL_NUMBER__.name()));
                    require.update(CommonField.__MODEL_ID__.name(), row.get(CommonField.__MODEL_ID__.name()));
                    require.update(RequireField.__ISONWORK__.getName(),true);
                    require.update(RequireField.BILL_ENTITY.getName(), "pom_mftorder");
					requireDatas.fill(require);
					logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s", ctx.getMRPContextId(),require.toString()));
				}
				// The source rows are copied into a plain list so they serialise as an array of
				// arrays.
				int size = requireDatas.getSrcDatas().getDatas().size();
				List<Object[]> datas = new ArrayList<>(size);
				for(int j = 0; j < size; j++) {
					datas.add(requireDatas.getSrcDatas().getDatas().get(j));
				}
				logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,datas.size:%s", ctx.getMRPContextId(),datas.size()));
				// The written entry goes into the material's require partition, keyed by event id
				// and material id. Disabling circular-reference detection makes fastjson write
				// repeated objects in full rather than as references.
				String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, mId);
				MRPCacheManager.getInst().putSubData(ctx, "require-" + mId, cacheKey, JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
			}
		}
	}

}
