/*
 * Declares how a module asks an activity for runtime permissions, handing over the listener for
 * the result.
 */
package support;

/** An activity that asks for runtime permissions on a module's behalf (the React activity is one). */
public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionResultListener listener);
}
