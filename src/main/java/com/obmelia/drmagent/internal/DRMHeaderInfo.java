package com.obmelia.drmagent.internal;

/**
 * A DRM header of a content, with the key id it names and the native handle it is bound to while
 * the content's handles are open. Handed to the native layer as is.
 */
public class DRMHeaderInfo {

	/** The header data. */
	public byte[] headerData;

	/** The key id of the header, null until known. */
	public String keyId;

	/** The native handle, 0 while not bound. */
	private long nativeHandlePointer;

	public DRMHeaderInfo(byte[] headerData) {
		this.headerData = headerData;
	}

	public final void bind(long handle) {
		this.nativeHandlePointer = handle;
	}

	public final void unbind() {
		this.nativeHandlePointer = 0;
	}

	public final boolean isBound() {
		return nativeHandlePointer != 0;
	}

	public final long getNativeHandlePointer() {
		return nativeHandlePointer;
	}
}
