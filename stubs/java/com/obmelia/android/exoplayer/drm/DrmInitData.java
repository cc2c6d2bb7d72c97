/* Stand-in for the ExoPlayer 2 engine's DrmInitData: only the members this project uses. */
package com.obmelia.android.exoplayer.drm;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Initialization data for one or more DRM schemes.
 */
public final class DrmInitData {

  private final SchemeData[] schemeDatas;

  public DrmInitData(List<SchemeData> schemeDatas) {
    this(schemeDatas.toArray(new SchemeData[schemeDatas.size()]));
  }

  public DrmInitData(SchemeData... schemeDatas) {
    this.schemeDatas = schemeDatas.clone();
  }

  /**
   * Retrieves data for a given DRM scheme, specified by its UUID.
   *
   * @param uuid The DRM scheme's UUID.
   * @return The initialization data for the scheme, or null if the scheme is not supported.
   */
  public SchemeData get(UUID uuid) {
    for (SchemeData schemeData : schemeDatas) {
      if (schemeData.uuid.equals(uuid)) {
        return schemeData;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return Arrays.toString(schemeDatas);
  }

  /**
   * Scheme initialization data.
   */
  public static final class SchemeData {

    /** The UUID of the DRM scheme. */
    public final UUID uuid;
    /** The protection scheme type (e.g. "cenc", "cbcs"), or null if unknown. */
    public final String type;
    /** The MIME type of {@link #data}. */
    public final String mimeType;
    /** The initialization data. */
    public final byte[] data;

    public SchemeData(UUID uuid, String type, String mimeType, byte[] data) {
      this.uuid = uuid;
      this.type = type;
      this.mimeType = mimeType;
      this.data = data;
    }

    @Override
    public String toString() {
      return "SchemeData(" + uuid + ", " + type + ", " + mimeType + ")";
    }

  }

}
