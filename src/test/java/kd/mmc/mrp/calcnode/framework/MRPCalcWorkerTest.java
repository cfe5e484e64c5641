/*
 * Checks MRPCalcWorker and MRPCalcNodeConsumer with a Counting resolver, whose runs are counted in
 * a shared static counter and held back by a static latch. Each test resets both before it sends
 * events through the consumer or through resolveAlone. It then polls the run's manager for
 * completed events, failure and the error message.
 */
package kd.mmc.mrp.calcnode.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPCalcWorkerTest {
    /**
     * Static, so that resolver instances built from the class name on worker threads update the
     * count that each test reads.
     */
    static final AtomicInteger RUNS = new AtomicInteger();
    /**
     * Volatile because tests replace the latch on the test thread while worker threads read it; a
     * count of 0 lets resolvers run at once.
     */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    private MRPRun run;

    /** Counts its runs; waits for the gate first; fails when asked to. */
    public static class Counting implements IEventResolver {
        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            try {
                // The wait is capped at 5 seconds and its result is ignored, so a latch that is
                // never released only delays the run.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still goes on to count the run.
                Thread.currentThread().interrupt();
            }
            RUNS.incrementAndGet();
            if (event.getParam("fail") != null) {
                throw new IllegalStateException("resolver failed");
            }
        }
    }

    @AfterEach
    void close() {
        run.close();
    }

    private MRPEvent event(Object... more) throws Exception {
        MRPEvent e = run.event(MRPEvent.class, MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, Counting.class.getName());
        // Arguments come in key and value pairs; an odd count would read past the end of the
        // array.
        for (int i = 0; i < more.length; i += 2) {
            e.setParam((String) more[i], more[i + 1]);
        }
        return e;
    }

    private void await(int completed) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about 5 seconds, and then returns quietly; the
        // assertions after it report the timeout.
        for (int i = 0; i < 100 && run.manager().getCompleted().size() < completed; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void consumerAcksRunsEachQueuedEventOnceAndReportsCompletion() throws Exception {
        run = new MRPRun("{\"USE_DISTRIBUTION_MODE\":true}");
        RUNS.set(0);
        // The closed gate holds the first run, so all three messages are queued before any
        // resolver finishes.
        gate = new CountDownLatch(1);
        List<String> acks = new ArrayList<>();
        MRPCalcNodeConsumer consumer = new MRPCalcNodeConsumer();
        MRPEvent first = event();
        MRPEvent second = event();
        consumer.onMessage(first, "m1", false, acks::add);
        consumer.onMessage(second, "m2", false, acks::add);
        // The same event arrives again as m3 with the third argument true; it is acknowledged but
        // must not run a second time.
        consumer.onMessage(second, "m3", true, acks::add);
        gate.countDown();
        await(2);
        // A short extra wait gives any surplus run time to show up before the counts are checked.
        Thread.sleep(200);
        assertEquals(List.of("m1", "m2", "m3"), acks);
        // Two runs for three messages, so the repeated delivery of second was not executed again.
        assertEquals(2, RUNS.get());
        assertEquals(2, run.manager().getCompleted().size());
        assertEquals("true", run.manager().getCompleted().get(1).getParam(MultiThreadCacheKey.KEY_SERVICE_OK));
        assertFalse(run.manager().isFailed());
    }

    @Test
    void failingResolverTerminatesWorkerAndReportsFailure() throws Exception {
        run = new MRPRun("{\"USE_DISTRIBUTION_MODE\":true}");
        RUNS.set(0);
        gate = new CountDownLatch(0);
        MRPEvent failing = event("fail", "1");
        // Taken before the failure, so that the later call can show a new worker replaced it.
        MRPCalcWorker worker = MRPCalcWorker.getOrCreateWorkder(failing);
        new MRPCalcNodeConsumer().onMessage(failing, "m1", false, id -> { });
        await(1);
        assertTrue(run.manager().isFailed());
        assertTrue(run.manager().getErrMsg().contains("resolver failed"));
        // the failed worker cleans up: the run's context is shut down and the worker leaves the registry
        for (int i = 0; i < 100 && !run.ctx.isShutdown(); i++) {
            Thread.sleep(50);
        }
        assertTrue(run.ctx.isShutdown());
        // A fresh event after the failure gets a different worker from the failed one.
        assertNotSame(worker, MRPCalcWorker.getOrCreateWorkder(event()));
        assertEquals(1, RUNS.get());
    }

    @Test
    void resolveAloneReturnsWhenTheEventIsDone() throws Exception {
        run = new MRPRun(null);
        RUNS.set(0);
        gate = new CountDownLatch(1);
        // Opens the gate after 300 ms on another thread, so resolveAlone is blocked while the
        // resolver waits.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            gate.countDown();
        }).start();
        MRPCalcWorker.resolveAlone(event());
        // The count is already 1 when resolveAlone returns, so the call waits for the resolver to
        // finish.
        assertEquals(1, RUNS.get());
        assertEquals(1, run.manager().getCompleted().size());
    }
}
