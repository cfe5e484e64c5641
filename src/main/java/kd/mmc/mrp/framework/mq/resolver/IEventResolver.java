package kd.mmc.mrp.framework.mq.resolver;

public interface IEventResolver {
}
