/*
 * Holds the callbacks and executor that AclCommandTask uses: command runs a request, and forget
 * releases its ID afterwards. prepare and cancel are kept for callers to use. activeRequests holds
 * the IDs in flight; it may be read or changed only while synchronized on the worker.
 */
package t;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Runs ACL updater commands off the caller's thread. The worker itself is the lock over invalidated and
 * activeRequests.
 */
public final class AclWorker {
  public boolean invalidated;
  public final Set<String> activeRequests = new HashSet<>();
  public final Function1<String, Unit> prepare;
  public final Function1<String, Unit> cancel;
  public final Function1<String, Unit> forget;
  /** Runs a command (request ID, command JSON) and answers its result. */
  public final Function2<String, String, String> command;
  /**
   * A cached pool gives each concurrent command its own thread; the threads are daemons, so idle
   * ones do not keep the process alive.
   */
  public final ExecutorService executor = Executors.newCachedThreadPool(task -> {
    final Thread thread = new Thread(task, "NetworkRuntime-acl");
    thread.setDaemon(true);
    return thread;
  });

  public AclWorker(
      Function1<String, Unit> prepare,
      Function1<String, Unit> cancel,
      Function1<String, Unit> forget,
      Function2<String, String, String> command) {
    this.prepare = prepare;
    this.cancel = cancel;
    this.forget = forget;
    this.command = command;
  }
}
