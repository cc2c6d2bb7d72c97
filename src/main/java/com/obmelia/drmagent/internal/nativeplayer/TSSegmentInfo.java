package com.obmelia.drmagent.internal.nativeplayer;

/**
 * A media segment that the native layer converts from an MP4 fragment; filled by the native call
 * of MP4NativeBridge.retrieveTSSegment.
 */
public final class TSSegmentInfo {
}
