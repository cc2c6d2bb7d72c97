/*
 * Wraps a native MP4 context that is owned by an MP4Manifest. createManifest builds the manifest,
 * has native code open a context for its URL, and parses the client manifest bytes it returns. The
 * fragment, TS segment and key identifier calls each reserve the context, fill the native HTTP
 * request context, call native code with the context pointer, then clear the request state and
 * drop the reservation. closeContext waits on the manifest's monitor until no reservation is left,
 * then frees the native context. The manifest object serves as both the lock and the wait
 * condition for all of these calls.
 */
package com.obmelia.drmagent.internal.nativeplayer.mp4;

import android.util.Pair;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.internal.DRMHeaderInfo;
import com.obmelia.drmagent.internal.NativeErrorMapper;
import com.obmelia.drmagent.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.internal.utils.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * This class is a bridge to the native functionality needed to working with MP4 files
 */
public class MP4NativeBridge {

     static private String logTag = "MP4NativeBridge";

    /**
     * Represents track info returned by the native implementation
     */
    public static class MP4TrackInfo {
        /**
         * Key identifier as given by native code; it may be null, and equals and hashCode both
         * allow for that.
         */
        public String keyID;
        public int trackID;
        public int ivSize;

        /**
         * Constructor
         *
         * @param keyID
         * @param trackID
         * @param ivSize
         */
        public MP4TrackInfo(String keyID, int trackID, int ivSize) {
            this.keyID = keyID;
            this.trackID = trackID;
            this.ivSize = ivSize;
        }

        @Override
        public String toString() {
            // Ends with Object's toString, so two equal infos still print different identity
            // hashes.
            return "MP4TrackInfo{" +
                    "ivSize="
                    + ivSize + ", trackID="
                    + trackID + ", keyID='"
                    + keyID + '\'' + "} "
                    + super.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MP4TrackInfo)) return false;

            MP4TrackInfo that = (MP4TrackInfo) o;

            if (ivSize != that.ivSize) return false;
            if (trackID != that.trackID) return false;
            // Two null keyIDs count as equal; a null and a non-null keyID never do.
            return !(keyID != null ? !keyID.equals(that.keyID) : that.keyID != null);

        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal infos always hash
            // alike.
            int result = ivSize;
            result = 31 * result + trackID;
            result = 31 * result + (keyID != null ? keyID.hashCode() : 0);
            return result;
        }
    }


    public static int contextCount = 0;
    public static boolean cachingEnabled = false;

     /**
      * Synchronized on the class, so only one manifest is created at a time, and getKeyIdentifiers
      * shares this lock. Caching is switched on only when fileCachingEnabled is set and the URI is
      * HTTP; useFileCache then picks the in-memory variant.
      */
     public static synchronized MP4Manifest createManifest(URI uri,
                                                            DRMContentFormat drmContentFormat,
                                                            boolean useFileCache,
                                                            boolean fileCachingEnabled)
            throws Exception {
        final MP4Manifest manifest = new MP4Manifest(uri, drmContentFormat, useFileCache);
        new StringBuilder("  URI:          ").append(uri.toString());
        final boolean isHTTP = AgentUtils.isHttpUri(manifest.getURI());
        if (fileCachingEnabled && isHTTP) {
            if (useFileCache) {
                DRMAgentNativeBridge.enableInMemoryHTTPCachingForThread();
            }
            else {
                DRMAgentNativeBridge.enableHTTPCachingForThread();
            }
        }
        byte[] manifestData;
        // Called before the try so that the finally block always clears the request state set
        // here.
        beginHttpRequest(manifest);
        try {
            // The context pointer is read back from the manifest on the next line, so the context
            // must be created first.
            nativeCreateMP4Context(UriUtils.toUrlString(uri), manifest.isPIFF(), 0, manifest);
            manifestData = nativeRetrieveClientManifest(manifest.getMP4SplitContextPtr());
        }
        finally {
            finishHttpRequest(manifest);
            // Runs on every path, including when either native call throws.
            disableHttpCaching(isHTTP, useFileCache);
        }
        // A null result leaves the manifest unparsed, but it is still returned.
        if (manifestData != null) {
            manifest.parse(manifestData);
        }
        return manifest;
    }

    private static void finishHttpRequest(MP4Manifest manifest) {
        final DRMAgentNativeBridge.RequestContext requestContext = DRMAgentNativeBridge.getNativeHTTPRequestContext();
        if (requestContext.hasRedirects()) {
            try {
                // Only the final hop is kept; for redirects A to B to C, the manifest records C.
                manifest.setRedirectedTo(new URI(requestContext.redirectUrls.get(requestContext.redirectUrls.size() - 1)));
            }
            catch (URISyntaxException e) {
                // ignored, the redirect is simply not recorded
            }
        }
        // Clearing these fields keeps a later request from reusing this request's URLs or
        // redirects.
        requestContext.overrideUrl = null;
        requestContext.requestUrl = null;
        requestContext.redirectUrls.clear();
    }

    private static void beginHttpRequest(MP4Manifest manifest) {
        final DRMAgentNativeBridge.RequestContext requestContext = DRMAgentNativeBridge.getNativeHTTPRequestContext();
        requestContext.requestUrl = manifest.getURIString();
        if (AgentUtils.isHttpUri(manifest.getURI())) {
            // Only HTTP URIs get an override URL; for other schemes only requestUrl is set.
            requestContext.overrideUrl = manifest.getActualURLStr();
        }
    }

    private static void disableHttpCaching(boolean isHTTP, boolean useFileCache) {
        if (isHTTP) {
            if (useFileCache) {
                DRMAgentNativeBridge.disableInMemoryHTTPCachingForThread();
            }
            else {
                DRMAgentNativeBridge.disableHTTPCachingForThread();
            }
        }
    }

    /**
     * Request the native implementation to retrieve a fragment
     *
     * @param manifest
     * @param mediaUrl
     * @param fileCachingEnabled
     * @throws java.io.IOException
     */
    public static Pair<ByteBuffer, Integer> retrieveFragment(MP4Manifest manifest, String mediaUrl,
                                                             boolean fileCachingEnabled) throws IOException {
        // The reservation is taken before anything else, so closeContext cannot free the pointer
        // during the native call. The outer finally releases it even if beginHttpRequest throws.
        reserveContext(manifest);
        try {
            beginHttpRequest(manifest);
            try {
                // For non-PIFF content each ".uvu" becomes ".ism"; for example,
                // "movie.uvu/Fragments(x)" becomes "movie.ism/Fragments(x)".
                String fragmentUrl = manifest.isPIFF() ? mediaUrl : mediaUrl.replace(".uvu", ".ism");
                return nativeRetrieveFragment(manifest.getMP4SplitContextPtr(), fragmentUrl, fileCachingEnabled);
            } catch (Exception ex) {
                Thread.currentThread().isInterrupted();
                // Any failure, unchecked or not, reaches the caller as an IOException that keeps
                // the original cause.
                throw new IOException("Error during fragment retrieval: " + ex.getMessage(), ex);
            } finally {
                // Request state is cleared before the reservation is released, so the context is
                // still held while the redirects are read.
                finishHttpRequest(manifest);
            }
        } finally {
            releaseContext(manifest);
        }
    }

    /**
     * Release memory used by the native implementation
     *
     * @param manifest
     */
    public static void closeContext(MP4Manifest manifest) {
        synchronized (manifest) {
            // Runs before the wait, so reserveContext can check contextStillUsable while this
            // thread waits.
            manifest.prepareContextShutdown();
            int usages = manifest.getContextReservations();
            // wait releases the manifest's monitor, which lets releaseContext run and notify. The
            // count is read again after each wake-up.
            while  (usages != 0) {
                try {
                    manifest.wait();
                }
                catch (InterruptedException interruptedException) {
                }
                usages = manifest.getContextReservations();
            }
            long contextPointer = manifest.getMP4SplitContextPtr();
            if (contextPointer != 0L) {
                // The pointer is zeroed before cleanup, so a second closeContext finds 0 and skips
                // nativeCleanup.
                manifest.setMP4SplitContextPtr(0L);
                nativeCleanup(contextPointer);
            }
        }
    }

    private static void reserveContext(MP4Manifest manifest) {
        synchronized (manifest) {
            // The check and the reservation happen under the same lock, so closeContext cannot
            // start shutdown between them.
            if(!manifest.contextStillUsable()) {
                throw new DRMAgentException("No context available to reserve", DRMError.INVALID_STATE);
            } else {
                manifest.reserveContext();
            }
        }
    }

    private static void releaseContext(MP4Manifest manifest) {
        synchronized (manifest) {
            manifest.unreserveContext();
            // Wakes a thread waiting in closeContext so it can read the reservation count again.
            manifest.notify();
        }
    }

     public static TSSegmentInfo retrieveTSSegment(MP4Manifest manifest,
                                                   List<DRMHeaderInfo> drmHeaderInfos,
                                                   String mediaUrl) {
        reserveContext(manifest);
        try {
            TSSegmentInfo segment = new TSSegmentInfo();
            beginHttpRequest(manifest);
            int status;
            try {
                // The native call fills the segment in place and returns a status code. The two
                // false arguments are passed for dummy and forceKeyFrame.
                status = nativeRetrieveTSSegment(manifest.getMP4SplitContextPtr(), drmHeaderInfos.toArray(new DRMHeaderInfo[drmHeaderInfos.size()]), mediaUrl, false, false, manifest.isPIFF(), segment);
            }
            finally {
                finishHttpRequest(manifest);
            }
            // Four specific errors are thrown with their own DRMError. Any other non-success
            // status falls through to the generic throw below.
            DRMError result = NativeErrorMapper.fromNativeCode(status);
            switch (result) {
                case SUCCESS:
                    return segment;
                case NO_RIGHTS:
                    throw new DRMAgentException("No rights", result);
                case IO_HTTP_ERROR:
                    throw new DRMAgentException("HTTP error", result);
                case IO_NETWORK_ERROR:
                    throw new DRMAgentException("Network error", result);
                case POLICY_CHECK_FAILURE:
                    throw new DRMAgentException("Policy check failed", result);
            }
            // Both the raw status and its mapped DRMError go into the message, while the error
            // code itself is UNEXPECTED_CONTENT_ERROR.
            throw new DRMAgentException("Error while retrieving media segment: " + status + " drmError: " + result, DRMError.UNEXPECTED_CONTENT_ERROR);
        }
        finally {
            releaseContext(manifest);
        }
    }

    /**
     * Retrieve at key identifiers for the file
     *
     * @param manifest
     */
    public static synchronized List<MP4TrackInfo> getKeyIdentifiers(MP4Manifest manifest) {
        // The context stays reserved for the native call, so closeContext waits for it.
        reserveContext(manifest);
        // Unlike the fragment and segment calls, this one does not fill the HTTP request context.
        try {
            return nativeRetrieveAvailableKeyIdentifiers(manifest.getMP4SplitContextPtr());
        } finally {
            releaseContext(manifest);
        }
    }

    /**
     * The manifest is passed so that native code can reach it; createManifest reads the context
     * pointer from it right after this call.
     */
    private static native void nativeCreateMP4Context(String url, boolean isPIFF, int options, MP4Manifest manifest);

    private static native int nativeCleanup(long contextPtr);

    private static native byte[] nativeRetrieveClientManifest(long contextPtr);

    private static native Pair<ByteBuffer, Integer> nativeRetrieveFragment(long contextPtr, String mediaUrl, boolean fileCachingEnabled);

    private static native int nativeRetrieveTSSegment(long contextPtr, DRMHeaderInfo[] headerInfos, String mediaUrl, boolean dummy, boolean forceKeyFrame, boolean isPIFF, TSSegmentInfo segmentInfo);

    private static native List<MP4TrackInfo> nativeRetrieveAvailableKeyIdentifiers(long contextPtr);
}
