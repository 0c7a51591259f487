/*
 * Owns the single thread that serializes lifecycle steps.
 */
package t;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the VPN lifecycle steps (start, reload, stop) one at a time, in the order they came. */
public final class LifecycleRunner {
  public final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
    final Thread thread = new Thread(task, "NetworkRuntime-lifecycle");
    // A daemon thread does not keep the JVM alive once the other threads end.
    thread.setDaemon(true);
    return thread;
  });
}
