/*
 * A single shared dispatcher that reports itself as Dispatchers.IO. dispatch counts nothing itself
 * and passes every block straight on, with true as the first argument, to the call it makes.
 * limitedParallelism validates the limit and wraps this dispatcher only when the limit is below
 * TasksKt.MAX_POOL_SIZE.
 */
package kotlinx.coroutines.scheduling;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;

public final class UnlimitedIoScheduler extends CoroutineDispatcher {
    public static final UnlimitedIoScheduler INSTANCE = new UnlimitedIoScheduler();

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        mBTyIp5Yh9UgMAQizXyZ9.A0u4BByIxaJ0wJhMa.OCIbCc9dUtFrRBrRU.HhK6NJiNTZr5e84tfF(true, block);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // A limit at or above the pool maximum restricts nothing, so this dispatcher is returned
        // unchanged.
        if (parallelism >= TasksKt.MAX_POOL_SIZE) return this;
        return super.limitedParallelism(parallelism);
    }
}
