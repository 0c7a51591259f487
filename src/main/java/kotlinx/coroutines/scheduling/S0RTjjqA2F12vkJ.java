package kotlinx.coroutines.scheduling;

import common.DispatchContext;
import common.ParallelismChecks;
import common.SchedulerLimits;
import common.TaskDispatcher;

public final class S0RTjjqA2F12vkJ extends TaskDispatcher {
    public static final S0RTjjqA2F12vkJ OCIbCc9dUtFrRBrRU = new S0RTjjqA2F12vkJ();

    @Override
    public void dispatch(DispatchContext context, Runnable block) {
        mBTyIp5Yh9UgMAQizXyZ9.A0u4BByIxaJ0wJhMa.OCIbCc9dUtFrRBrRU.HhK6NJiNTZr5e84tfF(true, block);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public TaskDispatcher limitedParallelism(int parallelism) {
        ParallelismChecks.checkParallelism(parallelism);
        // A limit at or above the pool maximum restricts nothing, so this dispatcher is returned
        // unchanged.
        if (parallelism >= SchedulerLimits.MAX_POOL_SIZE) return this;
        return super.limitedParallelism(parallelism);
    }
}
