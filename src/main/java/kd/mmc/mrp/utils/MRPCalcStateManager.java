package kd.mmc.mrp.utils;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

import org.apache.log4j.Logger;

/**
 * Watches the state of a run for a worker: a check thread finds the master lost when the run's
 * context is gone from this node, and terminated when the context is shut down; the worker marks
 * itself terminated on a failure.
 */
public class MRPCalcStateManager {
    private static final Logger logger = Logger.getLogger(MRPCalcStateManager.class);
    private static final long CHECK_INTERVAL = 1000;

    /** What the worker does when the state changes. */
    public interface CallBack {
        void masterLost();

        void masterTerminated();

        void workerTerminated();

        void manuTerminated();
    }

    private final String mrpContextId;
    private final CallBack callBack;
    private volatile boolean masterLost;
    private volatile boolean masterTerminated;
    private volatile boolean workerTerminated;
    private volatile String terminatedMsg;
    private volatile Thread checkThread;

    public MRPCalcStateManager(String mrpContextId, CallBack callBack) {
        this.mrpContextId = mrpContextId;
        this.callBack = callBack;
    }

    public void startWorkerCheckThread() {
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && !masterLost && !masterTerminated && !workerTerminated) {
                check();
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "MRPCalcStateCheck-" + mrpContextId);
        t.setDaemon(true);
        checkThread = t;
        t.start();
    }

    /** Looks at the run's context once and calls back on a change. */
    void check() {
        IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
        if (ctx == null) {
            masterLost = true;
            callBack.masterLost();
        } else if (ctx.isShutdown()) {
            masterTerminated = true;
            callBack.masterTerminated();
        }
    }

    public void stopWorkerThread() {
        Thread t = checkThread;
        if (t != null) {
            t.interrupt();
        }
    }

    /** The worker failed: the run is terminated with the given text. */
    public void setTerminated(String msg) {
        logger.error("MRP calc terminated, ctxId=" + mrpContextId + ": " + msg);
        terminatedMsg = msg;
        workerTerminated = true;
        callBack.workerTerminated();
    }

    public String getTerminatedMsg() {
        return terminatedMsg;
    }

    public boolean isMasterLost() {
        return masterLost;
    }

    public boolean isMasterTerminated() {
        return masterTerminated;
    }

    public boolean isWorkerTerminated() {
        return workerTerminated;
    }
}
