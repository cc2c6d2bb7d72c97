/* Stand-in for the ExoPlayer 2 engine's Metadata: only the members this project uses. */
package com.obmelia.android.exoplayer.metadata;

import java.util.List;

/**
 * A collection of metadata entries.
 */
public final class Metadata {

  /** A metadata entry. */
  public interface Entry {
  }

  private final Entry[] entries;

  public Metadata(Entry... entries) {
    this.entries = entries == null ? new Entry[0] : entries;
  }

  public Metadata(List<? extends Entry> entries) {
    this.entries = entries.toArray(new Entry[entries.size()]);
  }

  /** Returns the number of metadata entries. */
  public int length() {
    return entries.length;
  }

  /** Returns the entry at the given index. */
  public Entry get(int index) {
    return entries[index];
  }

}
