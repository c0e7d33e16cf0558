/*
 * Covers the task runtime. It checks a task's life from start through done, error, retry and
 * cancel, and a TaskQueue running children side by side or one after another and passing on their
 * errors. It also checks Signal listeners that are added once or removed during a dispatch, and
 * the thread controllers that tasks bind to. FlakyTask fails on its first start and succeeds on a
 * retry, so one class shows both the failing path and the retried path. Everything runs on the
 * test thread, and the main looper is idled by hand wherever a post must run.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import rs.lib.mp.RsError;
import rs.lib.mp.Threads;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    /** A task that counts its retries and finishes on the second try. */
    static class FlakyTask extends Task2 {
        /**
         * Counts doStart and doRetry calls together, so 2 means one failed start and one retry.
         */
        int tries;

        @Override
        protected void doStart() {
            tries++;
            // Fails at once inside start, so the task is already in error when start returns.
            errorFinish(new RsError("noConnection", "No connection"));
        }

        @Override
        protected void doRetry(boolean manual) {
            tries++;
            // A retry never fails again, so it always finishes the task.
            done();
        }
    }

    @Test
    public void taskFinishErrorAndCancel() {
        List<String> seen = new ArrayList<>();
        ManualTask ok = new ManualTask();
        ok.onFinishSignal.add(e -> seen.add("finish"));
        ok.start();
        assertTrue(ok.isRunning());
        ok.done();
        // A second done is ignored: the finish listener runs once and the task stays successful.
        ok.done();
        assertTrue(ok.isSuccess());
        assertEquals(List.of("finish"), seen);
        // A finished task cannot be started again.
        assertThrows(IllegalStateException.class, ok::start);

        FlakyTask failing = new FlakyTask();
        failing.start();
        // When retry is not allowed, the error finishes the task at once.
        assertTrue(failing.isFinished());
        assertEquals("noConnection", failing.getError().getId());
        assertFalse(failing.isSuccess());

        FlakyTask retried = new FlakyTask();
        retried.setUserCanRetryAfterError(true);
        List<String> errors = new ArrayList<>();
        retried.onErrorSignal.add(e -> errors.add(((TaskEvent) e).getTask().getError().getId()));
        // When retry is allowed, the error fires onErrorSignal, but the task waits unfinished for
        // a retry.
        retried.start();
        assertFalse(retried.isFinished());
        assertEquals(List.of("noConnection"), errors);
        // The retry clears the error and succeeds, for a total of two tries.
        retried.retry(true);
        assertTrue(retried.isSuccess());
        assertNull(retried.getError());
        assertEquals(2, retried.tries);

        ManualTask cancelled = new ManualTask();
        cancelled.start();
        // Cancelling a running task also finishes it, without success.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertTrue(cancelled.isFinished());
        assertFalse(cancelled.isSuccess());
    }

    @Test
    public void queueOrderAndErrors() {
        List<String> order = new ArrayList<>();
        TaskQueue queue = new TaskQueue();
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        ManualTask c = new ManualTask();
        a.onStartSignal.add(e -> order.add("a"));
        b.onStartSignal.add(e -> order.add("b"));
        c.onStartSignal.add(e -> order.add("c"));
        queue.add(a);
        queue.add(b);
        // Tasks added plainly start together when the queue starts. c is added as successive, so
        // it waits until every earlier task is done.
        queue.add(c, false, "successive");
        queue.start();
        assertEquals(List.of("a", "b"), order);
        a.done();
        // a being done is not enough for c to start, because b is still running.
        assertFalse(c.isStarted());
        b.done();
        assertEquals(List.of("a", "b", "c"), order);
        assertFalse(queue.isFinished());
        c.done();
        // The queue succeeds only after its last child does.
        assertTrue(queue.isSuccess());

        TaskQueue tolerant = new TaskQueue();
        FlakyTask mayFail = new FlakyTask();
        // The child is added with true, so its failure does not fail the queue.
        tolerant.add(mayFail, true);
        tolerant.start();
        assertTrue(tolerant.isSuccess());

        TaskQueue strict = new TaskQueue();
        ManualTask pending = new ManualTask();
        strict.add(pending);
        strict.add(new FlakyTask(), false, "successive");
        strict.start();
        // Finishing pending lets the successive FlakyTask start, and its failure becomes the
        // queue's error.
        pending.done();
        assertEquals("noConnection", strict.getError().getId());

        // A child that failed before the queue started fails the queue.
        TaskQueue early = new TaskQueue();
        FlakyTask failed = new FlakyTask();
        early.add(failed);
        failed.start();
        early.start();
        assertEquals("noConnection", early.getError().getId());

        TaskQueue cancelled = new TaskQueue();
        ManualTask child = new ManualTask();
        cancelled.add(child);
        cancelled.start();
        // Cancelling the queue also cancels its running child.
        cancelled.cancel();
        assertTrue(child.isCancelled());
    }

    @Test
    public void signalAddOnceAndRemoveDuringDispatch() {
        Signal<String> signal = new Signal<>();
        List<String> calls = new ArrayList<>();
        EventListener<String> second = v -> calls.add("second " + v);
        // The once listener runs for the first dispatch only.
        signal.addOnce(v -> calls.add("once " + v));
        signal.add(v -> {
            calls.add("first " + v);
            // Removing second inside this listener takes effect within the same dispatch, so
            // second never runs, not even for 1.
            signal.remove(second);
        });
        signal.add(second);
        signal.dispatch("1");
        signal.dispatch("2");
        assertEquals(List.of("once 1", "first 1", "first 2"), calls);
    }

    @Test
    public void threadChecks() throws Exception {
        // On the test thread the check passes, while on the new thread below it throws
        // IllegalStateException.
        Threads.getMpThreadController().checkThread();
        AtomicReference<Throwable> onWorker = new AtomicReference<>();
        AtomicReference<Task> made = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                Threads.getMpThreadController().checkThread();
            } catch (Throwable e) {
                onWorker.set(e);
            }
        });
        t.start();
        t.join();
        assertTrue(onWorker.get() instanceof IllegalStateException);

        // A task made inside a post to the worker controller binds to that controller. The loop
        // waits up to 200 × 10 ms = 2 s for the task to appear.
        Threads.getWorkerThreadController().post(() -> made.set(new ManualTask()));
        for (int i = 0; i < 200 && made.get() == null; i++) Thread.sleep(10);
        assertSame(Threads.getWorkerThreadController(), made.get().getThreadController());

        List<String> ran = new ArrayList<>();
        Threads.getMpThreadController().post(() -> ran.add("posted"));
        // A post to the mp controller does not run at once. It runs when the main looper is idled,
        // which ties that controller to the main looper here.
        assertTrue(ran.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("posted"), ran);
    }
}
