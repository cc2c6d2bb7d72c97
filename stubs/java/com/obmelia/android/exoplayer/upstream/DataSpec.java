/* Stand-in for the ExoPlayer 2 engine's DataSpec: only the members this project uses. */
package com.obmelia.android.exoplayer.upstream;

import android.net.Uri;

import com.obmelia.android.exoplayer.C;

/**
 * Defines a region of data.
 */
public final class DataSpec {

  /** Permits an underlying network stack to request that the server use gzip compression. */
  public static final int FLAG_ALLOW_GZIP = 1;

  /** The URI of the data. */
  public final Uri uri;
  /** Body for a POST request, null otherwise. */
  public final byte[] postBody;
  /** The absolute position of the data in the full stream. */
  public final long absoluteStreamPosition;
  /** The position of the data when read from {@link #uri}. */
  public final long position;
  /** The length of the data, or {@link C#LENGTH_UNSET}. */
  public final long length;
  /** A key that uniquely identifies the original stream, or null. */
  public final String key;
  /** Request flags. */
  public final int flags;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET, null);
  }

  public DataSpec(Uri uri, int flags) {
    this(uri, 0, 0, C.LENGTH_UNSET, null, flags);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
    this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length, String key,
      int flags) {
    this(uri, null, absoluteStreamPosition, position, length, key, flags);
  }

  public DataSpec(Uri uri, byte[] postBody, long absoluteStreamPosition, long position,
      long length, String key, int flags) {
    if (absoluteStreamPosition < 0 || position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) {
      throw new IllegalArgumentException("Invalid region: " + absoluteStreamPosition + ", "
          + position + ", " + length);
    }
    this.uri = uri;
    this.postBody = postBody;
    this.absoluteStreamPosition = absoluteStreamPosition;
    this.position = position;
    this.length = length;
    this.key = key;
    this.flags = flags;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + absoluteStreamPosition + ", " + position + ", " + length
        + ", " + key + ", " + flags + "]";
  }

}
