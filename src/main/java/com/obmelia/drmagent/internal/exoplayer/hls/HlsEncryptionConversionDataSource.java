package com.obmelia.drmagent.internal.exoplayer.hls;

import android.net.Uri;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionParser;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.internal.pool.ObjectPool;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.utils.Assertions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * HLS decode/decrypt datasource
 *
 */
public class HlsEncryptionConversionDataSource implements DataSource, DRMContentImpl.SessionListener {

    /** Session enabled. */
    final boolean sessionEnabled;

    /**
     * Shared flag marking whether a playlist conversion session is already in progress.
     * Its previous value is passed to the key resolver when a playlist is downloaded.
     */
    private static AtomicBoolean conversionInProgress = new AtomicBoolean(false);

    /** Buffer for reads from the upstream source. */
    private final byte[]        buffer;

    /** The upstream {@link DataSource}. */
    private final DataSource    upstream;

    /**
     * Encryption type enumeration.
     */
    private static enum EncryptionMode {

        /**
         * These codes are passed as encryptionType to every native call and must stay 0 for
         * envelope, 1 for Krypton and 2 for no encryption, as the native methods document.
         */
        ENVELOPE(0),
        KRYPTON(1),
        NONE(2);

        private final int code;

        EncryptionMode(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    // States...
    protected DRMContentImpl drmContent;
    /**
     * A value of -1 means the upstream length is unknown; readFromUpstream then asks for a full
     * buffer each time instead of bounding the read.
     */
    private long           bytesRemaining;
    private long           totalLength;
    /**
     * Decoded bytes still to hand out from the converter; -1 means unknown, which disables the end
     * check in read().
     */
    private long           plainAvailable;
    /**
     * Read position within playlistBytes while a playlist is served from memory.
     */
    private int            playlistOffset = 0;
    /**
     * While non-null, read() copies from this array and never touches the native converter.
     */
    private byte[]         playlistBytes;
    private DataSpec       dataSpec;
    private boolean        encrypted;
    private long           openTimeMillis;
    private EncryptionMode encryptionMode = EncryptionMode.ENVELOPE;
    private long           nativeSetupHandle;
    private long           nativeHandle;

    private boolean shutdown;
    /**
     * Guarded by lock; holds the thread inside open, read or close so onDetach can interrupt it.
     */
    public WeakReference<Thread> executingThread;
    public Lock lock = new ReentrantLock();
    boolean opened;

    HlsPlaylist2.PeekUrlTransform keyResolver;

    /**
     * Create an HLS Stream decryption DataSource.
     *
     * @param upstream
     *            The upstream/original upstream HLS datasource.
     * @param drmContent
     *            the DRM content reference.
     */
    HlsEncryptionConversionDataSource(DataSource upstream, DRMContentImpl drmContent) {
        this.upstream = upstream;
        this.drmContent = drmContent;
        // A 256 KiB staging buffer reused for every upstream read, so one readFromUpstream call
        // feeds the converter at most this many bytes.
        buffer = new byte[262144];
        nativeHandle = 0L;
        nativeSetupHandle = drmContent.getAgent().getNativeSetupHandle();
        // Native setup runs once per instance, before any open() can call nativeConversionOpen.
        nativeConversionSetup(nativeSetupHandle);
        encrypted = drmContent.isHlsFlag();
        // Registers for onDetach and onRelease callbacks from the content.
        drmContent.addListener(this);

        // keyResolver is created only when this setting is true.
        sessionEnabled = (Boolean) NativePlayerConfig.get(NativePlayerConfig.Setting.SegmentConversionSessionEnabledSetting.value);
        if (sessionEnabled) {
            // The flag is static, so this clears it for every instance, not just this one.
            conversionInProgress.set(false);
            keyResolver = new HlsPlaylist2.PeekUrlTransform();
            keyResolver.addPeek = false;
        }
    }

    /**
     * Taking the lock keeps executingThread from changing between the check and the interrupt;
     * shutdown makes every later open() fail.
     */
    @Override
    public final void onDetach() {

        // Interrupt.
        lock.lock();
        try {
            shutdown = true;
            if (executingThread != null) {
                Thread t = executingThread.get();
                if (t != null) {
                    t.interrupt();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onRelease() {
        // Clears the shared flag so the next playlist download reports that no conversion is in
        // progress.
        conversionInProgress.set(false);
    }

    /**
     * Download the playlist at the given {@link DataSpec} into local memory.
     *
     * @param dataSpec
     *            The HLS stream to download.
     * @return number of bytes downloaded.
     * @throws IOException
     *             if an error occurs.
     */
    private int downloadPlaylist(DataSpec dataSpec) throws IOException {
        // Set before upstream.open so close() still closes upstream if open or a read throws.
        opened = true;
        upstream.open(dataSpec);
        int bytesDownloaded = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pooled 16 KiB array is returned in the finally block even when a read fails.
        byte[] buffer = ObjectPool.getByteArrayObjectPool().acquireObject(16384);
        try {
            // The first read asks for 8192 bytes and later reads ask for 16384; both fit in the
            // pooled array.
            int len = upstream.read(buffer, 0, 8192);
            while (len != -1) {
                bytesDownloaded += len;
                out.write(buffer, 0, len);
                len = upstream.read(buffer, 0, 16384);
            }
            // The whole playlist is kept in memory; read() serves it from playlistBytes.
            playlistBytes = out.toByteArray();
            totalLength = bytesDownloaded;
            Assertions.checkArgument(bytesDownloaded == playlistBytes.length);
        } finally {
            ObjectPool.getByteArrayObjectPool().releaseObject(buffer);
        }
        return bytesDownloaded;
    }

    /**
     * Attempt to buffer as many bytes as possible from the encrypted data source
     * into the native converter.
     *
     * @return the number of bytes read from upstream, or -1 at end of input or when interrupted.
     * @throws IOException
     *             if a read error occurs.
     */
    private int readFromUpstream() throws IOException {
        // Attempt to read from the upstream source as much as we can.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? buffer.length
                : (int) Math.min(bytesRemaining, buffer.length);
        // toRead is 0 once a bounded segment is fully consumed, which yields -1 (end of input).
        if (toRead > 0) {
            // Make sure we didn't get interrupted, before issuing the read.
            // This is here to short-circuit a computationally expensive download that
            // we no longer want to complete.
            if (!Thread.currentThread().isInterrupted()) {
                // A -1 from upstream is passed back unchanged; only positive counts are fed to the
                // converter.
                int len = upstream.read(buffer, 0, toRead);
                if (len > 0) {
                    if (bytesRemaining != C.LENGTH_UNSET) {
                        bytesRemaining -= len;
                    }

                    // Add the bytes to the native code segment converter's source buffer.
                    nativeConversionAddBytes(nativeHandle, buffer, 0, len, encryptionMode.getCode());
                }
                return len;
            } else {

                // Short-circuit any download. Upstream is closed here, since resetState clears
                // opened and close() then skips it.
                if (upstream != null && opened) {
                    upstream.close();
                }
                resetState();
                return -1;
            }
        }
        return -1;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public long open(DataSpec dataSpec) throws IOException {

        // Only one open, read or close may run at a time; unmarkExecuting in the finally block
        // releases the mark.
        markExecuting();
        try {

            // Initialize basic state for the current data spec.
            this.dataSpec = dataSpec;
            openTimeMillis = System.currentTimeMillis();
            String contentURL = this.dataSpec.uri.toString();
            String keyURL = null;

            // shutdown is set by onDetach and is never cleared, so a detached source never
            // reopens.
            if(shutdown) {
                throw new IOException("Shutdown in background, will not open connection");
            }

            checkNotInterrupted();

            // Playlists are served from memory; they are downloaded when the content is live
            // or when no playlist text has been loaded yet.
            if (contentURL.contains(".m3u8")) {

                // Look up the playlist in the media manifest.
                HlsPlaylist2 playlist = null;
                // The playlist always comes from the content's manifest, not from the bytes at the
                // requested URL.
                MediaManifest2 manifest = (MediaManifest2)drmContent.getMediaManifest();
                playlist = manifest.getPlaylist();

                // Otherwise use the child playlist matching this URL, if there is one.
                if (!playlist.variant) {
                    // With the variant flag false this is a master playlist; if no child matches
                    // the URL, the master itself is used.
                    HlsPlaylist2 childPlaylist = playlist.findPlaylistByUrl(contentURL);
                    if (childPlaylist != null) {
                        playlist = childPlaylist;
                    }
                }

                // Need to extract content from the playlist.
                int len;
                // Live playlists change between loads, so they are downloaded again every time.
                if (drmContent.isLive() || !playlist.hasPlaylistText()) {

                    // Need to download the playlist to get updated segment information.
                    if ((Boolean) NativePlayerConfig.get(NativePlayerConfig.Setting.SegmentConversionSessionEnabledSetting.value)) {

                        // Before we pull the playlist, let's see if another thread/client is already pulling a playlist.
                        keyResolver.addLongPlaylist = conversionInProgress.getAndSet(true);
                        // keyResolver rewrites the request URL; key registration below still uses
                        // the unrewritten contentURL.
                        URL orig = new URL(contentURL);
                        URL out = keyResolver.transform(orig);
                        this.dataSpec = new DataSpec(Uri.parse(out.toString()), this.dataSpec.absoluteStreamPosition,
                        this.dataSpec.position, this.dataSpec.length, this.dataSpec.key, this.dataSpec.flags);
                    }
                    // The downloaded text replaces the playlist's in-memory text; reset() runs
                    // before the new text is assigned.
                    len = downloadPlaylist(this.dataSpec);
                    playlist.reset();
                    // Decodes with the platform default charset.
                    playlist.playlistText = new String(playlistBytes);
                } else {

                    // We already have the playlist text in memory.
                    len = (playlistBytes = playlist.playlistText.getBytes()).length;
                    // totalLength also covers the in-memory case so both paths report the same
                    // length.
                    totalLength = len;
                }

                // If the play list is encrypted provide the key information.
                if (encrypted && len != -1) {

                    // A DRMAgentException passes through unchanged; any other failure is wrapped
                    // as UNEXPECTED_CONTENT_ERROR.
                    try {

                        // Extract the key URI information.
                        KeyExtensionParser urlTransform = new KeyExtensionParser();
                        playlist.parseWith(urlTransform);
                        if (urlTransform.hasKeyInfos()) {
                            drmContent.getKeyExtensionManager()
                                .registerKeys(drmContent.getSessionID(), urlTransform.getKeyInfos(), contentURL);
                        }
                    } catch (DRMAgentException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new DRMAgentException(e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
                    }
                }
                // The playlist length is returned; later reads copy from playlistBytes.
                return len;
            }

            // Push the key extensions into the data source.
            byte[] drmHeader = null;
            byte[] iv = null;
            int drmHeaderLen = 0;
            if (encrypted) {

                // Build the key lookup URL, including the position for bounded requests.
                if (this.dataSpec.length != C.LENGTH_UNSET) {
                    // Bounded requests key on the byte offset, e.g. "seg.ts@1024", so byte ranges
                    // of one file get their own key information.
                    keyURL = contentURL + "@" + this.dataSpec.position;
                } else {
                    keyURL = contentURL;
                }

                // Get the headless data for this conversion on segments with key information.
                KeyExtensionManager.KeyInformation keyInformation = drmContent.getKeyExtensionManager().getKeyInformation(keyURL);
                // An encrypted stream with no key information is converted in NONE mode; key
                // information other than KRYPTON keeps the current mode, which is ENVELOPE after a
                // reset.
                if (keyInformation != null) {

                    // Get the encryption mode for this segment.
                    if (keyInformation.headlessType == KeyExtensionManager.HeadlessType.KRYPTON) {

                        encryptionMode = EncryptionMode.KRYPTON;
                        drmHeader = keyInformation.drmHeader;
                        drmHeaderLen = keyInformation.drmHeader.length;
                        iv = keyInformation.iv;

                        // Verify KRYPTON parameters.
                        if (drmHeader.length <= 0) {
                            // A KRYPTON segment needs a non-empty DRM header.
                            throw new DRMAgentException("Invalid length for drmheader.", DRMError.DRM_INVALID_HEADER);
                        }
                        // The IV must be exactly 16 bytes.
                        if (iv.length != 16) {
                            throw new DRMAgentException("Invalid length for IV - it must be 16 bytes; received "
                                    + iv.length + ".", DRMError.DRM_INVALID_KEY_MATERIAL);
                        }
                    }
                } else {
                    encryptionMode = EncryptionMode.NONE;
                }
            }

            // Open upstream data connection, this will detect encodings in the stream.
            try {
                // Set before upstream.open so close() still closes upstream if open throws.
                opened = true;
                // For encrypted .ts segments the reported length is cut down to a whole number of
                // 188-byte MPEG-TS packets, e.g. 1000 becomes 940. An unknown length (-1) is kept.
                bytesRemaining = upstream.open(dataSpec);

                // Sanity check the length of the data reported.
                if (bytesRemaining != C.LENGTH_UNSET && bytesRemaining % 188L != 0
                && dataSpec.uri.toString().contains(".ts")
                && encrypted) {

                    // Decrement the length to get a multiple of 188 bytes.
                    bytesRemaining -= (bytesRemaining % 188L);

                }
                totalLength = bytesRemaining;

            } catch (InterruptedIOException ioe) {

                // Pack up the error...
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before throwing so later checks still see it; the
                // error is reported as INTERRUPTED.
                throw new DRMAgentException("Interrupted while opening datasource: " + ioe.getMessage(),
                        DRMError.INTERRUPTED);
            } catch (IOException ioe) {
                throw ioe;
            }

            // See if we were interrupted while opening the upstream connection.
            checkNotInterrupted();
            // The converter opens with the trimmed length; header and IV are null and 0 unless the
            // mode is KRYPTON.
            nativeHandle = nativeConversionOpen(
                nativeSetupHandle,
                bytesRemaining,
                drmHeader,
                drmHeaderLen,
                encryptionMode.getCode(),
                iv,
                drmContent);

            // Feeds upstream chunks until the converter reports a non-zero decoded length; an
            // interrupt ends the loop through checkNotInterrupted, and the end of upstream input
            // before that length with an IOException.
            do {
                checkNotInterrupted();
                int len = readFromUpstream();
                checkNotInterrupted();
                if (len >= 0) {
                    this.plainAvailable = nativeConversionResolveLen(nativeHandle, encryptionMode.getCode());
                } else {
                    throw new IOException("Upstream ended before the decoded length was known");
                }
            } while (plainAvailable == 0);
            // The returned length is the decoded length, which can differ from the upstream
            // length.
            return plainAvailable;

        } finally {
            unmarkExecuting();
        }
    }

    private void markExecuting() {
        lock.lock();
        try {
            // A second concurrent call on the same instance fails here.
            Assertions.checkState(executingThread == null, "Unexpected non-null current executing thread");
            executingThread = new WeakReference<>(Thread.currentThread());
        } finally {
            lock.unlock();
        }
    }

    private void unmarkExecuting() {
        lock.lock();
        try {

            // Expensive argument validations...
            if (DRMAgentLogger.isLoggableV()) {
                // These checks run only when verbose logging is enabled.
                Assertions.checkState(executingThread != null,
                        "Unexpected null current executing thread reference");
                Assertions.checkState(executingThread.get() != null,
                        "Unexpected null current executing thread");
                Assertions.checkState(executingThread.get() == Thread.currentThread(),
                        "Unexpected current thread mismatch");
            }

            // The interrupt flag is cleared so an interrupt aimed at this call does not carry over
            // to the caller's next operation.
            executingThread = null;
            // Clear interrupt flag if set.
            Thread.interrupted();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Check the state of the interrupted flag on the current thread to see if it
     * has been interrupted.
     *
     * @throws IOException
     *             if the current thread has been interrupted.
     */
    private static void checkNotInterrupted() throws IOException {
        if(Thread.currentThread().isInterrupted()) {
            throw new IOException("Interrupted during download, will bail");
        }
    }

    @Override
    public void close() throws IOException {

        markExecuting();
        try {

            try {
                // Upstream is closed only if it was opened; resetState runs even if upstream.close
                // throws.
                if (upstream != null && opened) {
                    upstream.close();
                }
            } finally {
                resetState();
            }
        } finally {
            unmarkExecuting();
        }
    }

    /**
     * Resets state in the DataSource and closes the native converter. Does
     * not close the underlying upstream datasource connection.
     */
    private void resetState() {
        // Clearing playlistBytes sends the next read() back to the converter path.
        playlistBytes = null;
        playlistOffset = 0;
        dataSpec = null;
        totalLength = 0L;
        bytesRemaining = 0L;
        plainAvailable = 0L;
        // The converter is closed before encryptionMode is reset, because close takes the current
        // mode.
        if (nativeHandle != 0L) {
            nativeConversionClose(nativeHandle, encryptionMode.getCode());
            nativeHandle = 0L;
        }
        encryptionMode = EncryptionMode.ENVELOPE;
        opened = false;
    }

    @Override
    public int read(byte[] data, int offset, int readLength) throws IOException {

        markExecuting();
        try {

            // If this is a read of the playlist, just read it from local memory. This optimization is for use with
            // live streaming.
            if (playlistBytes != null) {
                // For a 1000-byte playlist and readLength 400, calls return 400, 400, 200 and then
                // -1.
                int toCopy = Math.min(playlistBytes.length - playlistOffset, readLength);
                System.arraycopy(playlistBytes, playlistOffset, data, offset, toCopy);
                playlistOffset += toCopy;
                return toCopy == 0 ? -1 : toCopy;
            } else {

                // See if there is anything to read...
                if ((plainAvailable != -1L && plainAvailable <= 0)) {
                    // With plainAvailable at -1 (unknown), reads continue until the converter or
                    // upstream ends.
                    return -1;
                }

                int result;
                while (!Thread.currentThread().isInterrupted()) {

                    // Read the decoded bytes - this is best effort, i.e. may read nothing.
                    result = nativeConversionRead(nativeHandle, data, offset, readLength, encryptionMode.getCode());
                    // A negative result means no decoded bytes are ready yet; more upstream input
                    // is fed before retrying.
                    if(result < 0) {

                        // An interrupt while waiting ends the segment: upstream and converter are
                        // closed and -1 is returned.
                        if (Thread.currentThread().isInterrupted()) {
                            if (upstream != null && opened) {
                                upstream.close();
                            }
                            resetState();
                            return -1;
                        }

                        // Read any new bytes that may have arrived.
                        if(readFromUpstream() <= 0) {
                            // Upstream has ended but the converter still needs input.
                            throw new IOException("BAD BUFFERING");
                        }
                    } else {
                        if (plainAvailable != -1L) {
                            plainAvailable -= result;
                            playlistOffset += result;
                        }
                        return result;
                    }
                }
                // The loop exits only when the thread is interrupted.
                if (upstream != null && opened) {
                    upstream.close();
                }
                resetState();
                return -1;
            }

        } finally {
            unmarkExecuting();
        }
    }

    @Override
    public Uri getUri() {
        // After keyResolver rewrites a playlist request, this is the rewritten URI.
        return dataSpec.uri;
    }

    /**
     * Set up the native code segment converter.
     *
     * @param setupHandle
     *          the handle obtained from the Agent.
     */
    private native void nativeConversionSetup(long setupHandle);

    /**
     * Open the native code segment converter instance.
     *
     * @param setupHandle
     *          the agent's handle.
     * @param length
     *          the input segment's length.
     * @param drmHeader
     *          the drm header, if needed.
     * @param drmHeaderLength
     *          the length of the drmHeader bytebuffer (passed in as drmHeader).
     * @param encryptionType
     *          0 for Envelope, 1 for Krypton, and 2 for no encryption.
     * @return handle to the newly opened segment converter.
     */
    private native long nativeConversionOpen(
            long setupHandle,
            long length,
            byte[] drmHeader,
            int drmHeaderLength,
            int encryptionType,
            byte[] iv,
            DRMContent drmContent);

    /**
     * Closes the segment converter identified by the handle.
     *
     * @param handle
     *             The handle representing the segment.
     */
    private native void nativeConversionClose(long handle, int encryptionType);

    /**
     * Attempts to read bytes from the segment converter identified by the handle.
     *
     * @param handle
     *          the handle to the segment.
     * @param out
     *          the target byte array to load bytes into.
     * @param outOffset
     *          zero-based offset in out to put bytes.
     * @param outLength
     *          number of bytes to attempt to place into out.
     * @param encryptionType
     *          0 for Envelope, 1 for Krypton, and 2 for no encryption.
     * @return
     *      number of bytes actually read into out.
     */
    private native int nativeConversionRead(
            long handle,
            byte[] out,
            int outOffset,
            int outLength,
            int encryptionType);

    /**
     * Adds an input byte buffer to the native code converter.
     *
     * @param handle
     *                    the reference to the handle of the segment converter.
     * @param in
     *                    the incoming bytes, from the encrypted data source.
     * @param inOffset
     *                    the zero-based index in in where bytes start.
     * @param inLength
     *                    the number of bytes to add to the converter's input buffer.
     * @param encryptionType
     *          0 for Envelope, 1 for Krypton, and 2 for no encryption.
     */
    private native void nativeConversionAddBytes(
            long handle,
            byte[] in,
            int inOffset,
            int inLength,
            int encryptionType);

    /**
     * Resolve the number of bytes available for decoding, once all segment data is added
     * to the native converter.
     *
     * @param handle
     *          the handle to this decode session.
     * @param encryptionType
     *          0 for Envelope, 1 for Krypton, and 2 for no encryption.
     * @return
     *      the number of bytes available in the decoded stream, once all bytes are added to the
     *      converter.
     */
    private native long nativeConversionResolveLen(
            long handle,
            int encryptionType);

}
