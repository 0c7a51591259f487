package t;

import com.facebook.react.ReactPackage;

/** A package whose module lookup by name defaults to none. */
public interface BridgePackage extends ReactPackage {
}
