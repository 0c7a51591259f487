/*
 * Callback for a permission request's outcome, matched to its request by requestCode.
 */
package support;

/** Gets the result of a runtime permission request; true when it handled it. */
public interface PermissionResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
