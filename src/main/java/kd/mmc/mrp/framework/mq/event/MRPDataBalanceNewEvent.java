package kd.mmc.mrp.framework.mq.event;

/** Balance one material with the new balance, safe inventory included. */
public class MRPDataBalanceNewEvent extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataBalanceNewEvent(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
