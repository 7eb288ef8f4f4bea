/**
 * Runs its task on one worker thread that waits between runs. The first start or startWithPriority
 * creates the thread, which runs doWork immediately. Each later call adds one pending wake-up and
 * notifies, so the thread runs doWork once per call, even when calls pile up while it is busy.
 * stop clears the thread field; isCancelled then reports true for the old thread, which leaves the
 * loop after its current run or wait, and a later start creates a fresh thread. By default doWork
 * runs the task given to setTask, if any.
 */
public class TaskRunner implements Runnable {
    private Runnable task;
    private int pendingWakeups;
    private Thread thread = null;

    public final void run() {
        for (; ; ) {
            doWork();

            if (isCancelled()) break;
            synchronized (this) {
                try {
                    while (this.pendingWakeups == 0 && !isCancelled()) {
                        wait();
                    }
                    if (!isCancelled()) {
                        pendingWakeups--;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isCancelled()) break;
        }
    }

    public final synchronized void startWithPriority(int priority) {
        if (this.thread == null) {
            this.pendingWakeups = 0;
            this.thread = new Thread(this);
            this.thread.setPriority(priority);
            this.thread.start();
        } else {
            this.pendingWakeups += 1;
            notifyAll();
        }
    }

    public final synchronized void start() {
        if (this.thread == null) {
            this.pendingWakeups = 0;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            this.pendingWakeups += 1;
            notifyAll();
        }
    }

    public final synchronized void stop() {
        this.thread = null;
        notifyAll();
    }

    protected final boolean isCancelled() {
        synchronized (this) {
            if (Thread.currentThread() != this.thread) {
                return true;
            }
        }
        return false;
    }

    public final void setTask(Runnable task) {
        this.task = task;
    }

    protected void doWork() {
        if (this.task != null) this.task.run();
    }
}
