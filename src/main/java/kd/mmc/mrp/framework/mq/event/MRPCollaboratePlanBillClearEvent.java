package kd.mmc.mrp.framework.mq.event;

/** Remove collaborative plan bills that the run replaces. */
public class MRPCollaboratePlanBillClearEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPCollaboratePlanBillClearEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
