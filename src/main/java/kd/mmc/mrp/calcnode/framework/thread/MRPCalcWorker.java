/*
 * Processes MRP calculation events for one calculation context on a pooled thread. Events are
 * deduplicated by id through eventSet and then queued. run polls the queue, restores the context
 * when this node holds none, hands each event to a resolver and reports completion. In
 * distribution mode completion is published as a control event; otherwise the event manager is
 * called directly, which also ends the loop. Callbacks from MRPCalcStateManager set terminated,
 * after which the loop runs onTerminated. resolveAlone drives a single-machine run by blocking its
 * caller until the worker signals completion.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ThreadLocals;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPCalcEventResolverFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPCalcStateManager;

import org.apache.log4j.Logger;

/**
 * description: MRP计算工作线程，按计算上下文依次处理事件队列
 * 
 *
 */
public class MRPCalcWorker implements Runnable {

    /**
     * Builds a fresh worker that is not put into WORKERS, queues the event and starts run on the
     * pool. The caller then blocks in two-second waits until notifyWorkCompleted clears
     * isContinue.
     */
    public static void resolveAlone(MRPEvent event) {
        MRPCalcWorker worker = new MRPCalcWorker(event.getMrpContextId(), event.getNodeId());

        // 同一事件只入队一次
        synchronized (worker.terminalLock) {
            if (!worker.terminated && worker.eventSet.add(event.getEventId())) {
                worker.eventQueue.add(event);
            }
        }

        // Unlike startThreads, this start does not launch the state manager's worker check thread.
        if (worker.threadStarted.compareAndSet(false, true)) {
            ThreadPools.executeOnceIncludeRequestContext("MRPCalcWorker", worker);
        }

        while (worker.isContinue) {
            synchronized (worker) {
                try {
                    // The timed wait re-checks isContinue every two seconds, so a completion
                    // signalled before this wait began is still noticed.
                    worker.wait(2000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored first. The MQ manager's recorded failure,
                    // with its stack when present, is then thrown in preference to a plain wait
                    // failure.
                    Thread.currentThread().interrupt();
                    IMRPEnvProvider ctx = worker.ctx;
                    IMRPEventManager mqManager = ctx.getMQManager();
                    boolean failed = mqManager.isFailed();
                    if (failed) {
                        StackTraceElement[] errStack = mqManager.getErrStack();
                        KDBizException error = new KDBizException(mqManager.getErrMsg());
                        if (errStack != null) {
                            error.setStackTrace(errStack);
                        }
                        throw error;
                    }
                    throw new KDBizException(e,
                            new ErrorCode("FAILED_TO_WAIT_IN_SINGLE_MODE", "FAILED_TO_WAIT_IN_SINGLE_MODE"),
                            new Object[0]);
                }
            }
        }
    }

    /**
     * Holds one worker per context id for the MQ path; getOrCreateWorkder creates entries and
     * onTerminated removes them.
     */
    private static Map<String, MRPCalcWorker> WORKERS = new ConcurrentHashMap<String, MRPCalcWorker>();
    private final String mrpContextId;
    private final String nodeId;
    /**
     * Holds the ids of events that are queued or being processed; an id leaves the set when its
     * processing ends, so the same event can be queued again afterwards.
     */
    private final Set<String> eventSet = Collections.synchronizedSet(new HashSet<>());
    private final LinkedBlockingQueue<MRPEvent> eventQueue = new LinkedBlockingQueue<>();
    private AtomicBoolean threadStarted = new AtomicBoolean();
    /**
     * Makes the terminated check and the enqueue a single step for the callers that take this
     * lock.
     */
    private Object terminalLock = new Object();
    private volatile boolean terminated = false;
    private static final Logger logger = Logger.getLogger(MRPCalcWorker.class);
    private MRPCalcStateManager stateManager;
    private MRPCalcStateManager.CallBack callback;
    private IMRPEnvProvider ctx;
    private boolean onMaster = false;// Worker不一定在Master节点运行，但很可能
    private RequestContext requestContext;
    private boolean isContinue = true; // 单机时是否可以继续执行

    public MRPCalcWorker(String mrpContextId, String nodeId) {
        this.mrpContextId = mrpContextId;
        this.nodeId = nodeId;
        callback = createCallback();
        stateManager = new MRPCalcStateManager(mrpContextId, callback);

        // The context is captured on the creating thread and reinstated by releaseMaster, which
        // may run on another thread.
        requestContext = RequestContext.get();
        // 有ctx代表在Master所在节点，否则可能在本地节点，也可能在其它节点
        ctx = MRPCalcManager.getContext(mrpContextId);
        if (ctx != null) {
            onMaster = true;
        }
    }

    /**
     * 创建计算状态回调
     */
    private MRPCalcStateManager.CallBack createCallback() {
        return new MRPCalcStateManager.CallBack() {
            @Override
            public void masterLost() {
                doMasterLost();
            }

            @Override
            public void masterTerminated() {
                doMasterTerminated();
            }

            @Override
            public void workerTerminated() {
                // 无需处理

            }

            @Override
            public void manuTerminated() {
                // 不用处理

            }
        };
    }

    /**
     * Sets terminated, which run notices on its next pass, at most about one three-second poll
     * later, and hands ctx.onMasterLost to a separate pool task.
     */
    protected void doMasterLost() {
        if (!terminated) {
            terminated = true;
        }
        releaseMaster();
        logger.info("MRP mrp calc task (ctxId=" + mrpContextId
                + ") will terminate for masterLost, shutdown the worker(nodeId=" + nodeId + ")");
    }

    /**
     * Unlike doMasterLost, this only sets terminated and does not call onMasterLost.
     */
    protected void doMasterTerminated() {
        if (!terminated) {
            terminated = true;
        }
        logger.info("MRP mrp calc task (ctxId=" + mrpContextId
                + ") will terminate for masterTerminated, shutdown the worker(nodeId=" + nodeId + ")");
    }

    private void releaseMaster() {
        if (ctx == null) {
            return;
        }
        // RequestContext在Worker节点可能被切换，此时继承发起Worker时的RequestContext
        RequestContext.set(requestContext);
        ThreadPools.executeOnce("MRPMaster-lost-recorder", new Runnable() {
            @Override
            public void run() {
                ctx.onMasterLost();
            }
        });
    }

    /**
     * Static synchronization plus computeIfAbsent yields one worker per context id; the event's
     * node id is used only when the worker is first created.
     */
    public synchronized static MRPCalcWorker getOrCreateWorkder(MRPEvent event) {
        String mrpContextId = event.getMrpContextId();
        return WORKERS.computeIfAbsent(mrpContextId, k -> new MRPCalcWorker(k, event.getNodeId()));
    }

    /**
     * threadStarted makes the run loop and the worker check thread start once per worker, however
     * many events arrive.
     */
    private void startThreads() {
        if (threadStarted.compareAndSet(false, true)) {
            ThreadPools.executeOnceIncludeRequestContext("MRPCalcWorker", this);
            stateManager.startWorkerCheckThread();
        }
    }

    /**
     * Rejects the event once terminated. Otherwise it queues the event unless its id is already
     * pending, and starts the threads on first use.
     */
    public boolean resolveByMQ(MRPEvent event) {
        synchronized (terminalLock) {
            if (terminated) {
                return false;
            }
            if (eventSet.add(event.getEventId())) {
                eventQueue.add(event);
            }
            startThreads();
        }
        return false;
    }

    private void onTerminated() {
        // Dropping the registry entry first makes the next event for this context create a new
        // worker.
        WORKERS.remove(mrpContextId);
        stateManager.stopWorkerThread();

        logger.info("MRP mrp calc worker terminate, (ctxId=" + mrpContextId + ", nodeId=" + nodeId + ")");
        // A worker terminated before its first event has restored no context.
        if (this.ctx != null) {
            this.ctx.setShutdown();
        }

        // 非Master节点时清除本地存储的ctx
        if (!onMaster) {
            if (this.ctx != null) {
                this.ctx.getMQManager().destroyPublisher(this.ctx.getMRPContextId());
                MRPCacheManager.clearCache(this.ctx);
            }
            // This local ctx shadows the field and is the copy registered in MRPCalcManager, which
            // is shut down and removed as well.
            IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
            if (ctx != null) {
                ctx.setShutdown();
                MRPCalcManager.removeContext(mrpContextId);
            }
        }
    }

    @Override
    public void run() {
        MRPEvent event = null;
        try {
            while (isContinue) {
                // terminated is checked before each poll, so a state-manager callback ends the
                // loop and triggers cleanup from this thread.
                if (this.terminated) {
                    onTerminated();
                    return;
                }
                try {
                    // The three-second timeout keeps the loop waking to re-check terminated and
                    // isContinue while idle.
                    event = eventQueue.poll(3, TimeUnit.SECONDS);
                    String oldName = Thread.currentThread().getName();
                    if (event == null) {
                        continue;
                    }
                    // The trace span tagged with the event id and the TX.notSupported handle both
                    // close when this event finishes.
                    try (TraceSpan ts = Tracer.create("MRPCalc", "worker");
                         TXHandle h = TX.notSupported("MPRCalc-worker");) {
                        ts.addTag("event", event.getEventId());
                        long start = System.currentTimeMillis();
                        // A node without a context rebuilds it from the run log whose mrpid
                        // matches and then restores it; later events reuse it. A non-master worker
                        // on its first event is one such node.
                        if (ctx == null) {
                            ORM orm = ORM.create();
                            DynamicObject runLog = orm.queryOne("mrp_caculate_log", "id",
                                    new QFilter[] {new QFilter("mrpid", "=", mrpContextId)});
                            runLog = BusinessDataServiceHelper.loadSingle(runLog.get("id"), "mrp_caculate_log");
                            ctx = MRPIntegrateFactory.initEnv(runLog);
                            ctx.restore(mrpContextId);
                        } else {
                            // 已有ctx时只恢复BOM
                            ctx.restoreBOM();
                        }
                        // The run log number and master flag are put in front of the old name, and
                        // the finally block puts the old name back.
                        Thread.currentThread().setName(
                                String.format("MRPCalcWorker-%s-ismaster-%s", ctx.getRunLogNumber(), onMaster)
                                        + oldName);
                        ctx.setCurrentResolveMaterial(
                                (String)event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
                        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            // Elapsed milliseconds are divided by 1000 in integer arithmetic, so
                            // 2500 ms logs as 2.
                            logger.warn(String.format("ctxid: %s, mrprunner-restore-ctx timecost: %s", event.getMrpContextId(), (System.currentTimeMillis() -  start) /1000));
                        }
                        start = System.currentTimeMillis();
                        // The resolver returned for this event runs against the restored context.
                        MRPCalcEventResolverFactory.initResolver(event).execute(event, ctx);
                        logger.warn(String.format("ctxid: %s, mrprunner-event-resolve(%s), evtid: %s, timecost: %s", event.getMrpContextId(), event.getClass().getName(), event.getEventId(),  (System.currentTimeMillis() -  start) /1000));
                        notifyWorkCompleted(event, true, ctx);
                    } finally {
                        Thread.currentThread().setName(oldName);
                        // Removing the id here, even after a failure, lets the same event be
                        // queued again.
                        eventSet.remove(event.getEventId());
                        ThreadLocals.release();
                    }
                } catch (Throwable ex) {
                    // 工作线程异常时清空待处理事件
                    logger.error("MRPCalcWorker got exception, ctxid:" + (event != null ? event.getMrpContextId() : "null"), ex);
                    // A failure discards every queued event along with its id, so nothing left
                    // behind runs on this worker.
                    eventSet.clear();
                    eventQueue.clear();
                    // 主节点已终止时只记录日志
                    if ((onMaster && ctx.isShutdown()) || stateManager.isMasterTerminated()
                            || stateManager.isMasterLost() || stateManager.isWorkerTerminated()) {
                        logger.error("MRPCalcWorker shutdown because master has terminated before. " +
                                "onMaster:" + onMaster +
                                ", isShutdown:" + (ctx != null && ctx.isShutdown()) +
                                ", isMasterTerminated:" + stateManager.isMasterTerminated() +
                                ", isMasterLost:" + stateManager.isMasterLost() +
                                ", isWorkerTerminated:" + stateManager.isWorkerTerminated(), ex);
                    } else {
                        // Otherwise, the stack trace as JSON and the full trace text are attached
                        // to the event. The calculation is then marked terminated with that text,
                        // and a failure completion is sent.
                        try {
                            String details = ex.getStackTrace() == null ? null : JSON.toJSONString(ex.getStackTrace());
                            String exception = getExceptionString(ex);
                            if (event != null) {
                                if (details != null) {
                                    event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, details);
                                }
                                event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, exception);
                            }
                            logger.error("MRPCalcWorker-Exception:" + exception, ex);
                            stateManager.setTerminated(exception);
                        } catch (Throwable e) {
                            logger.error("MRPCalcWorker-Exception-Exception:", e);
                            stateManager.setTerminated(getExceptionString(ex));
                        }
                        notifyWorkCompleted(event, false, ctx);
                    }
                    // Any failure stops the loop, so this worker takes no further events.
                    isContinue = false;
                    this.terminated = true;
                }
            }
            // A failure ends the loop through isContinue, before its terminated check.
            if (this.terminated) {
                onTerminated();
            }
        } finally {
            // 分布式运行且不在Master节点时释放ctx
            boolean isDistribute = ctx != null && (boolean)ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
            // Only a distributed run off the master tears the context down; on the master it is
            // left in place.
            if (isDistribute && !this.onMaster) {
                ctx.tearDown();
            }
        }

    }

    private String getExceptionString(Throwable ex) {
        // printStackTrace writes the full trace with its causes into the buffer, giving the text
        // stored with the termination.
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void notifyWorkCompleted(MRPEvent event, boolean isServiceOk, IMRPEnvProvider ctx) {
        try {
            // The reply is stamped with this node's id, the success flag as "true" or "false", a
            // timestamp and a random UUID before it is delivered.
            event.setReplyNodeId(MRPRuntimeConsts.NODE_ID);
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, String.valueOf(isServiceOk));
            event.setParam(MultiThreadCacheKey.KEY_REPLY_TS, System.currentTimeMillis());
            event.setParam(MultiThreadCacheKey.KEY_REPLY_RANDOM, UUID.randomUUID().toString());
            boolean isDistribute = (boolean)ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
            if (isDistribute) {
                ctx.getMQManager().publishControlEvent(event);
            } else {
                MRPCalcManager.getEventManager(event.getEventManagerId()).onMessage(event);
                // 正常结束或者抛异常，单机时都会执行该代码块，防止执行完异常的任务后不结束
                synchronized (this) {
                    isContinue = false;
                    notifyAll();
                }
            }
        } catch (Throwable t) {
            // A failed delivery ends the loop and records the calculation as terminated with the
            // failure text.
            isContinue = false;
            String str = getExceptionString(t);
            logger.error("MRPCalcWork:" + str, t);
            stateManager.setTerminated(str);
            terminated = true;
        }
    }
}
