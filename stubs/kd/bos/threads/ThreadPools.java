package kd.bos.threads;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.set(rc);
            task.run();
        });
    }
}
