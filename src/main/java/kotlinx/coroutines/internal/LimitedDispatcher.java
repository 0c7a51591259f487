/*
 * Caps how many workers run queued blocks on the wrapped dispatcher at once. dispatch always
 * enqueues first, then starts a worker only if runningWorkers is below parallelism. The check is
 * repeated inside workerAllocationLock, so the count never goes over the cap. A started worker is
 * a DispatchTask sent to the wrapped dispatcher. obtainTaskOrDeallocateWorker either hands out the
 * next block or gives a slot back. Releasing and rechecking under the same lock keeps a block from
 * sitting in the queue with no worker left to run it.
 */
package kotlinx.coroutines.internal;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Delay;

import common.DelayDefaults;
import common.DispatchTask;
import common.TaskQueue;

/**
 * Runs queued blocks on the wrapped dispatcher with at most parallelism workers at once, counted
 * in runningWorkers.
 */
public final class LimitedDispatcher extends CoroutineDispatcher implements Delay {
    /**
     * Blocks waiting for a worker; dispatch adds to it and obtainTaskOrDeallocateWorker polls it.
     */
    public final TaskQueue queue;


    /**
     * The number of claimed worker slots, changed only through runningWorkersUpdater so every
     * update is atomic.
     */
    private volatile int runningWorkers$volatile;
    public final CoroutineDispatcher dispatcher;
    public final int parallelism;
    /**
     * Makes the claim of a slot in dispatch and the release-and-recheck in
     * obtainTaskOrDeallocateWorker exclude each other.
     */
    public final Object workerAllocationLock;
    public static final AtomicIntegerFieldUpdater runningWorkersUpdater = AtomicIntegerFieldUpdater.newUpdater(LimitedDispatcher.class, "runningWorkers$volatile");

    public LimitedDispatcher(CoroutineDispatcher dispatcher, int parallelism) {
        // Falls back to the default delay when the dispatcher provides none
        Delay delay;
        if (dispatcher instanceof Delay) {
            delay = (Delay) dispatcher;
        }
        else {
            delay = null;
        }
        if (delay == null) {
            int status;
            status = DelayDefaults.FALLBACK;
        }
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        this.queue = new TaskQueue();
        this.workerAllocationLock = new Object();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // Enqueuing first means a worker releasing its slot sees this block when it rechecks the
        // queue size.
        this.queue.add(block);
        // Enough workers are already running, so one of them will take the queued block.
        if(runningWorkersUpdater.get(this)>= this.parallelism) {
            return;
        }
        // Recheck under the lock so two concurrent dispatches cannot both claim the last free
        // slot.
        synchronized (this.workerAllocationLock) {
            if(runningWorkersUpdater.get(this)>= this.parallelism) {
                return;
            }
            // Claimed inside the lock. With parallelism 2 and one worker running, two racing
            // dispatches both read 1, but only the first to enter raises it to 2 and the second
            // returns.
            runningWorkersUpdater.incrementAndGet(this);
        }
        // The new worker takes whatever is at the head, not necessarily block; null means another
        // worker already drained the queue and the slot was released.
        Runnable pollResult = obtainTaskOrDeallocateWorker();
        if(pollResult == null) {
            return;
        }
        try {
            DispatchTask command = new DispatchTask(this, pollResult, 13, false);
            // The worker goes to the wrapped dispatcher, which picks the thread it runs on.
            DispatchedContinuationKt.safeDispatch(this.dispatcher, this, command);
        } catch (Throwable e) {
            // Give the slot back if handing the worker to the wrapped dispatcher throws.
            runningWorkersUpdater.decrementAndGet(this);
            throw e;
        }
    }

    public Runnable obtainTaskOrDeallocateWorker() {
        // Each turn either returns a block, returns null after releasing the slot, or takes the
        // slot back and polls again.
        while (true) {
            Object task = this.queue.poll();
            if (task != null) {
                return (Runnable)task;
            } else {
                // Release and recheck under the lock dispatch uses, so a block added meanwhile is
                // either seen here or its dispatch finds a free slot.
                synchronized (workerAllocationLock) {
                    runningWorkersUpdater.decrementAndGet(this);
                    if(this.queue.size() == 0) {
                        // A null return leaves the caller with no slot, and dispatch then sends no
                        // task.
                        return null;
                    } else {
                        // Work arrived after the poll, so take the slot back and retry.
                        runningWorkersUpdater.incrementAndGet(this);
                    }
                }

            }
        }
    }

    @Override
    public String toString() {
        // The text reads like the call that made it, for example
        // Dispatchers.IO.limitedParallelism(4).
        return this.dispatcher + ".limitedParallelism(" + this.parallelism + ')';
    }
}
