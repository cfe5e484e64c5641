package kd.bos.util;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class ThreadLocals {
    private ThreadLocals() {
    }

    public static void release() {
        RequestContext.remove();
    }
}
