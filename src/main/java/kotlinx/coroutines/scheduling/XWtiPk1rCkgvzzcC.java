/*
 * A coroutine dispatcher singleton that hands each dispatched runnable to gZtVTa97m1pPC with a
 * true flag, reports itself as Dispatchers.IO, and returns either itself or a parallelism-limited
 * view.
 */
package kotlinx.coroutines.scheduling;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;

public final class XWtiPk1rCkgvzzcC extends CoroutineDispatcher {
    public static final XWtiPk1rCkgvzzcC INSTANCE = new XWtiPk1rCkgvzzcC();

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        // The context plays no part here; every task takes this same path with the flag set to
        // true.
        kUxwoBhCGe58Y6UfsJ.FI4NS1pPvORoHYm3c.XUOBenzZx5LqwQxm.gZtVTa97m1pPC(true, runnable);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism) {
        // Validation runs first, so a count below one is rejected before the comparison could
        // return this instance.
        LimitedDispatcherKt.checkParallelism(parallelism);
        // Requests at or above MAX_POOL_SIZE return this shared instance unchanged; only
        // smaller values go to the superclass.
        return parallelism >= TasksKt.MAX_POOL_SIZE ? this : super.limitedParallelism(parallelism);
    }
}
