/*
 * Loads the clashrs native library on construction, and uses two regexes to tell whether a config
 * text enables its tun section.
 */
package t;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The companion of com.api.log.ClashRsModule. Created before the module's static block, so the native runtime is
 * loaded before the module registers its natives.
 */
public final class ClashRsCompanion {
  /**
   * Group 1 takes the rest of a column-0 "tun:" line plus every following line that is indented or
   * blank; the first unindented line ends the section.
   */
  private static final Pattern TUN_SECTION = Pattern.compile("(?m)^tun:(.*(?:\\r?\\n(?:[ \\t].*|[ \\t]*\\r?))*)");
  private static final Pattern ENABLED = Pattern.compile("(?:^|[\\s{,])enable:\\s*true\\b");

  public ClashRsCompanion() {
    System.loadLibrary("clashrs");
  }

  /** A config whose top-level tun section is enabled: its TUN device is the host's, the VPN service's. */
  public static boolean isTunConfig(String content) {
    final Matcher section = TUN_SECTION.matcher(content);
    // "enable: true" must follow the start, whitespace, "{" or a comma, so a longer key ending in
    // "enable" never matches. Example: "tun: {enable: true}" matches.
    return section.find() && ENABLED.matcher(section.group(1)).find();
  }
}
