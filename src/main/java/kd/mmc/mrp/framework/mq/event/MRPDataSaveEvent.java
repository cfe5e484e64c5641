package kd.mmc.mrp.framework.mq.event;

/** Save what a balance computed: planned orders, details or reserves (by model id). */
public class MRPDataSaveEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataSaveEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
