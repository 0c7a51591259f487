/*
 * Runs one command through the worker's command function and passes its result to resolve, or any
 * exception to fail; if resolve itself throws, fail is called as well. Afterwards, whether the
 * command succeeded or not, a non-empty request ID is removed from activeRequests and handed to
 * forget, both while holding the worker's lock.
 */
package t;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** One ACL updater command: answers its result, then releases its request ID. */
public final class AclCommandTask implements Runnable {
  private final Function1<Object, Unit> resolve;
  private final AclWorker worker;
  private final String commandJson;
  private final String requestId;
  private final Function1<Exception, Unit> fail;

  public AclCommandTask(
      Function1<Object, Unit> resolve,
      AclWorker worker,
      String commandJson,
      String requestId,
      Function1<Exception, Unit> fail) {
    this.resolve = resolve;
    this.worker = worker;
    this.commandJson = commandJson;
    this.requestId = requestId;
    this.fail = fail;
  }

  @Override
  public void run() {
    try {
      resolve.invoke(worker.command.invoke(requestId, commandJson));
    } catch (Exception e) {
      fail.invoke(e);
    } finally {
      // Empty IDs were never prepared or tracked.
      if (!requestId.isEmpty()) {
        // Locks on the worker, the same monitor that guards activeRequests, so this removal cannot
        // interleave with other code reading or changing that set.
        synchronized (worker) {
          worker.activeRequests.remove(requestId);
          worker.forget.invoke(requestId);
        }
      }
    }
  }
}
