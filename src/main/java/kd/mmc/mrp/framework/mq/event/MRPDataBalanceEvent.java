package kd.mmc.mrp.framework.mq.event;

/** Balance one material (or a group) of one low-level code. */
public class MRPDataBalanceEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataBalanceEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
