/*
 * Carries one message of an MRP run. The event id is drawn at random on construction, and the
 * run's context id and event manager id stay fixed from then on. The node ids and a parameter map
 * are filled in afterwards through setters. Because the class is Serializable, every value put
 * into the parameters must also be serializable for the event to serialize.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A message of an MRP run: which run and event manager it belongs to, and its parameters. */
public class MRPEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String eventId;
    private final String mrpContextId;
    private final String eventManagerId;
    private String nodeId;
    private String replyNodeId;
    /**
     * params is a plain HashMap. When setParam and getParam run on different threads, the caller
     * must order them, for example by setting every parameter before the event is handed on.
     */
    private final Map<String, Object> params = new HashMap<>();

    public MRPEvent(String mrpContextId, String eventManagerId) {
        // Each event, even one with the same run and manager, gets its own id. Managers name
        // events by this id in their failure messages.
        this.eventId = UUID.randomUUID().toString();
        this.mrpContextId = mrpContextId;
        this.eventManagerId = eventManagerId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public String getEventManagerId() {
        return eventManagerId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getReplyNodeId() {
        return replyNodeId;
    }

    public void setReplyNodeId(String replyNodeId) {
        this.replyNodeId = replyNodeId;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }
}
