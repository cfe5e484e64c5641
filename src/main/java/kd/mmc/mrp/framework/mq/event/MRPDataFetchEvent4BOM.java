package kd.mmc.mrp.framework.mq.event;

/** Fetch the BOM rows of one model. */
public class MRPDataFetchEvent4BOM extends MRPEvent {
    private static final long serialVersionUID = 1L;

    public MRPDataFetchEvent4BOM(String mrpContextId, String eventManagerId) {
        super(mrpContextId, eventManagerId);
    }
}
