/* Stand-in for the ExoPlayer 2 engine's DefaultAllocator: only the members this project calls. */
package com.obmelia.android.exoplayer.upstream;

/**
 * Allocates memory in fixed-size segments. The stand-in player loads no media, so it hands out
 * nothing; it keeps its configuration.
 */
public final class DefaultAllocator {

  private final boolean trimOnReset;
  private final int individualAllocationSize;

  /**
   * @param trimOnReset Whether memory is freed when the allocator is reset.
   * @param individualAllocationSize The length of each individual allocation, in bytes.
   */
  public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    if (individualAllocationSize <= 0) {
      throw new IllegalArgumentException("individualAllocationSize " + individualAllocationSize);
    }
    this.trimOnReset = trimOnReset;
    this.individualAllocationSize = individualAllocationSize;
  }

}
