package kd.mmc.mrp.framework.mq.event;

/** Fetch the supply rows of one model. */
public class MRPDataFetchEvent4Supply extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataFetchEvent4Supply(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
