/*
 * Holds the config text and two settings; parse is the checking entry point, while the constructor
 * accepts anything.
 */
package t;

/** What the VPN service runs: the runtime's config and the two settings it is started with. */
public final class VpnConfig {
  public final String content;
  public final String primary;
  public final String tertiary;

  public VpnConfig(String content, String primary, String tertiary) {
    this.content = content;
    this.primary = primary;
    this.tertiary = tertiary;
  }

  public static VpnConfig parse(String content, String primary, String tertiary) {
    // Whitespace-only content is rejected like null, but accepted content is kept untrimmed.
    if (content == null || content.trim().isEmpty()) {
      throw new IllegalArgumentException("config content is empty");
    }
    if (primary == null || primary.trim().isEmpty() || tertiary == null || tertiary.trim().isEmpty()) {
      throw new IllegalArgumentException("primary and tertiary must not be empty");
    }
    // Only primary and tertiary are trimmed, so " a " is stored as "a".
    return new VpnConfig(content, primary.trim(), tertiary.trim());
  }
}
