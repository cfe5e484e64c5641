/*
 * A resolver whose execute does nothing, so events routed here finish without any work.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

public class DataEventResolver implements IEventResolver {

	@Override
	public void execute(MRPEvent event, IMRPEnvProvider ctx) {
	}
	
}
