package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/** The run's event manager: receives the workers' completion reports and records failures. */
public interface IMRPEventManager {
    String getId();

    /** A worker's completion report of an event. */
    void onMessage(MRPEvent event);

    /** Sends a control event (a completion report of a distributed worker) to the manager. */
    void publishControlEvent(MRPEvent event);

    void destroyPublisher(String mrpContextId);

    boolean isFailed();

    String getErrMsg();

    StackTraceElement[] getErrStack();
}
