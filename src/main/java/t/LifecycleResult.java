package t;

/** The outcome of a VPN lifecycle step. */
public abstract sealed class LifecycleResult permits LifecycleSuccess, LifecycleError {
}
