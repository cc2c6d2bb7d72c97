/*
 * Download event listener that keeps the latest number of seconds available in cache, as reported
 * by the started, segment and complete events, and hands it out in milliseconds. It logs each
 * event and shows a long toast on error and on completion. Stopped events are only logged and
 * leave the stored duration as it was.
 */
package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.download.AbstractDownloadEventListener;

public class CachedDurationCapturingDownloadEventListener extends AbstractDownloadEventListener
{
    private String TAG = CachedDurationCapturingDownloadEventListener.class.getSimpleName();

    /**
     * Seconds, as the events report them; set by started, segmentDownloaded and complete, and zero
     * until the first of them arrives.
     */
    private int mCurrentCachedDurationSec;

    /**
     * Used only to show the error and completion toasts.
     */
    private Context mContext;

    public CachedDurationCapturingDownloadEventListener(final Context context)
    {
        mContext = context;
    }

    @Override
    public void started(final DRMContent drmContent, final int totalSegmentsDownloaded,
            final int totalNumSegments, final int totalNumSecondsAvailableInCache)
    {
        Log.d(TAG, "Download started; totalSegmentsDownloaded=" + totalSegmentsDownloaded
                + ", totalNumSegments=" + totalNumSegments + ", totalNumSecondsAvailableInCache="
                + totalNumSecondsAvailableInCache);

        // Seeds the cached duration with what is already in cache when the download starts.
        this.mCurrentCachedDurationSec = totalNumSecondsAvailableInCache;
    }

    @Override
    public void segmentDownloaded(final DRMContent drmContent, final int segmentNumber,
            final int totalSegmentsDownloaded, final int totalNumSegments,
            final int totalNumSecondsAvailableInCache)
    {
        Log.d(TAG, "Segment downloaded; segmentNumber=" + segmentNumber
                + ", totalSegmentsDownloaded=" + totalSegmentsDownloaded + ", totalNumSegments="
                + totalNumSegments + ", totalNumSecondsAvailableInCache="
                + totalNumSecondsAvailableInCache);

        this.mCurrentCachedDurationSec = totalNumSecondsAvailableInCache;
    }

    @Override
    public void error(final DRMContent drmContent, final DRMError error)
    {
        Log.e(TAG, "Error occurred during download of content: " + error);
        final Toast toast = Toast.makeText(
                mContext, "Error occurred during download of addition media data: " + error,
                Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void complete(final DRMContent drmContent, final int totalNumSegments,
            final int totalDuration)
    {
        // On completion the whole content duration replaces the cached seconds, since everything
        // is now downloaded.
        this.mCurrentCachedDurationSec = totalDuration;
        Log.d(TAG, "Download Complete: totalDuration=" + totalDuration + ", totalNumSegments="
                + totalNumSegments);

        final Toast toast = Toast.makeText(
                mContext, "Download completed", Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void stopped(final DRMContent drmContent, final int totalSegmentsDownloaded,
            final int totalNumSegments, final int totalNumSecondsAvailableInCache)
    {
        Log.d(TAG, "Download stopped; totalSegmentsDownloaded=" + totalSegmentsDownloaded
                + ", totalNumSegments=" + totalNumSegments + ", totalNumSecondsAvailableInCache="
                + totalNumSecondsAvailableInCache);
    }

    public int getCurrentCachedDurationMs()
    {
        // Converts seconds to milliseconds, for example 95 seconds gives 95000; the int product
        // overflows for more than 2147483 seconds.
        return this.mCurrentCachedDurationSec * 1000;
    }
}
