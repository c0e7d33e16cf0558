package rs.lib.mp.task;

import app.core.AppLog;
import rs.lib.mp.RsError;
import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A unit of work with a start and one finish: done, an error or a cancel. Signals fire on the
 * thread that created the task. A task whose user can retry after an error does not finish on the
 * error: it reports it on onErrorSignal and waits for retry() or cancel().
 */
public class Task {
    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onProgressSignal = new Signal<>();
    public final Signal<Event> onErrorSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    /** Called once when the task finishes, before onFinishSignal. */
    public Callback onFinishCallback;

    public interface Callback {
        void onFinish(TaskEvent e);
    }

    public interface OnFinishCallback extends Callback {
    }

    private ThreadController threadController;
    private static int nextUin = 1;
    /** The task's unique number, for logs. */
    private final int uin = nextUin++;
    private final Exception constructionStack = new Exception("task constructed here");
    private String name;
    private String label;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean userCanRetryAfterError;
    private RsError error;
    private TaskEvent errorEvent;
    private int units;
    private int totalUnits;

    public Task() {
        threadController = Threads.getThreadController();
    }

    public final void start() {
        if (started) throw new IllegalStateException("task already started, " + this);
        started = true;
        running = true;
        doInit();
        onStartSignal.dispatch(new TaskEvent("onStart", this));
        if (!doNeed()) {
            done();
            return;
        }
        doStart();
    }

    /** Finishes the task with success. */
    public final void done() {
        finish();
    }

    /** Finishes with the error, or reports it and waits for a retry if the user can retry. */
    public final void errorFinish(RsError e) {
        if (finished) return;
        error = e;
        errorEvent = new TaskEvent("onError", this);
        onErrorSignal.dispatch(errorEvent);
        if (!userCanRetryAfterError) finish();
    }

    /** Takes the error of another task (the one that fired the event) as this task's error. */
    protected void retranslateOnError(TaskEvent e) {
        errorFinish(e.getTask().getError());
    }

    public final void cancel() {
        if (finished || cancelled) return;
        cancelled = true;
        if (started) doCancel();
        finish();
    }

    public final void retry(boolean manual) {
        if (finished) throw new IllegalStateException("task finished, " + this);
        error = null;
        errorEvent = null;
        doRetry(manual);
    }

    /** Finishes the task with success. */
    public final void finish() {
        if (finished) return;
        finished = true;
        running = false;
        TaskEvent e = new TaskEvent("onFinish", this);
        doFinish(e);
        Callback callback = onFinishCallback;
        if (callback != null) callback.onFinish(e);
        onFinishSignal.dispatch(e);
    }

    protected void progress(int units, int totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        onProgressSignal.dispatch(new TaskEvent("onProgress", this));
    }

    /** Prepares the task when it starts, before doStart (a queue adds its children here). */
    protected void doInit() {
    }

    /** False when the work is already done, so the task finishes at once. */
    protected boolean doNeed() {
        return true;
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean manual) {
        throw new IllegalStateException("retry is not supported, " + this);
    }

    protected void log(String format, Object... args) {
        AppLog.log(args.length == 0 ? format : String.format(format, args));
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    public TaskEvent getErrorEvent() {
        return errorEvent;
    }

    public int getUnits() {
        return units;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public int getUin() {
        return uin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The text shown to the user while the task runs. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setThreadController(ThreadController value) {
        threadController = value;
    }

    public boolean getUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    public Exception getConstructionStack() {
        return constructionStack;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    @Override
    public String toString() {
        String s = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        return name == null ? s : s + " " + name;
    }

    /** retry(manual); the second flag (forced) changes nothing more. */
    public final void retry(boolean manual, boolean forced) {
        retry(manual);
    }
}
