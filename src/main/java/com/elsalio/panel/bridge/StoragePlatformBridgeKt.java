/*
 * Builds the meta-data key that StoragePlatformBridge uses to find a configured storage directory
 * name, by hashing the package name and a fixed suffix with SHA-256. It also offers two-digit hex
 * formatting of single bytes.
 */
package com.elsalio.panel.bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import t.ByteJoiner;
import t.CharsetConstants;
import t.FunctionAdapter;
import t.TextUtils;

public final class StoragePlatformBridgeKt {
    private static final String ASYNC_STORAGE_DIR_NAME = "RCTAsyncLocalStorage_V1";
    private static final String DEFAULT_STORAGE_DIR_NAME = "IdentityStorage_V1";
    private static final String MANIFEST_FILE_NAME = "manifest.json";

    private static final CharSequence toHexByte(byte value) {
        // %02x on a Byte prints its unsigned value, so (byte) 10 gives 0a and (byte) -1 gives ff.
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    // The key is "m" plus the first 24 characters of the joined SHA-256 digest.
    public static final String storageDirectoryMetaKey(String packageName) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The UTF-8 bytes of the package name plus the suffix are hashed, so the key differs per
        // package name. An app built under another package name needs its own meta-data entry.
        byte[] bytes = packageName.concat("|identity-meta|storage").getBytes(CharsetConstants.UTF_8);
        byte[] hash = digest.digest(bytes);
        return "m".concat(TextUtils.take(24, ByteJoiner.joinToString(hash, "", new FunctionAdapter(18), 30)));
    }

    public static final CharSequence formatByte(byte value) {
        return toHexByte(value);
    }
}
