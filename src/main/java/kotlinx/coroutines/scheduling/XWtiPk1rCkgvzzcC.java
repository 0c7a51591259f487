package kotlinx.coroutines.scheduling;

import t.L5sEpEwcsiAqiW;
import t.OReYQK834bIkbMY;
import t.ZEDMQgios1eg0egYPgL;
import t.pTuKeyn8FNzZIiaFaaMl;

public final class XWtiPk1rCkgvzzcC extends pTuKeyn8FNzZIiaFaaMl {
    /**
     * Single shared instance of this dispatcher.
     */
    public static final XWtiPk1rCkgvzzcC XUOBenzZx5LqwQxm = new XWtiPk1rCkgvzzcC();

    @Override
    public final void KaN4GcKSR8zmKsMexv(OReYQK834bIkbMY context, Runnable runnable) {
        kUxwoBhCGe58Y6UfsJ.FI4NS1pPvORoHYm3c.XUOBenzZx5LqwQxm.gZtVTa97m1pPC(true, runnable);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public final pTuKeyn8FNzZIiaFaaMl FTgsxViG9JWRy(int i) {
        L5sEpEwcsiAqiW.shuxDQER1py6QYEFvxbmN(i);
        // Requests at or above URHNwiEQ9btV9WLVX7Qg5 return this shared instance unchanged; only
        // smaller values go to the superclass.
        return i >= ZEDMQgios1eg0egYPgL.URHNwiEQ9btV9WLVX7Qg5 ? this : super.FTgsxViG9JWRy(i);
    }
}
