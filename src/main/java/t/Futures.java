/*
 * Bridges a Java CompletableFuture to a Kotlin one-argument callback.
 */
package t;

import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Futures {
  private Futures() {
  }

  /** Hands the future's value to the block once it is there. */
  public static <T> void whenComplete(CompletableFuture<T> future, Function1<T, Unit> block) {
    // Runs only on normal completion, so a failed future never calls the block.
    future.thenAccept(block::invoke);
  }
}
