package com.cyvotia;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

import annotations.Keep;

/**
 * The "Apk" module: reads APK files and installed packages, and hands an APK to the system installer
 * through ApkFileProvider.
 */
public final class ApkModule extends NativeApkSpec {
  static final String MIME_APK = "application/vnd.android.package-archive";

  public ApkModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Keep
  @Override
  public void addListener(String eventName) {
  }

  @Keep
  @Override
  public void removeListeners(double count) {
  }

  @Keep
  @Override
  public void canRequestPackageInstalls(Promise promise) {
    promise.resolve(getReactApplicationContext().getPackageManager().canRequestPackageInstalls());
  }

  @Keep
  @Override
  public void getApkArchiveInfo(String filePath, Promise promise) {
    PackageInfo info = getReactApplicationContext().getPackageManager().getPackageArchiveInfo(filePath, 0);
    if (info == null) {
      promise.reject("E_INVALID_APK", "not a readable APK: " + filePath);
      return;
    }
    // The label and icon of an archive are read from its own path.
    if (info.applicationInfo != null) {
      info.applicationInfo.sourceDir = filePath;
      info.applicationInfo.publicSourceDir = filePath;
    }
    promise.resolve(toMap(info));
  }

  @Keep
  @Override
  public void getCurrentApkInfo(Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      WritableMap map = toMap(info);
      map.putString("sourceDir", context.getApplicationInfo().sourceDir);
      promise.resolve(map);
    } catch (PackageManager.NameNotFoundException e) {
      promise.reject("E_APK_INFO", e.getMessage(), e);
    }
  }

  @Keep
  @Override
  public void installApk(String filePath, ReadableMap options, Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    File file = new File(filePath);
    if (!file.isFile() || !file.canRead()) {
      promise.reject("E_FILE_NOT_FOUND", "APK file not found: " + filePath);
      return;
    }
    if (!context.getPackageManager().canRequestPackageInstalls()) {
      promise.reject("E_PERMISSION_DENIED", "installing unknown apps is not allowed for this app");
      return;
    }
    try {
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ApkFileProvider.AUTHORITY_SUFFIX, file);
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, MIME_APK)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      promise.resolve(true);
    } catch (RuntimeException e) {
      promise.reject("E_INSTALL", e.getMessage(), e);
    }
  }

  @Keep
  @Override
  public void isPackageInstalled(String packageName, Promise promise) {
    try {
      getReactApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
      promise.resolve(true);
    } catch (PackageManager.NameNotFoundException e) {
      promise.resolve(false);
    }
  }

  /** options.includeSystemApps adds the system's own packages. */
  @Keep
  @Override
  public void listInstalledApps(ReadableMap options, Promise promise) {
    boolean includeSystem = options != null && options.hasKey("includeSystemApps") && options.getBoolean("includeSystemApps");
    WritableArray apps = Arguments.createArray();
    for (PackageInfo info : getReactApplicationContext().getPackageManager().getInstalledPackages(0)) {
      boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
      if (includeSystem || !system) {
        apps.pushMap(toMap(info));
      }
    }
    promise.resolve(apps);
  }

  @Keep
  @Override
  public void openUnknownSourcesSettings(Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
      promise.resolve(true);
    } catch (RuntimeException e) {
      promise.reject("E_OPEN_SETTINGS", e.getMessage(), e);
    }
  }

  private WritableMap toMap(PackageInfo info) {
    WritableMap map = Arguments.createMap();
    map.putString("packageName", info.packageName);
    map.putString("versionName", info.versionName);
    map.putDouble("versionCode", PackageInfoCompat.getLongVersionCode(info));
    if (info.applicationInfo != null) {
      map.putString("appName", String.valueOf(getReactApplicationContext().getPackageManager().getApplicationLabel(info.applicationInfo)));
    }
    return map;
  }
}
