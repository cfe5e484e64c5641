package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

import org.apache.log4j.Logger;

public class MRPDataSaveResolver implements IEventResolver {

	private static Logger logger = Logger.getLogger(MRPDataSaveResolver.class);

	@SuppressWarnings("squid:S128")
	@Override
	public void execute(MRPEvent event, IMRPEnvProvider ctx) {		
		
		try (TXHandle txHandle = TX.notSupported("MRPDataSaveResolver.execute")) {
			
			// 入库
			String method = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
			RequireDataModel require = ctx.getService(RequireDataModel.class);
			String outputType = require.getOutputType();

			if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn("mrprunner-MRPDataSaveResolver: " + method);
			}
			
			// 保存计划订单
			if ("".equals(method)) {
				savePO(event, ctx);
			} else if ("detail".equals(method)) {
				// 保存明细
				saveDetail(event, ctx);
			} else if ("simulate".equals(method)) {
				saveDetail(event, ctx, "mrp_simulationdetail");
			} else if ("po-clear".equals(method)) {
				// 清除无效的
				clearBills(event, outputType);
			} else if ("colPlanBill-clear".equals(method)) {
				// 清除无效的
				clearBills(event, "mrp_collaborativeorder");
			} else if ("invdetail".equals(method)) {
				saveDetail(event, ctx, "msplan_invlevel_detail");
			} else if("reserve".equals(method)) {
				saveReserve(event, ctx);
            } else if ("".equals(method) || "".equals(method)) {
            	saveDetail(event, ctx, method);
            }
		}
		
	}

	private void saveReserve(MRPEvent event, IMRPEnvProvider ctx) {
		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        List<Map<String, Object>> allList = MRPCacheManager.getInst().getReserveCache(ctx, materialId);
        
        if(allList.isEmpty()) {
        	return;
        }
        
        // 需删除的计划订单
        Set<String> removePlanOrders = new HashSet<>(16);
        // 从缓存获取需删除的计划订单
        Map<String, String> jsonMap = MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record_po_removee");
        if(jsonMap != null) {
	        for(Entry<String, String> entry : jsonMap.entrySet()) {
	        	removePlanOrders.addAll(JSON.parseArray(entry.getValue(), String.class));
	 		}
        }
        // 待删除的保留记录
        Map<String, List<Map<String, Object>>> removeListMap = new HashMap<>(16);
        Iterator<Map<String, Object>> its = allList.listIterator();
        while(its.hasNext()) {
        	Map<String, Object> record = its.next();
        	String isDependReqReserve = String.valueOf(record.get("isDependReqReserve"));
        	if("1".equalsIgnoreCase(isDependReqReserve)) {
        		// 需要删除
        		String groupKey = String.format("", record.get("ori_bill_obj"),
			    		record.get(""), record.get("ori_billentry_id"),
			    		record.get("r_sale_org"));
        		List<Map<String, Object>> removeList = removeListMap.computeIfAbsent(groupKey, mapKey -> new ArrayList<>(16));
        		removeList.add(record);
        		its.remove();
        	}
        }
        // 保留记录源单ID + 删除 + 创建
        int actSize = ReserveUtil.createReserveRecord(ctx, allList, removePlanOrders);
        // 插入其他保留记录! 
        EntityType entityType = MetadataServiceHelper.getDataEntityType("msplan_net_change_record");
        EntityType reserveEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_net_change_detail");
        String updateSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ?,fisdepend = '0' where fid = ?", entityType.getAlias());
        String updateReserveSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ? where fid = ?", reserveEntityType.getAlias());
        String updateMRPSql = String.format("update %s set f_ori_qty = ?,f_base_qty = 0,ftype = '0' where fid = ?", mrpEntityType.getAlias());
        QFilter qFilterMaterial = new QFilter("s_materiel", "=", Long.parseLong(materialId));
        List<Object[]> params = new ArrayList<>(removeListMap.size());
        List<Object[]> mrpParams = new ArrayList<>(removeListMap.size());
        List<DynamicObject> mrpSaves = new ArrayList<>(removeListMap.size());
        Set<Long> handledRecord = new HashSet<>(4);
        QFilter qFilterRemove = new QFilter("", "not in", handledRecord);
        for(Entry<String, List<Map<String, Object>>> entry : removeListMap.entrySet()) {
        	List<Map<String, Object>> removeList = entry.getValue();
        	String[] keyParts = entry.getKey().split("");
        	if(keyParts.length != 4) {
        		continue;
        	}
        	QFilter qFilterBill_obj = new QFilter("bill_obj", "=", keyParts[0]);
    	    QFilter qFilterBill_id = new QFilter("bill_id", "=", MRPUtil.convert(keyParts[1], 0L));
    	    QFilter qFilterBillentry_id = new QFilter("billentry_id", "=", MRPUtil.convert(keyParts[2], 0L));
    	    QFilter qFilterOrg = new QFilter("r_sale_org", "=", MRPUtil.convert(keyParts[3], 0L));
    	    QFilter qFilterDepend = new QFilter("isdepend", "=", Boolean.TRUE);
        	QFilter qFilterQty = new QFilter("base_qty", ">", BigDecimal.ZERO);
        	for(Map<String, Object> param : removeList) {
        		BigDecimal base_qty = MRPUtil.convert(param.get("base_qty"), BigDecimal.ZERO);
        		QFilter qFilterBal_obj = new QFilter("", "=", MRPUtil.convert(param.get(""), ""));
        		QFilter qFilterBal_id = new QFilter("", "=", MRPUtil.convert(param.get(""), 0L));
        		QFilter qFilterBal_entryid = new QFilter("bal_entryid", "=", MRPUtil.convert(param.get("bal_entryid"), 0L));
				List<Long> redIds = new ArrayList<>(2);
        		try (DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_net_change_record", 
				        "id,base_qty", 
				        new QFilter[] {qFilterMaterial, qFilterBill_obj, qFilterBill_id, qFilterBillentry_id, qFilterOrg
				        		, qFilterDepend, qFilterRemove, qFilterQty, qFilterBal_obj, qFilterBal_id, qFilterBal_entryid}, null)){
        			List<DynamicObject> saves = new ArrayList<>(4);
        			List<DynamicObject> saveReserves = new ArrayList<>(4);
        			for (Row row : recordDataSet) {
        				
        				if(base_qty.compareTo(BigDecimal.ZERO) <= 0) {
        					break;
        				}
        				
        				Long record_id = row.getLong("");
        				BigDecimal qty = row.getBigDecimal("base_qty");
        				
        				base_qty = base_qty.subtract(qty);
        				
        				if(base_qty.compareTo(BigDecimal.ZERO) < 0) {
        					// 剩余的部分还保存
        					BigDecimal surplus = base_qty.abs();
        					qty = qty.subtract(surplus);
        					DynamicObject data = BusinessDataServiceHelper.loadSingle(record_id, entityType);
        					data = (DynamicObject) OrmUtils.clone(data, entityType, true, true);
        					long newId = ReserveUtil.getGlobeLongId();
        					data.set("", newId);
        					data.set("base_qty", surplus);
        					data.set("qty", surplus);
        					data.set("", surplus);
        					saves.add(data);
        					if(QueryServiceHelper.exists("msmod_reserve_record", record_id)) {
            					DynamicObject reserveData = BusinessDataServiceHelper.loadSingle(record_id, reserveEntityType);
            					reserveData = (DynamicObject) OrmUtils.clone(reserveData, reserveEntityType, true, true);
            					reserveData.set("", newId);
            					reserveData.set("base_qty", surplus);
            					reserveData.set("qty", surplus);
            					saveReserves.add(reserveData);
        					}
        				}
        				
        				params.add(new Object[] {
        						param.get("bill_obj"), param.get("bill_no"),
        						param.get("bill_id"), param.get("billentry_id"),
        						param.get("billentry_seq"), qty, qty, record_id});
        				handledRecord.add(record_id);
        				redIds.add(record_id);
					}
        			if(!saves.isEmpty()) {
        				SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        			}
        			if(!saveReserves.isEmpty()) {
        				SaveServiceHelper.save(saveReserves.toArray(new DynamicObject[0]));
        			}
        		}
        		QFilter qFilterType = new QFilter("type", "=", "1");
        		qFilterType.and(new QFilter("record_id", "", redIds));
        		List<Long> pkIds = new ArrayList<>(redIds.size());
        		try (DataSet mrpDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mrp_net_change_detail", 
        				"id,base_qty", new QFilter[] {qFilterType}, null)){
        			while(mrpDataSet.hasNext()) {
        				Row row = mrpDataSet.next();
        				Long pkId = row.getLong("");
        				mrpParams.add(new Object[] {
            					row.getBigDecimal("base_qty"), pkId});
        				pkIds.add(pkId);
        			}
        		}
        		if(!pkIds.isEmpty()) {
	        		DynamicObject[] mrpCacheDatas = BusinessDataServiceHelper.load(pkIds.toArray(), mrpEntityType);
	    			for (DynamicObject mrpCacheData : mrpCacheDatas) {
	    				mrpCacheData = (DynamicObject) OrmUtils.clone(mrpCacheData, mrpEntityType, true, true);
	    				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
	    				obj.set("", param.get("bill_obj"));
	    				mrpCacheData.set("bill_obj", obj);
	    				mrpCacheData.set("bill_no", param.get("bill_no"));
	    				mrpCacheData.set("bill_id", param.get("bill_id"));
	    				mrpCacheData.set("billentry_id", param.get("billentry_id"));
	    				mrpCacheData.set("billentry_seq", param.get("billentry_seq"));
	    				
	    				mrpSaves.add(mrpCacheData);
	    			}
        		}
        	}
        }
        if(!params.isEmpty()) {
    		DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateSql, params);
    		DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateReserveSql, params);
        }
        if(!mrpParams.isEmpty()) {
        	DB.executeBatch(new DBRoute(mrpEntityType.getDBRouteKey()), updateMRPSql, mrpParams);
        	SaveServiceHelper.save(mrpSaves.toArray(new DynamicObject[0]));
        }
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
	}
	
	private void savePO(MRPEvent event, IMRPEnvProvider ctx) {
		
		ORM orm = ORM.create();
		
		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
		
		if(check.isEmpty()) {
			check.add(0L);
		}
		
		int actSize = 0;
		
		// 存储计划订单
		int batchSize = (Integer) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
		List<HashMap<String, Object>> allList = MRPCacheManager.getInst().getPlanOrders(ctx, materialId);
		if (allList.isEmpty()) {
			logger.warn(String.format("mrprunner-saveplanorders-find-empty, mid: %s", materialId));
			return;
		}
		
		int n = allList.size();
		int i = 0;
		List<Map<String, Object>> batchPOList = new ArrayList<>(batchSize);
		List<DynamicObject> batchInsertObjectList = new ArrayList<>(batchSize);
		Map<String, Object> po;
		
		Iterator<HashMap<String, Object>> allListIter = allList.iterator();
		
		while(i < n) {
			
			// 分批存储
			batchPOList.clear();
			batchInsertObjectList.clear();
			for (int j = 0; j < batchSize && i < n; j ++, i ++) {
				batchPOList.add(allListIter.next());
			}
			
			for (Map<String, Object> batchItem : batchPOList) {
				
				po = batchItem;
				String tag = String.valueOf(po.get("plantags"));
                if ("null".equals(tag) || StringUtils.isBlank(tag)) {
                    tag = "0";
                }
                
                if(!check.contains(Long.valueOf(tag))){
				    continue;
				}
				
				RequireDataModel require = ctx.getService(RequireDataModel.class);
				String outputType = require.getOutputType();
				
            	DynamicObject poHeader = orm.newDynamicObject(outputType);
            	batchInsertObjectList.add(poHeader);
				
				// 移除替代键
				po.remove(DefaultField.RequireField.__REPLACE_KEY__.getName());
				
				// 转换可用字段
				
				Object value = null;
				String key = null;
				Iterator<Entry<String, Object>> its = po.entrySet().iterator();
				boolean isPlanOrder = MRPUtil.isPlanOrderExtendEntity(outputType);
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(outputType);
				
	            while (its.hasNext()) {
	            	Entry<String, Object> entry = its.next();
	                key = entry.getKey();
	                value = entry.getValue();
	                if (value instanceof BigDecimal) {
	                	// 所有数量类型计算精度为10
	                	value = ((BigDecimal)value).setScale(10, RoundingMode.DOWN);
	                }
	                // 只给实体中存在的非空字段赋值，分录单独处理
	                if ("entryentity".equals(key) ||"copentry".equals(key) 
	                		|| value instanceof String && StringUtils.isEmpty(value.toString()) 
	                		|| dataEntityType.findProperty(key) == null) {
	                	continue;
					}
					poHeader.set(key, value);
	            }
	            
	            // 辅助属性
	            if(dataEntityType.findProperty("auxproperty")!=null) {
	                poHeader.set("auxproperty", po.get("auxproperty"));
	            }
				if (isPlanOrder){
					List<?> entrys = (List<?>) po.get("entryentity");
					if (entrys != null){
						createPoEntry(entrys, orm, "entryentity", poHeader, outputType, dataEntityType);
					}
					entrys = (List<?>) po.get("copentry");
					if (entrys != null){
						createPoEntry(entrys, orm, "copentry", poHeader, outputType, dataEntityType);
					}
				}
			}
			
			if(!batchInsertObjectList.isEmpty()) {
				actSize += batchInsertObjectList.size();
				orm.insert(batchInsertObjectList);
			}
		}

		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-savePO, mid: %s, resolves: %s",
					ctx.getMRPContextId(), materialId, actSize));
		}
		
		event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
	}

	private void createPoEntry(List<?> entrys, ORM orm, String entryKey, DynamicObject poHeader, String outputType, MainEntityType dataEntityType) {
		for (int j = 0; j < entrys.size(); j++){
			DynamicObject poEntry = newDynamicObject(orm, outputType + '.' + entryKey);
			Map<?, ?> entry = (Map<?, ?>) entrys.get(j);
			Iterator<?> entryits =  entry.entrySet().iterator();
			while (entryits.hasNext()) {
				Entry<?, ?> it = (Entry<?, ?>) entryits.next();
				Object key = it.getKey();
				Object value = it.getValue();
				if (value instanceof BigDecimal) {
					// 所有数量类型计算精度为10
					value = ((BigDecimal)value).setScale(10, RoundingMode.DOWN);
				}
				if ((value instanceof String && StringUtils.isEmpty(value.toString()))
						|| dataEntityType.findProperty(String.valueOf(key)) == null) {
					continue;
				}
				poEntry.set(String.valueOf(key), value);
			}
			if (entry.get("entryauxproperty") != null && dataEntityType.findProperty("entryauxproperty") != null) {//辅助属性
				poEntry.set("entryauxproperty", entry.get("entryauxproperty"));
			}
			if (entry.get("copentryauxproperty") != null && dataEntityType.findProperty("copentryauxproperty") != null) {//辅助属性: 协同明细
				poEntry.set("copentryauxproperty", entry.get("copentryauxproperty"));
			}
			poHeader.getDynamicObjectCollection(entryKey).add(poEntry);
		}
	}

	/**
	 * 创建动态对象
	 * 
	 * @param orm
	 * @param entityKey 实体标识
	 * @return DynamicObject
	 */
	private DynamicObject newDynamicObject(ORM orm, String entityKey) {
		
		return orm.newDynamicObject(entityKey);
	}
	
	/**
	 * 保存明细
	 * @param event
	 * @param ctx
	 */
	private void saveDetail(MRPEvent event, IMRPEnvProvider ctx) {

		saveDetail(event, ctx, "mrp_calcdetail");
	}

	@SuppressWarnings("unchecked")
	private void saveDetail(MRPEvent event, IMRPEnvProvider ctx, String detailEntityKey) {
		

		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		Long headId = Long.valueOf(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID)));
		List<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails(ctx, materialId);
		if (datas.isEmpty()) {
			logger.warn(String.format("mrprunner-savedetails-find-empty, mid: %s", materialId));
			return;
		}
		
		int detailSize = 0;
		AppParam appParam = new AppParam("", Long.valueOf(ctx.getPlanOrgId()));
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		boolean isGenRequireRunRecord =  "mrp_calcdetail".equals(detailEntityKey) 
				&& MRPUtil.convert(mrpParam.get("isgenreqcalcrecord"), Boolean.FALSE);
		Map<String, Map<String, Object>> reqcalc_records = new HashMap<>(16);
		
		List<Object[]> updateParams = new ArrayList<>(16);
		String updateSql = "update t_mrp_reqcalc_record set flast_runlogno = ? , flast_runtime = ? where f_bill_id = ? and f_billentry_id = ?";
		Date nowDate = new Date();
		DBRoute scmRoute = DBRoute.of("");
		ORM orm = ORM.create();
		
		IDataEntityType dt = orm.newDynamicObject(detailEntityKey + '.' + "entryentity").getDataEntityType();
		DataEntityPropertyCollection properties = dt.getProperties();
		IDataEntityProperty prop;
		String tblName;
		HashMap<String, StringBuilder> sqls = new HashMap<>();
		StringBuilder sql;
		HashMap<String, List<Object[]>> args = new HashMap<>();
		HashMap<String, List<Object>> oneRow = new HashMap<>();
		List<Object> row;
		List<Object[]> rows;
		List<Object> rowValues;
		Object key;
		Object value;
		Iterator<?> its;
		Map.Entry<?, ?> it;
		String sqlText;
		Long entryId;
		Object[] updateRow;
		int size = 0;
		
		for (Map<?, ?> dataRow : datas) {
			
			if(isGenRequireRunRecord) {
				Object billId = dataRow.get("billid");
				Object billEntryId = dataRow.get("billentryid");
				Object billNo = dataRow.get("billno");
				Object billObj = dataRow.get("demandbillf7");
				Object entrySeq = dataRow.get("billentryseq");
				String recordKey = String.format("", billId, billEntryId);
				if(billId != null && !reqcalc_records.containsKey(recordKey) ) {
					Map<String, Object> recordValue = new HashMap<>(4);
					recordValue.put("bill_obj", billObj);
					recordValue.put("bill_no", billNo);
					recordValue.put("billentry_seq", entrySeq);
					reqcalc_records.put(recordKey, recordValue);
					updateParams.add(new Object[] {ctx.getRunLogNumber(), nowDate,
							MRPUtil.convert(billId, 0L), MRPUtil.convert(billEntryId, 0L)});
				}
			}
			
			sqls.clear();
			oneRow.clear();
			its = dataRow.entrySet().iterator();
			entryId = orm.genLongId(dt);
			while (its.hasNext()) {
				it = (Entry<?, ?>) its.next();
				key = it.getKey();
				value = it.getValue();
				if (value instanceof BigDecimal) {
					value = MRPUtil.toBigDecimal(value);
				}
				prop = properties.get(String.valueOf(key));
				
				if(prop == null) {
					logger.warn("mrprunner-savecalcdetail-unknown-column: " + key);
					continue;
				}
				if (StringUtils.isEmpty(prop.getTableGroup())) {
					tblName = dt.getAlias();
				} else {
					tblName = dt.getAlias() + '_' + prop.getTableGroup();
				}

				sql = sqls.get(tblName);
				
				if(sql == null) {
					sql = new StringBuilder(256);
					sql.append("insert into ")
						.append(tblName)
						.append(" (")
						.append(prop.getAlias());
					sqls.put(tblName, sql);
				} else {
					sql.append(", ")
						.append(prop.getAlias());
				}
				
				row = oneRow.computeIfAbsent(tblName, tblKey -> new ArrayList<>());
				if (value instanceof Date) {
					value = new Timestamp(((Date) value).getTime());
				} else {
					value = MRPUtil.convert(value, prop);
				}
				if (value instanceof Date) {
					value = new Timestamp(((Date) value).getTime());
				} else if (value instanceof String && "null".equals(value)) {
					// 字符串"null"按空串保存
					value = "";
				}
				row.add(value);
			}
			for (Entry<String, StringBuilder> entry : sqls.entrySet()) {
				sql = entry.getValue();
				sql.append(", fid, fentryid) values (");
				List<Object> params = oneRow.get(entry.getKey());
				for (int i = 0; i < params.size(); i++) {
					sql.append("?, ");
				}
				sql.append("?, ?)");
			}
			
			for (Entry<String, List<Object>> entry : oneRow.entrySet()) {
				sqlText = sqls.get(entry.getKey()).toString();
				rows = args.get(sqlText);
				if (rows == null) {
					args.put(sqlText, rows = new ArrayList<>());
				}
				rowValues = entry.getValue();
				rowValues.add(headId);
				rowValues.add(entryId);
				rows.add(rowValues.toArray());
				rowValues.clear();
			}
            if (++size == 5000) {
				detailSize += 5000;
                for (Entry<String, List<Object[]>> entry : args.entrySet()) {
					DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
				}
				args.clear();
				size = 0;
			}
		}
		detailSize += size;
		for (Entry<String, List<Object[]>> entry : args.entrySet()) {
			DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
		}
		args.clear();
		size = 0;
		
		if(!updateParams.isEmpty()) {
			List<DynamicObject> saves = new ArrayList<>(16);
			EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_reqcalc_record");
			int[] res = DB.executeBatch(scmRoute, updateSql, updateParams);
			for(int i = 0; i < res.length && i < updateParams.size(); i++) {
				int result = res[i];
				updateRow = updateParams.get(i);
				if(result <= 0) {
					Long billId = MRPUtil.convert(updateRow[2], 0L);
					Long billEntryId = MRPUtil.convert(updateRow[3], 0L);
					Map<String, Object> param = reqcalc_records.get(String.format("", billId, billEntryId));
					if(param != null) {
						DynamicObject bill = (DynamicObject) mrpEntityType.createInstance();
						for(Entry<String, Object> entry : param.entrySet()) {
							ReserveUtil.setDynamicObjValue(bill, mrpEntityType, entry.getKey(), entry.getValue());
						}
						bill.set("bill_id", billId);
						bill.set("billentry_id", billEntryId);
						bill.set("last_runlogno", ctx.getRunLogNumber());
						bill.set("last_runtime", nowDate);
						saves.add(bill );
					}
				}
			}
			if(!saves.isEmpty()) {
				SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
			}
		}

		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-saveDetail, mid: %s, resolves: %s",
					ctx.getMRPContextId(), materialId, detailSize));
		}
		
		event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, detailSize);
	}

	/**
	 * 清除无用的单据
	 * 
	 * @param event 事件
	 * @param bill  单据实体标识
	 */
	private void clearBills(MRPEvent event, String bill) {
		
		String ids = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS).toString();
		
		List<Long> all = JSON.parseArray(ids, Long.class);
        DeleteServiceHelper.delete(bill, new QFilter[] { new QFilter("", "", all) });
	}
}
