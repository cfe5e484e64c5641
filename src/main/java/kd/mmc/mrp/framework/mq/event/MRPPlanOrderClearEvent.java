package kd.mmc.mrp.framework.mq.event;

/** Remove planned orders that the run replaces. */
public class MRPPlanOrderClearEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPPlanOrderClearEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
