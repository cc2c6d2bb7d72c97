/* Stand-in for the ExoPlayer 2 engine's DefaultExtractorsFactory: only the constructor this project calls. */
package com.obmelia.android.exoplayer.extractor;

/**
 * The default {@link ExtractorsFactory}.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
