package com.obmelia.drmagent.internal.nativeplayer.smoothstreaming;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Chunk selection and chunk URLs of Smooth Streaming streams.
 */
public final class SmoothStreamingUtils {

	private SmoothStreamingUtils() {
	}

	/**
	 * Takes from the iterator the chunks that start before the end of the given span, leaving it at
	 * the first chunk that starts at or after the end.
	 *
	 * @param chunks    The stream's chunks, positioned at the first chunk not yet taken
	 * @param startTime Start of the span, in time scale units
	 * @param duration  Length of the span, in time scale units
	 */
	public static List<SmoothStreamingManifest.Chunk> collectChunks(ListIterator<SmoothStreamingManifest.Chunk> chunks,
			long startTime, long duration) {
		final long end = startTime + duration;
		List<SmoothStreamingManifest.Chunk> collected = new ArrayList<SmoothStreamingManifest.Chunk>();
		while (chunks.hasNext()) {
			SmoothStreamingManifest.Chunk chunk = chunks.next();
			if (chunk.getStartTime().longValue() >= end) {
				chunks.previous();
				break;
			}
			collected.add(chunk);
		}
		return collected;
	}

	/**
	 * Fills the stream's URL template ({bitrate} and {start time}, in either case and with a space
	 * or an underscore) and resolves it against the manifest URL.
	 *
	 * @param baseUrl      The manifest URL
	 * @param urlTemplate  The StreamIndex Url attribute
	 * @param qualityLevel The quality level whose bit rate goes into the URL
	 * @param startTime    The chunk's start time
	 * @param sequence     The chunk's number; the template has no place for it, so it is not used
	 */
	public static URI buildChunkUrl(String baseUrl, String urlTemplate, SmoothStreamingManifest.QualityLevel qualityLevel,
			long startTime, int sequence) {
		String path = urlTemplate
				.replaceAll("(?i)\\{bitrate\\}", String.valueOf(qualityLevel.getBitrate()))
				.replaceAll("(?i)\\{start[ _]time\\}", String.valueOf(startTime));
		return URI.create(baseUrl).resolve(path);
	}
}
