/*
 * Stand-in for the absent native core of the DRM agent: the MP4 natives of
 * com.obmelia.drmagent.internal.nativeplayer.mp4.MP4NativeBridge that a run or a test reaches. It
 * reads an MP4 (PIFF) file (over the agent's HTTP callback, or from its file), walks its boxes (one
 * stream per trak by its handler type, the mdhd timescale, duration and language, the PlayReady
 * header of the PIFF protection uuid box or of a pssh box) and writes the Smooth Streaming client
 * manifest of it. It decrypts and converts no media.
 */
package nativecore;

import com.obmelia.drmagent.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(MP4NativeBridge.class)
public class ShadowMP4NativeBridge {

	private static final UUID PIFF_PROTECTION_HEADER = UUID.fromString("d08a4f18-10f3-4a82-b6c8-32d8aba183d3");
	private static final UUID PLAYREADY_SYSTEM_ID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
	private static final long TIME_SCALE = 10000000L;

	/** The client manifest of each open context. */
	private static final Map<Long, byte[]> contexts = new HashMap<Long, byte[]>();
	private static long nextContext = 1;

	@Implementation
	protected static void nativeCreateMP4Context(String url, boolean isPIFF, int options, MP4Manifest manifest) {
		byte[] clientManifest;
		try {
			clientManifest = clientManifest(ByteBuffer.wrap(read(url)));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Can not read the MP4 file " + url + ": " + e.getMessage(), e);
		}
		synchronized (contexts) {
			long context = nextContext++;
			contexts.put(context, clientManifest);
			manifest.setMP4SplitContextPtr(context);
		}
	}

	@Implementation
	protected static byte[] nativeRetrieveClientManifest(long contextPtr) {
		synchronized (contexts) {
			return contexts.get(contextPtr);
		}
	}

	@Implementation
	protected static int nativeCleanup(long contextPtr) {
		synchronized (contexts) {
			return contexts.remove(contextPtr) != null ? 0 : -1;
		}
	}

	/** Reads the file as the native side does: an HTTP URL through the agent's request callback. */
	private static byte[] read(String url) throws IOException {
		if (url.startsWith("http")) {
			DRMAgentNativeBridge.HttpRequestCallbackResponse response = (DRMAgentNativeBridge.HttpRequestCallbackResponse)
					DRMAgentNativeBridge.nativeMakeHttpRequestCallback(url, "GET", "", 0, null);
			if (response.mResponseCode != 200) {
				throw new IOException("HTTP " + response.mResponseCode);
			}
			byte[] data = new byte[response.mResponseBodyLength];
			response.mResponseBodyByteBuffer.duplicate().get(data);
			return data;
		}
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] clientManifest(ByteBuffer file) {
		StringBuilder streams = new StringBuilder();
		String protection = "";
		long duration = 0;
		ByteBuffer moov = child(file, "moov");
		if (moov == null) {
			throw new IllegalArgumentException("no moov box");
		}
		ByteBuffer boxes = children(moov);
		for (ByteBuffer box = next(boxes); box != null; box = next(boxes)) {
			String type = type(box);
			if (type.equals("trak")) {
				ByteBuffer mdia = child(children(box), "mdia");
				ByteBuffer mdhd = child(children(mdia), "mdhd");
				ByteBuffer hdlr = child(children(mdia), "hdlr");
				int version = mdhd.get(8);
				mdhd.position(version == 1 ? 28 : 20);
				long timeScale = mdhd.getInt() & 0xFFFFFFFFL;
				long trackDuration = version == 1 ? mdhd.getLong() : mdhd.getInt() & 0xFFFFFFFFL;
				int lang = mdhd.getShort();
				String language = new String(new char[] { (char) (0x60 + (lang >> 10 & 0x1F)),
						(char) (0x60 + (lang >> 5 & 0x1F)), (char) (0x60 + (lang & 0x1F)) });
				String handler = new String(bytes(hdlr, 16, 4), StandardCharsets.US_ASCII);
				String name = new String(bytes(hdlr, 32, hdlr.limit() - 32), StandardCharsets.UTF_8).replace("\0", "");
				String streamType = handler.equals("vide") ? "video" : handler.equals("soun") ? "audio" : "text";
				long d = trackDuration * TIME_SCALE / timeScale;
				duration = Math.max(duration, d);
				streams.append("<StreamIndex Type=\"").append(streamType).append("\" Name=\"").append(name)
						.append("\" Language=\"").append(language).append("\" Url=\"").append(name)
						.append("\"><QualityLevel Index=\"0\" Bitrate=\"0\"/><c t=\"0\" d=\"").append(d).append("\"/></StreamIndex>");
			} else if ((type.equals("uuid") && uuid(box, 8).equals(PIFF_PROTECTION_HEADER) && uuid(box, 28).equals(PLAYREADY_SYSTEM_ID))
					|| (type.equals("pssh") && uuid(box, 12).equals(PLAYREADY_SYSTEM_ID))) {
				int offset = type.equals("uuid") ? 44 : box.get(8) > 0 ? 32 + 16 * box.getInt(28) : 28;
				protection = "<Protection><ProtectionHeader SystemID=\"" + PLAYREADY_SYSTEM_ID + "\">"
						+ Base64.getEncoder().encodeToString(bytes(box, offset + 4, box.getInt(offset)))
						+ "</ProtectionHeader></Protection>";
			}
		}
		return ("<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"" + duration
				+ "\">" + streams + protection + "</SmoothStreamingMedia>").getBytes(StandardCharsets.UTF_8);
	}

	/** The next box of a container, from its current position; null at its end. */
	private static ByteBuffer next(ByteBuffer container) {
		if (container.remaining() < 8) {
			return null;
		}
		int size = container.getInt(container.position());
		if (size < 8 || size > container.remaining()) {
			throw new IllegalArgumentException("bad box size " + size);
		}
		ByteBuffer box = container.slice();
		box.limit(size);
		container.position(container.position() + size);
		return box;
	}

	/** The first box of the given type, from the container's current position. */
	private static ByteBuffer child(ByteBuffer container, String type) {
		ByteBuffer boxes = container.duplicate();
		for (ByteBuffer box = next(boxes); box != null; box = next(boxes)) {
			if (type(box).equals(type)) {
				return box;
			}
		}
		return null;
	}

	/** The children of a box: they follow its 8 byte header. */
	private static ByteBuffer children(ByteBuffer box) {
		ByteBuffer children = box.duplicate();
		children.position(8);
		return children;
	}

	private static String type(ByteBuffer box) {
		return new String(bytes(box, 4, 4), StandardCharsets.US_ASCII);
	}

	private static UUID uuid(ByteBuffer box, int offset) {
		return new UUID(box.getLong(offset), box.getLong(offset + 8));
	}

	private static byte[] bytes(ByteBuffer box, int offset, int length) {
		byte[] data = new byte[length];
		ByteBuffer copy = box.duplicate();
		copy.position(offset);
		copy.get(data);
		return data;
	}
}
