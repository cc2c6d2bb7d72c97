/* Stand-in for the ExoPlayer 2 engine's ExtractorsFactory: the stand-in sources parse no containers, so it has no members. */
package com.obmelia.android.exoplayer.extractor;

/**
 * Provides the extractors that parse media containers.
 */
public interface ExtractorsFactory {
}
