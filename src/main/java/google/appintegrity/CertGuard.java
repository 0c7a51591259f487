package google.appintegrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import textutil.StringUtils;

import arrayutil.ArrayUtils;

/**
 * APK signature pinning for the release build.
 *
 * The running APK's signing certificate SHA-256 fingerprint is compared
 * against an expected fingerprint. If they do not match the process terminates.
 *
 * Debug builds are excluded from the check.
 */
public final class CertGuard {

    private static final String TAG = "CertGuard";
    public static final CertGuard INSTANCE = new CertGuard();

    private CertGuard() {}

    /**
     * Returns the APK signing certificate SHA-256 of the running package,
     * or null if no signing certificate is available.
     */
    public final String getSigningCertSha256(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Signature signature = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.content.pm.SigningInfo signingInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo;
            if (signingInfo != null) {
                Signature[] sigs = signingInfo.getApkContentsSigners();
                if (sigs != null)
                    signature = ArrayUtils.first(sigs);
            }
        } else {
            //noinspection deprecation
            Signature[] sigs = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            android.content.pm.PackageManager.GET_SIGNATURES)
                    .signatures;
            if (sigs != null)
                signature = ArrayUtils.first(sigs);
        }

        if (signature == null)
            return null;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(signature.toByteArray());
        return ArrayUtils.joinToString(digest, "", null, null, 0, null, value -> String.format("", value), 30,
                null);
    }

    /** Returns true if this is a debuggable build. */
    public final boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & 2) != 0;
    }

    /**
     * Verifies the APK signature against the expected fingerprint.
     * Terminates the process on mismatch or any error.
     */
    public final void verifyOrExit(Context context) {
        if (isDebugBuild(context))
            return;

        try {
            String actual = getSigningCertSha256(context);
            // The expected fingerprint is kept XOR-masked as hex.
            String expected = xorDecode$telescope_app_integrity_release("",
                    "");
            if (actual == null || !StringUtils.equals(actual, expected, true)) {
                Log.e(TAG, "TAMPERPROOF - APK signature mismatch");
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "TAMPERPROOF - signature verification error", t);
            System.exit(0);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }

    public final String xorDecode$telescope_app_integrity_release(String masked, String key) {
        if (masked.length() != key.length())
            throw new IllegalArgumentException("masked and key must have equal length");
        StringBuilder sb = new StringBuilder(masked.length());
        for (int i = 0; i < masked.length(); i++) {
            int mb = Character.digit(masked.charAt(i), 16);
            int kb = Character.digit(key.charAt(i), 16);
            if (mb < 0 || kb < 0)
                throw new IllegalArgumentException("invalid hex char at index " + i);
            sb.append(Integer.toHexString(mb ^ kb).toUpperCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
