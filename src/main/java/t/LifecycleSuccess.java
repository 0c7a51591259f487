package t;

public final class LifecycleSuccess extends LifecycleResult {
  public static final LifecycleSuccess INSTANCE = new LifecycleSuccess();

  private LifecycleSuccess() {
  }
}
