/* Stand-in for the Youbora library's YouboraUtil: only the members this project calls. */
package com.npaw.youbora.lib6;

import java.util.Locale;

/**
 * Utility methods.
 */
public final class YouboraUtil {

  private YouboraUtil() {
  }

  /**
   * Builds a rendition string from a size, e.g. "640x480". A size with a non-positive side gives
   * null.
   */
  public static String buildRenditionString(int width, int height) {
    return buildRenditionString(width, height, 0);
  }

  /**
   * Builds a rendition string from a size and a bitrate in bits per second, e.g.
   * "640x480@1.5Mbps", "640x480" (no bitrate), "800Kbps" (no size). Gives null when neither is
   * known.
   */
  public static String buildRenditionString(int width, int height, double bitrate) {
    StringBuilder rendition = new StringBuilder();
    if (width > 0 && height > 0) {
      rendition.append(width).append('x').append(height);
    }
    if (bitrate > 0) {
      if (rendition.length() > 0) {
        rendition.append('@');
      }
      if (bitrate >= 1000000) {
        rendition.append(formatNumber(bitrate / 1000000)).append("Mbps");
      } else if (bitrate >= 1000) {
        rendition.append(formatNumber(bitrate / 1000)).append("Kbps");
      } else {
        rendition.append(formatNumber(bitrate)).append("bps");
      }
    }
    return rendition.length() > 0 ? rendition.toString() : null;
  }

  /** Formats with at most two decimals and no trailing zeros: 1.5, 2, 1.25. */
  private static String formatNumber(double value) {
    String text = String.format(Locale.US, "%.2f", value);
    text = text.replaceAll("0+$", "");
    return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
  }

}
