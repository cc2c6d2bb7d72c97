package com.obmelia.drm.android.reference;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link Loadable}s one after the other on a background thread of its own. The outcome of
 * each load is reported to its {@link Callback} on the looper of the thread that started it.
 */
public final class Loader {

	private static final String TAG = "Loader";

	/**
	 * Something that can be loaded off the calling thread.
	 */
	public interface Loadable {
		/**
		 * Asks the load to stop; load() should return soon after.
		 */
		public void cancelLoad();

		public boolean isLoadCanceled();

		/**
		 * Performs the load, on the loader's thread.
		 */
		public void load() throws IOException, InterruptedException;
	}

	/**
	 * Told, on the looper of the starting thread, how a load ended.
	 */
	public interface Callback {
		public void onLoadCanceled(Loadable loadable);

		public void onLoadCompleted(Loadable loadable);

		public void onLoadError(Loadable loadable, IOException exception);
	}

	private final ExecutorService mExecutorService;
	private volatile Loadable mCurrentLoadable;

	public Loader(final String threadName) {
		mExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable, threadName);
			}
		});
	}

	/**
	 * Queues the load. Must be called from a thread with a looper, which receives the callback.
	 */
	public void startLoading(final Loadable loadable, final Callback callback) {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			throw new IllegalStateException("startLoading needs a thread with a Looper");
		}
		final Handler handler = new Handler(looper);
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				IOException error = null;
				mCurrentLoadable = loadable;
				try {
					if (!loadable.isLoadCanceled()) {
						loadable.load();
					}
				} catch (IOException e) {
					error = e;
				} catch (InterruptedException e) {
					// Only a cancellation interrupts a load; it is reported as cancelled below.
					Thread.interrupted();
				} catch (RuntimeException e) {
					Log.e(TAG, "Unexpected exception loading stream", e);
					error = new IOException("Unexpected " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
				} finally {
					mCurrentLoadable = null;
				}
				final IOException finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loadable.isLoadCanceled()) {
							callback.onLoadCanceled(loadable);
						} else if (finalError != null) {
							callback.onLoadError(loadable, finalError);
						} else {
							callback.onLoadCompleted(loadable);
						}
					}
				});
			}
		});
	}

	/**
	 * Cancels the running load and stops the thread; queued loads do not run.
	 */
	public void release() {
		Loadable loadable = mCurrentLoadable;
		if (loadable != null) {
			loadable.cancelLoad();
		}
		mExecutorService.shutdownNow();
	}
}
