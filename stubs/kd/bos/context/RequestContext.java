package kd.bos.context;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public long getCurrUserId() { return currUserId; }

    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
}
