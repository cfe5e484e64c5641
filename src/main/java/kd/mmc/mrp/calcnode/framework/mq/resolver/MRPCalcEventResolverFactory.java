/*
 * Chooses and creates the resolver for an incoming MRP event. A static table maps each event class
 * to a resolver class. An event can override this by carrying a class name under the
 * custom-class-name parameter. Each call builds a new resolver instance by reflection, so
 * resolvers are not shared between events.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import java.util.HashMap;

import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceNewResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.DataEventResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPBOMDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPSupplyDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPDataSaveResolver;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.event.cps.ShotageCalcEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPCalcEventResolverFactory {

	/**
	 * Keyed by the exact event class. It is filled once in the static block and only read
	 * afterwards.
	 */
	private static HashMap<Class<?>, Class<? extends IEventResolver>> resolvers = new HashMap<>();
	static{
		//平衡计算
		resolvers.put(MRPDataBalanceEvent.class, MRPDataBalanceResolver.class);
		resolvers.put(MRPDataBalanceNewEvent.class, MRPDataBalanceNewResolver.class);
		
		//需求查询
		resolvers.put(MRPDataFetchEvent4Require.class, MRPRequireDataQueryResolver.class);
		//供应查询
		resolvers.put(MRPDataFetchEvent4Supply.class, MRPSupplyDataQueryResolver.class);
		//物料清单查询
		resolvers.put(MRPDataFetchEvent4BOM.class, MRPBOMDataQueryResolver.class);
		
		//计算结果保存
		resolvers.put(MRPDataSaveEvent.class, MRPDataSaveResolver.class);
		// Plan-order clear events and collaborative plan-bill clear events reuse the save
		// resolver, so that resolver handles three event types.
		resolvers.put(MRPPlanOrderClearEvent.class, MRPDataSaveResolver.class);
		resolvers.put(MRPCollaboratePlanBillClearEvent.class, MRPDataSaveResolver.class);
		
		//缺料计算
		resolvers.put(ShotageCalcEvent.class, DataEventResolver.class);
	}
	
	public static IEventResolver initResolver(MRPEvent event) throws Exception {
		
		Class<? extends IEventResolver> clazz;
		// A custom class name takes precedence over the table. It is loaded through this factory's
		// class loader without running static initialisers, and asSubclass throws
		// ClassCastException if the class is not an IEventResolver.
		if(event.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME) != null) {
			clazz = Class.forName(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME)), false,
					MRPCalcEventResolverFactory.class.getClassLoader()).asSubclass(IEventResolver.class);
		} else {
			// The lookup uses the event's runtime class, so a subclass of a mapped event finds no
			// entry here.
			clazz = resolvers.get(event.getClass());
		}
		
		// newInstance needs an accessible no-argument constructor on the chosen class, or it
		// throws.
		return clazz.newInstance();
	}
}
