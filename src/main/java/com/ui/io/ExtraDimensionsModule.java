/*
 * Reports the full display size and the status and navigation bar heights to JS as constants, all
 * in dp. getRealMetrics covers the whole panel including bars, while the resource metrics cover
 * only the part the app gets. Comparing the two decides whether a soft navigation bar is counted.
 * Bar heights come from the system's own dimension resources and are divided by the same density.
 */
package com.ui.io;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

/** The screen's real size and the system bars' heights, in dp, as constants. */
public final class ExtraDimensionsModule extends NativeExtraDimensionsSpec {
  public ExtraDimensionsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public Map<String, Object> getTypedExportedConstants() {
    Context context = getReactApplicationContext();
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
    float density = metrics.density;
    DisplayMetrics shown = context.getResources().getDisplayMetrics();
    Map<String, Object> constants = new HashMap<>();
    // Pixels over density give dp: 2400 px at density 3.0 is 800.0.
    constants.put("REAL_WINDOW_HEIGHT", metrics.heightPixels / density);
    constants.put("REAL_WINDOW_WIDTH", metrics.widthPixels / density);
    constants.put("STATUS_BAR_HEIGHT", systemDimension("status_bar_height") / density);
    // The navigation bar takes what the real screen has beyond the app's part of it.
    boolean softMenuBar = metrics.heightPixels > shown.heightPixels || metrics.widthPixels > shown.widthPixels;
    // Without a soft bar the height is reported as 0, even if the system defines
    // navigation_bar_height.
    constants.put("SOFT_MENU_BAR_HEIGHT", softMenuBar ? systemDimension("navigation_bar_height") / density : 0f);
    constants.put("SOFT_MENU_BAR_ENABLED", softMenuBar);
    return constants;
  }

  // A system bar's height in px, or 0 where the system has none.
  private static float systemDimension(String name) {
    Resources system = Resources.getSystem();
    // getIdentifier returns 0 for an unknown name, which is why only a positive id is read.
    int id = system.getIdentifier(name, "dimen", "android");
    return id > 0 ? system.getDimensionPixelSize(id) : 0;
  }
}
