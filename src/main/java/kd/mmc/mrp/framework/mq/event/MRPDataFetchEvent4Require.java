package kd.mmc.mrp.framework.mq.event;

/** Fetch the requirement rows of one model. */
public class MRPDataFetchEvent4Require extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataFetchEvent4Require(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
