package kotlinx.coroutines.internal;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import common.ArrayUtil;
import common.DelayDefaults;
import common.DelayProvider;
import common.DispatchContext;
import common.DispatchTask;
import common.TaskDispatcher;
import common.TaskQueue;

/**
 * Runs queued blocks on the wrapped dispatcher with at most parallelism workers at once, counted
 * in runningWorkers.
 */
public final class P0rov1qBOjMRv9qdSKq11 extends TaskDispatcher implements DelayProvider {
    public final TaskQueue yIUSucvCF6Me33Y4m;


    private volatile int runningWorkers$volatile;
    public final TaskDispatcher OCIbCc9dUtFrRBrRU;
    public final int A0u4BByIxaJ0wJhMa;
    public final Object HiqalsFIQm5xBcejf;
    public static final AtomicIntegerFieldUpdater BYwmYWpx8ugg4H = AtomicIntegerFieldUpdater.newUpdater(P0rov1qBOjMRv9qdSKq11.class, "runningWorkers$volatile");

    public P0rov1qBOjMRv9qdSKq11(TaskDispatcher dispatcher, int parallelism) {
        // Falls back to the default delay when the dispatcher provides none
        DelayProvider delay;
        if (dispatcher instanceof DelayProvider) {
            delay = (DelayProvider) dispatcher;
        }
        else {
            delay = null;
        }
        if (delay == null) {
            int status;
            status = DelayDefaults.FALLBACK;
        }
        this.OCIbCc9dUtFrRBrRU = dispatcher;
        this.A0u4BByIxaJ0wJhMa = parallelism;
        this.yIUSucvCF6Me33Y4m = new TaskQueue();
        this.HiqalsFIQm5xBcejf = new Object();
    }

    @Override
    public void dispatch(DispatchContext context, Runnable block) {
        this.yIUSucvCF6Me33Y4m.add(block);
        // Enough workers are already running, so one of them will take the queued block.
        if(BYwmYWpx8ugg4H.get(this)>= this.A0u4BByIxaJ0wJhMa) {
            return;
        }
        // Recheck under the lock so two concurrent dispatches cannot both claim the last free
        // slot.
        synchronized (this.HiqalsFIQm5xBcejf) {
            if(BYwmYWpx8ugg4H.get(this)>= this.A0u4BByIxaJ0wJhMa) {
                return;
            }
            BYwmYWpx8ugg4H.incrementAndGet(this);
        }
        // The new worker takes whatever is at the head, not necessarily block; null means another
        // worker already drained the queue and the slot was released.
        Runnable pollResult = QY1E3tfXPnZrrw1SLg2U();
        if(pollResult == null) {
            return;
        }
        try {
            DispatchTask command = new DispatchTask(this, pollResult, 13, false);
            ArrayUtil.dispatchTo(this.OCIbCc9dUtFrRBrRU, this, command);
        } catch (Throwable e) {
            // Give the slot back if handing the worker to the wrapped dispatcher throws.
            BYwmYWpx8ugg4H.decrementAndGet(this);
            throw e;
        }
    }

    public Runnable QY1E3tfXPnZrrw1SLg2U() {
        while (true) {
            Object task = this.yIUSucvCF6Me33Y4m.poll();
            if (task != null) {
                return (Runnable)task;
            } else {
                // Release and recheck under the lock dispatch uses, so a block added meanwhile is
                // either seen here or its dispatch finds a free slot.
                synchronized (HiqalsFIQm5xBcejf) {
                    BYwmYWpx8ugg4H.decrementAndGet(this);
                    if(this.yIUSucvCF6Me33Y4m.size() == 0) {
                        return null;
                    } else {
                        // Work arrived after the poll, so take the slot back and retry.
                        BYwmYWpx8ugg4H.incrementAndGet(this);
                    }
                }

            }
        }
    }

    @Override
    public String toString() {
        return this.OCIbCc9dUtFrRBrRU + ".limitedParallelism(" + this.A0u4BByIxaJ0wJhMa + ')';
    }
}
