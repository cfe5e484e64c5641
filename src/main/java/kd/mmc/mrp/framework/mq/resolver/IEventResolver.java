package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/** Resolves one MRP event in the run's context. */
public interface IEventResolver {
    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
