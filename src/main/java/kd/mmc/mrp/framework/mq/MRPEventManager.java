/*
 * Keeps a run's completion reports in memory, in arrival order, and marks the run failed when a
 * report's KEY_SERVICE_OK reads false. publishControlEvent hands each event straight to onMessage
 * until destroyPublisher is called, and throws after that; onMessage itself still accepts reports.
 * The synchronized list and the volatile fields let reports arrive on one thread while another
 * reads the state.
 */
package kd.mmc.mrp.framework.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** The event manager of a run on this node: completion reports are delivered to it directly. */
public class MRPEventManager implements IMRPEventManager {
    private final String id = UUID.randomUUID().toString();
    private final List<MRPEvent> completed = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean failed;
    private volatile String errMsg;
    private volatile boolean published = true;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void onMessage(MRPEvent event) {
        completed.add(event);
        // String.valueOf turns both Boolean.FALSE and the string "false" into "false". A missing
        // flag becomes "null" and counts as success.
        if ("false".equals(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK)))) {
            failed = true;
            Object detail = event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
            // Each failing report overwrites errMsg, so the message is the latest failure's. The
            // failed flag is never cleared.
            errMsg = detail == null ? "event " + event.getEventId() + " failed" : detail.toString();
        }
    }

    @Override
    public void publishControlEvent(MRPEvent event) {
        if (!published) {
            throw new IllegalStateException("publisher destroyed");
        }
        onMessage(event);
    }

    @Override
    public void destroyPublisher(String mrpContextId) {
        published = false;
    }

    /** The completion reports received, in order. */
    public List<MRPEvent> getCompleted() {
        // Returns a copy, so the caller can iterate while reports keep arriving.
        return new ArrayList<>(completed);
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public StackTraceElement[] getErrStack() {
        // No stack is kept; only the message is recorded.
        return null;
    }
}
