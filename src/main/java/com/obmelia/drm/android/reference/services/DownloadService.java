/*
 * Android service, started and bound in the same process, that begins background downloads of DRM
 * content and shows their state in two notifications. onCreate posts the "service running"
 * notification and initializes the DRM agent through DRMAgentDelegate. initiateDownload gives a
 * Loadable to a Loader; its load() builds the DRMContent, attaches a download event listener,
 * enables download-and-play and submits the content to the agent's download manager. The
 * Loader.Callback methods report only whether submission succeeded, while the listener's events
 * redraw the running notification and the progress notification. onDestroy cancels any pending
 * downloads, uninitializes the agent and releases the loader.
 */
package com.obmelia.drm.android.reference.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obmelia.drm.android.reference.ContentHandler;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.Loader;
import com.obmelia.drm.android.reference.activities.HomeActivity;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.download.AbstractDownloadEventListener;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;

public class DownloadService extends Service implements DRMAgentDelegate.DRMAgentLifecycleListener, Loader.Callback{

	public static String TAG = "DownloadService";
	
	/**
	 * Set in onCreate and used for every post and cancel of both notifications.
	 */
	private NotificationManager mNM;

	/**
	 * Posted under NOTIFICATION_SERVICE_STARTED and rebuilt from scratch on each download event,
	 * with the content text "Idle" or "Downloading".
	 */
	public Notification mNotificationServiceRunning;
	/**
	 * Progress notification posted under NOTIFICATION_SERVICE_DOWNLOADING. It is replaced on each
	 * initiateDownload, and the listeners of every download write to whichever instance this field
	 * holds.
	 */
	public Notification mNotificationServiceDownloading;
	
	/**
	 * Cleared by destroyed(). load() fetches a new instance when this is null or uninitialized.
	 */
	public DRMAgent mDRMAgent;

	private Loader mLoader;

	/**
	 * Opens HomeActivity. It is set in showNotification, so any notification built later gets it
	 * as its content intent.
	 */
	private PendingIntent mNotificationIntent;

	/**
	 * Posting again under the same id replaces the earlier notification, which is how every event
	 * redraws the existing entry.
	 */
	private int NOTIFICATION_SERVICE_STARTED = 1;
	private int NOTIFICATION_SERVICE_DOWNLOADING = 2;

	private RemoteViews mRemoteViews;
	/**
	 * Last percentage drawn. segmentDownloaded redraws only when the new value is higher. With 200
	 * segments, the value goes 0 → 1 at segment 2, so the bar is redrawn every second segment, at
	 * most about 100 times per download.
	 */
	private int mDownloadedPercentage = 0;

	/**
	 * Flags of the progress notification as built. started() adds FLAG_NO_CLEAR and
	 * FLAG_ONGOING_EVENT, and complete, stopped and error restore this saved value so the user can
	 * dismiss the notification again.
	 */
	private int mFlags;

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class DownloadServiceBinder extends Binder {
		/**
		 * Returns this service instance so a bound client can call its public methods directly.
		 */
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void destroyed() {
		// DRMAgentLifecycleListener callback. With the field null, isActivelyDownloading returns
		// false, cancelAllPendingDownloads does nothing, and the next load() fetches a fresh
		// agent.
		mDRMAgent = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Runs before the agent setup, so the notification and mNotificationIntent exist even when
		// initialization fails.
		showNotification();
		// Created outside the try block, so mLoader is set even if agent setup throws, and
		// onDestroy can still release it after stopSelf.
		mLoader = new Loader("Vendor/DownloadServiceLoader");

		// DRM Agent initialization
		try
		{
			DRMAgentDelegate.addDRMAgentLifecycleListener(this);
			DRMAgentDelegate.initialize(this);

			mDRMAgent = DRMAgentDelegate.getDRMAgentInstance(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Unexpected error "+ e.toString()); //$NON-NLS-1$
			// onDestroy follows. Its null and isInitialized checks cover an agent that was never
			// obtained.
			stopSelf();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// After the system kills the service, it recreates it, possibly with a null intent. This
		// method only logs, so no download is restarted from here.
		return START_STICKY; // run until explicitly stopped.
	}


	private void showNotification() {
		// Ticker text shown when the service starts
		CharSequence text = getText(R.string.dl_service_started);

		// The PendingIntent to launch our activity if the user selects this notification
		mNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);

		mNotificationServiceRunning = createNotificationServiceRunning(text, getText(R.string.dl_service_label),
				"Idle");

		// Keep the notification ongoing and not clearable
		mNotificationServiceRunning.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		// Send the notification.
		mNM.notify(NOTIFICATION_SERVICE_STARTED, mNotificationServiceRunning);

	}

	private Notification createNotificationServiceRunning(CharSequence tickerText, CharSequence contentTitle,
			String contentText){
		// Notification.Builder requires Honeycomb. The older path sets only the icon, ticker, time
		// and content intent, with no title or text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_daand_notification)
			.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_inside_secure_64_64))
			.setTicker(tickerText)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(mNotificationIntent)
			.setWhen(System.currentTimeMillis())
			.build();
		}
		else{
			Notification notification = new Notification(R.drawable.logo_inside_secure_64_64, tickerText,
					System.currentTimeMillis());
			notification.contentIntent = mNotificationIntent;
			return notification;
		}
	}

	/**
	 * Uses Notification.Builder without the API-level check done in
	 * createNotificationServiceRunning.
	 */
	private Notification createNotificationServiceDownloading(String tickerText, CharSequence contentTitle,
			String contentText){
		return new Notification.Builder(this)
		.setSmallIcon(android.R.drawable.ic_menu_save)
		.setTicker(tickerText)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(mNotificationIntent)
		.setContentTitle(contentTitle)
		.setContentText(contentText)
		.build();
	}

	/**
	 * Cancels downloads still in progress, removes the running notification, unregisters from
	 * DRMAgentDelegate, uninitializes it and releases the loader last.
	 */
	@Override
	public void onDestroy() {
		//If the download manager is not null and has triggered downloads
		if (mDRMAgent != null && mDRMAgent.isInitialized() && !mDRMAgent.getDownloadManager().retrieveDownloadingDRMContent().isEmpty()) {
			mDRMAgent.getDownloadManager().cancelAllPendingDownloads();
		}

		// Cancel the persistent notification.
		mNM.cancel(NOTIFICATION_SERVICE_STARTED);

		Toast.makeText(this, R.string.dl_service_stopped, Toast.LENGTH_SHORT).show();

		DRMAgentDelegate.removeDRMAgentLifecycleListener(this);
		DRMAgentDelegate.uninitialize();

		mLoader.release();
	}

	/**
	 * Checks whether the service is currently downloading cdescs
	 * @return true if any content is being downloaded
	 */
	public boolean isActivelyDownloading(){
		// Returns false whenever the agent is missing or uninitialized, without querying the
		// download manager.
		if (mDRMAgent != null && mDRMAgent.isInitialized()) {
			return mDRMAgent.getDownloadManager().retrieveDownloadingDRMContent().size() > 0;
		} else {
			return false;
		}
	}

	/**
	 * cancel downloads
	 */
	public void cancelAllPendingDownloads(){
		// The call is skipped when the agent is unusable or nothing is currently downloading.
		if (mDRMAgent != null && mDRMAgent.isInitialized() && !mDRMAgent.getDownloadManager().retrieveDownloadingDRMContent().isEmpty() ) {
			mDRMAgent.getDownloadManager().cancelAllPendingDownloads();
		}
	}


	public void initiateDownload(final URI originalContentURI, 
			final DRMContentFormat drmContentFormat,
			final DRMScheme drmScheme,
			final DRMContent.VideoQualityLevel videoQualityLevel,
			final List<DRMContent.AudioTrack> audioTracks,
			final List<DRMContent.SubtitleTrack> subtitleTracks) {
		// Results of load() come back to this service's Loader.Callback methods. isLoadCanceled
		// always returns false and cancelLoad does nothing, so this Loadable has no way to be
		// cancelled.
		mLoader.startLoading(new Loader.Loadable() {
			@Override
			public boolean isLoadCanceled() {
				return false;
			}
			@Override
			public void cancelLoad() {
				//not used
			}
			@Override
			public void load() throws IOException, InterruptedException {
				// Just in-case
				if (mDRMAgent == null || !mDRMAgent.isInitialized()) {
					mDRMAgent = DRMAgentDelegate.getDRMAgentInstance(DownloadService.this);
				}
				// Any IOException thrown from load() reaches onLoadError, which shows its message
				// in a toast.
				if (mDRMAgent.getDRMAgentConfiguration().isOfflineMode()) {
					throw new IOException("Download could not be started - in offline mode");
				}
				// Create a DRMContent instance
				final DRMContent drmContent = mDRMAgent.getDRMContent(
						originalContentURI, 
						drmContentFormat, 
						drmScheme);
				// The listener is attached before download() so that no event from the download
				// manager is missed.
				setupDRMContentListener(drmContent);
				DRMContent.DownloadAndPlayRequest downloadAndPlayRequest = new DRMContent.DownloadAndPlayRequest();
				downloadAndPlayRequest.mVideoQualityLevel = videoQualityLevel;
				downloadAndPlayRequest.mAudioTracks = audioTracks;
				downloadAndPlayRequest.mSubtitleTracks = subtitleTracks;
				try {
					// Applies the chosen quality level and tracks to the content before it is
					// submitted.
					drmContent.enableDownloadAndPlay(downloadAndPlayRequest);
					// The progress notification is set up before download(), since the download
					// manager may report started or error before download() returns here.
					mNotificationServiceDownloading = createNotificationServiceDownloading(
							"Content downloading", 
							getText(R.string.dl_service_label), 
							"Idle");
					mRemoteViews = new RemoteViews(getApplicationContext().getPackageName(),
							R.layout.cache_progress);
					mNotificationServiceDownloading.contentView = mRemoteViews;
					mRemoteViews.setViewVisibility(R.id.cache_status_progress, View.VISIBLE);
					mRemoteViews.setViewVisibility(R.id.cache_status_text, View.VISIBLE);
					// The maximum of Integer.MAX_VALUE with progress 0 shows an empty bar until
					// started() sets the real segment count.
					mRemoteViews.setProgressBar(R.id.cache_status_progress, Integer.MAX_VALUE, 0, false);

					// Saved before started() can add the ongoing flags, so the later events can
					// restore the clearable state.
					mFlags = mNotificationServiceDownloading.flags;
					// The session UUID is only logged and is not kept.
					final UUID uuid = mDRMAgent.getDownloadManager().download(drmContent);
					Log.d(TAG, "Download initiated with download session identifier " + uuid );
					mNM.notify(NOTIFICATION_SERVICE_DOWNLOADING, mNotificationServiceDownloading);
				} catch (Exception e){
					Log.e(TAG, "Error initiating download: "+e.getMessage(), e);
					// Any failure is wrapped in an IOException to fit Loader.Loadable.load's
					// signature, which routes it to onLoadError.
					throw new IOException("Error initating download: "+e.getMessage(), e);
				}
			}
		}, this);
	}

	private void setupDRMContentListener(final DRMContent drmContent) {
		drmContent.setDownloadEventListener(new AbstractDownloadEventListener() {
			// Belongs to a single download's listener. It stops a later stopped event from
			// overwriting the completion display.
			boolean mComplete = false;			
			@Override
			public void complete(DRMContent drmContent, int totalNumSegments, int totalDuration) {
				Log.d(TAG, "Download completed: "+totalNumSegments+" ("+totalDuration+")");
				mComplete  = true;
				mNotificationServiceRunning = createNotificationServiceRunning(
						getText(R.string.dl_service_started), 
						getText(R.string.dl_service_label), 
						"Idle");
				mNM.notify(NOTIFICATION_SERVICE_STARTED, mNotificationServiceRunning);
				String statusText = "Download completed with ";
				mNotificationServiceDownloading.tickerText = "Download complete";
				mNotificationServiceDownloading.flags = mFlags;
				// Passes totalNumSegments as both values, so the bar is full and the percentage
				// reads 100%.
				updateDownloadNotification(totalNumSegments, totalNumSegments, statusText);
				//release the drm content
				drmContent.release();
			}
			@Override
			public void segmentDownloaded(DRMContent drmContent, int segmentNumber, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
				Log.d(TAG, "Segment downloaded: "+segmentNumber+" ("+totalSegmentsDownloaded+"/"+totalNumSegments+" - "+totalNumSecondsAvailableInCache+" seconds)");
				// Integer percentage. For example, 37 of 120 segments gives 3700/120 = 30, which
				// is redrawn only if it exceeds the last value drawn.
				if (mDownloadedPercentage < (totalSegmentsDownloaded*100/totalNumSegments) ) {
					String statusText = "";
					updateDownloadNotification(totalSegmentsDownloaded, totalNumSegments, statusText);
				}
			}
			@Override
			public void started(DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
				Log.d(TAG, "Downloaded started: "+totalSegmentsDownloaded+"/"+totalNumSegments+" ("+totalNumSecondsAvailableInCache+" seconds)");
				mNotificationServiceRunning = createNotificationServiceRunning(
						getText(R.string.dl_service_started), 
						getText(R.string.dl_service_label), 
						"Downloading");
				mNM.notify(NOTIFICATION_SERVICE_STARTED, mNotificationServiceRunning);
				// Makes the progress notification ongoing and not clearable while segments are
				// being fetched.
				mNotificationServiceDownloading.flags = 
						mNotificationServiceRunning.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				String statusText = "Download started with ";
				updateDownloadNotification(totalSegmentsDownloaded, totalNumSegments, statusText);	
			}
			@Override
			public void stopped(final DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments, int totalNumSecondsAvailableInCache) {
				Log.d(TAG, "Downloaded stopped: "+totalSegmentsDownloaded+"/"+totalNumSegments+" ("+totalNumSecondsAvailableInCache+" seconds)");
				// Once the download has completed, a stopped event leaves the completion display
				// unchanged.
				if (!mComplete) {
					mNotificationServiceRunning = createNotificationServiceRunning(
							getText(R.string.dl_service_started), 
							getText(R.string.dl_service_label), 
							"Idle");
					mNM.notify(NOTIFICATION_SERVICE_STARTED, mNotificationServiceRunning);
					String statusText = "Download stopped with ";
					mNotificationServiceDownloading.tickerText = "Download stopped";
					mNotificationServiceDownloading.flags = mFlags;
					updateDownloadNotification(totalSegmentsDownloaded, totalNumSegments, statusText);	
				}
			}
			private void updateDownloadNotification(int totalSegmentsDownloaded, int totalNumSegments, String statusText) {
				// The bar's maximum is the segment count, so its fill matches the downloaded count
				// directly.
				mNotificationServiceDownloading.contentView.setProgressBar(R.id.cache_status_progress, totalNumSegments, totalSegmentsDownloaded, false);					
				mNotificationServiceDownloading.contentView.setTextViewText(R.id.cache_status_text, statusText+totalSegmentsDownloaded+" of "+totalNumSegments+" segment(s) retrieved");
				// Also resets the threshold used by segmentDownloaded. When started() calls this
				// with 0 downloaded, a new download begins again from 0%.
				mDownloadedPercentage = totalSegmentsDownloaded*100/totalNumSegments;
				mNotificationServiceDownloading.contentView.setTextViewText(R.id.cache_percentage_text, 
						mDownloadedPercentage+"%");

				mNM.notify(NOTIFICATION_SERVICE_DOWNLOADING, mNotificationServiceDownloading);					
			}
			@Override
			public void error(DRMContent drmContent, DRMError error) {
				mNotificationServiceRunning = createNotificationServiceRunning(
						getText(R.string.dl_service_started), 
						getText(R.string.dl_service_label), 
						"Idle");
				mNM.notify(NOTIFICATION_SERVICE_STARTED, mNotificationServiceRunning);
				// The progress entry is removed and then posted again below with the failure text,
				// with the bar and percentage hidden.
				mNM.cancel(NOTIFICATION_SERVICE_DOWNLOADING);

				mNotificationServiceDownloading.tickerText = "Download failed";

				mNotificationServiceDownloading.contentView.setTextViewText(R.id.cache_status_text, 
						"Download failed with "+error);
				mNotificationServiceDownloading.contentView.setViewVisibility(R.id.cache_percentage_text, View.INVISIBLE);
				// Reset so that the next download's segment updates are not held back by this
				// download's last percentage.
				mDownloadedPercentage = 0;
				mNotificationServiceDownloading.contentView.setViewVisibility(R.id.cache_status_progress, View.INVISIBLE);
				mNotificationServiceDownloading.flags = mFlags;


				mNM.notify(NOTIFICATION_SERVICE_DOWNLOADING, mNotificationServiceDownloading);					

			}
		});
	}

	@Override
	public void onLoadCanceled(Loader.Loadable loadable) {
	}

	@Override
	public void onLoadCompleted(Loader.Loadable loadable) {
		Log.d(TAG, "Succesfully initiated download of DRMContent");
		// Reports only that the download was submitted. Progress and completion arrive later
		// through the download event listener.
		Toast.makeText(this, "Background download initiated", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLoadError(Loader.Loadable loadable, IOException exception) {
		Log.e(TAG, "Error occurred while initiating download of DRMContent: "+exception.getMessage(), exception);
		Toast.makeText(this, "Download could not be started: "+exception.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Retrieves the content at url through ContentHandler, then unzips the retrieved file. The
	 * caller's callback is passed on to unzipContent, and retrieval failures go to it directly.
	 */
	public void downloadDefaultContent(String url, final ContentHandler.OnCDescRetrieveFinishedCallback callback) {
		Uri uri = Uri.parse(url);
		ContentHandler.addCustomContent(uri, new ContentHandler.OnCDescRetrieveFinishedCallback() {
			@Override
			public void onRetrieveFinished(String zipFileName) {
				ContentHandler.unzipContent(zipFileName, callback);
			}
			@Override
			public void onRetrieveFailed(String error) {
                callback.onRetrieveFailed(error);
			}});
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder, created when the service object is constructed.
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new DownloadServiceBinder();



}
