/*
 * Downloads content into a local cache on background threads, reports progress to a listener, and
 * lets the caller stop a run or wait for it to end. start() spawns one thread that loads or
 * creates the cache record. It then runs a scheduler that turns each unfinished main-group track,
 * together with the track at the same position in each track group and alternate track group, into
 * a job. Each job fans its chunks out to a pool of segment tasks that all share one Downloader.
 * The download thread takes finished jobs from a bounded queue in submission order, raises the
 * progress count, and saves the record every few jobs and again at the end. The running flag, the
 * fatalError flag and thread interrupts are checked at every stage, so stop() or a used-up retry
 * budget winds down the scheduler, the job pool and the segment pool.
 */
package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheInfo.ContentChunk;
import com.obmelia.drmagent.internal.cache.CacheInfo.ContentTrack;
import com.obmelia.drmagent.internal.cache.CacheStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadAndPlayHelper
{
	private static String logTag = "DownloadAndPlayHelper";

	/**
	 * Fetches one chunk; a single instance from the factory is used by every segment task, so both
	 * methods can be called from several pool threads at once.
	 */
	public interface Downloader
	{
		public void setRateLimit(long rateLimit);

		public void download(ContentChunk chunk) throws InterruptedException, IOException;
	}

	/**
	 * Non-null while a run is active; start() does nothing while it is set, and the run clears it
	 * itself near its end, which is what join() waits for.
	 */
	private Thread downloadThread;
	/**
	 * Created afresh by each run inside start(); stop() reaches them through these fields, so they
	 * hold the latest run's pools.
	 */
	public ExecutorService jobExecutor, segmentExecutor, schedulerExecutor;
	public Future<Object> schedulerFuture;

	private DownloadProgressListener listener;
	private DRMContentFormat contentFormat;
	private DownloaderFactory sessionFactory;
	private ContentKey contentKey;
	private Downloader downloader;
	public List<Downloader> listeners = new CopyOnWriteArrayList<Downloader>();

	/**
	 * Passed to the shared downloader in the constructor and on every setRateLimit call;
	 * Long.MAX_VALUE until a limit is set.
	 */
	private long rateLimit = Long.MAX_VALUE;
	/**
	 * Failures of all segment tasks in the current run, minus those of tasks that later succeeded;
	 * reaching maxRetries sets fatalError. start() zeroes it.
	 */
	private AtomicInteger retryCount = new AtomicInteger(0);
	private int jobThreads = 2;
	private int segmentThreads = 3;
	/**
	 * Completed jobs between saves of the cache record; a value of zero or less never counts down
	 * to zero, so the record is then saved only at the end of a run.
	 */
	private int checkpointInterval = 5;
	/**
	 * Set by a segment task that used up the retry budget or by a job whose segment failed; every
	 * loop checks it and winds down.
	 */
	private boolean fatalError = false;
	/**
	 * Volatile because pool threads poll it; stop() clears it and start() sets it again.
	 */
	private volatile boolean running = true;
	private int maxRetries = 36;
	private boolean prefetchDependencies = false;
	private boolean waitBetweenRetries = false;
	private int retryDelaySeconds = 5;
	/**
	 * True when maxRetries holds a value computed from the retry delay, so later delay changes may
	 * recompute it.
	 */
	private boolean maxRetriesComputed = false;

	/**
	 * Shared by stop() and the end-of-run save, so stop()'s interrupt cannot land while the cache
	 * record is being persisted.
	 */
	private Lock stateLock = new ReentrantLock();

	public DownloadAndPlayHelper(DRMContentFormat contentFormat, DownloaderFactory sessionFactory,
		ContentKey contentKey, DownloadProgressListener listener, int segmentThreadCount,
		int jobPoolThreadCount, int checkpointInterval, boolean prefetchDependencies
	) throws IOException
	{
		this.contentFormat = contentFormat;
		this.sessionFactory = sessionFactory;
		this.contentKey = contentKey;
		this.prefetchDependencies = prefetchDependencies;
		// One downloader is created here and reused by every run; the factory is also used by each
		// run to load or create the cache record.
		this.downloader = sessionFactory.createDownloader();
		this.downloader.setRateLimit(this.rateLimit);
		this.listener = listener;
		this.jobThreads = jobPoolThreadCount;
		this.segmentThreads = segmentThreadCount;
		this.checkpointInterval = checkpointInterval;
	}

	public void setRateLimit(long rateLimit)
	{
		this.rateLimit = rateLimit;
		// Forwarded at once to the shared downloader, even while a run is in progress.
		if (this.downloader != null)
		{
			this.downloader.setRateLimit(rateLimit);
		}
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
		// Clearing the flag first means an explicit value other than 36 is kept as is. A value of
		// 36 with waiting on is replaced by the computed budget, for example (60/15)*3 = 12 for a
		// 15 s delay.
		this.maxRetriesComputed = false;
		this.computeMaxRetries();
	}

	public void setWaitBetweenRetries(boolean waitBetweenRetries)
	{
		// Only turning waiting on can change maxRetries; turning it off keeps whatever value was
		// last computed.
		this.waitBetweenRetries = waitBetweenRetries;
		this.computeMaxRetries();
	}

	public void setRetryDelaySeconds(int retryDelaySeconds)
	{
		this.retryDelaySeconds = retryDelaySeconds;
		// Clamped to 1..30 s, so the division in computeMaxRetries never sees zero: 0 or -3
		// becomes 1, and 45 becomes 30.
		if (this.retryDelaySeconds <= 0)
		{
			this.retryDelaySeconds = 1;
		}
		else if (this.retryDelaySeconds > 30)
		{
			this.retryDelaySeconds = 30;
		}

		this.computeMaxRetries();
	}

	/**
	 * Only replaces the stock default of 36 or a value computed here before, so an explicit
	 * setMaxRetries value other than 36 wins. With waiting on, the budget is about three minutes
	 * of delays: 5 s gives (60/5)*3 = 36, 30 s gives 6, 1 s gives 180, and 7 s gives (60/7)*3 = 24
	 * through integer division.
	 */
	private void computeMaxRetries()
	{
		if (this.waitBetweenRetries && (this.maxRetries == 36 || this.maxRetriesComputed))
		{
			this.maxRetries = (60 / this.retryDelaySeconds) * 3;
			this.maxRetriesComputed = true;
		}
	}

	// Cancels the scheduler and all queued jobs and reports the error, unless a shutdown was requested
	private void cancelDownload(BlockingQueue<Future> queue, Future future, DRMError drmError)
	{
		// When stop() has cleared running, it has already cancelled the work itself, so nothing is
		// cancelled or reported here and a requested stop ends without an error callback.
		if (this.running)
		{
			if (future != null)
			{
				future.cancel(true);
			}

			for (Future queued : queue)
			{
				queued.cancel(true);
			}

			if (drmError != null)
			{
				DownloadProgressListener listener = this.listener;
				if (listener != null)
				{
					listener.error(drmError);
				}
			}
		}
	}

	public void start()
	{
		// Released by whichever comes first: the cache being already complete, the first job
		// having submitted its segments, the scheduler ending, or the run ending. start() blocks
		// on it.
		final CountDownLatch started = new CountDownLatch(1);

		// A second call while a run is active does nothing.
		if (this.downloadThread == null)
		{
			// A new run starts clear of the last one's stop, fatal error and failures
			this.running = true;
			this.fatalError = false;
			this.retryCount.set(0);
			this.downloadThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Falls back to a fresh record when nothing was stored for this key.
						CacheInfo info = sessionFactory.loadCacheInfo(contentKey);
						if (info == null)
						{
							info = sessionFactory.createCacheInfo(contentKey);
						}

						int totalCount, index;
						if (info.isComplete())
						{
							// Already complete: start() is released and the thread field cleared
							// before the callbacks, and no executors are created.
							started.countDown();
							downloadThread = null;

							totalCount = info.getTotalCount();
							index = Math.round(info.getProgress());

							if (listener != null)
							{
								listener.complete(totalCount, index);
							}

							if (listener != null)
							{
								listener.stopped(totalCount, totalCount, index);
							}

							return;
						}

						// progress and index carry on from the saved record and are raised as jobs
						// complete.
						float progress = info.getProgress();
						index = info.getCompletedCount();

						if (listener != null)
						{
							listener.started(index, info.getTotalCount(), (int)progress);
						}

						final List<ContentTrack> primaryTracks = info.getMainGroup().getTracks();

						// Each iterator walks one group's tracks in step with the primary tracks,
						// so the n-th primary track is paired with the n-th track of every group;
						// groups with no tracks are left out.
						final List<ListIterator<ContentTrack>> secondaryChunkIterators = new ArrayList<ListIterator<ContentTrack>>();
						final List<ListIterator<ContentTrack>> tertiaryChunkIterators = new ArrayList<ListIterator<ContentTrack>>();

						if (info.getTrackGroups().size() > 0)
						{
							Collection<CacheInfo.TrackGroup2> trackGroups = info.getTrackGroups().values();
							for (CacheInfo.TrackGroup2 trackGroup : trackGroups)
							{
								ListIterator<ContentTrack> trackIterator = trackGroup.getTracks().listIterator();
								if (trackIterator.hasNext())
								{
									secondaryChunkIterators.add(trackIterator);
								}
							}
						}

						if (info.getAltTrackGroups().size() > 0)
						{
							Collection<CacheInfo.AltTrackGroup> altTrackGroups = info.getAltTrackGroups().values();
							for (CacheInfo.AltTrackGroup altTrackGroup : altTrackGroups)
							{
								ListIterator<ContentTrack> trackIterator = altTrackGroup.getTracks().listIterator();
								if (trackIterator.hasNext())
								{
									tertiaryChunkIterators.add(trackIterator);
								}
							}
						}

						ThreadGroup segmentDownloaderThreadGroup = new ThreadGroup("INSIDE");

						// Segment tasks from all jobs share this pool, so segmentThreads bounds
						// concurrent chunk downloads across the whole run.
						segmentExecutor = Executors.newFixedThreadPool(segmentThreads, new ThreadFactory()
								{
									int count = 0;

									@Override
									public Thread newThread(Runnable runnable)
									{
										return new Thread(segmentDownloaderThreadGroup, runnable, "INSIDE/Downloads/" + count);
									}
								});

						// Bounds how many jobs can be submitting and awaiting their segments at
						// once.
						jobExecutor = Executors.newFixedThreadPool(jobThreads, new ThreadFactory()
						{
							int count = 0;

							@Override
							public Thread newThread(Runnable runnable)
							{
								return new Thread(segmentDownloaderThreadGroup, runnable, "INSIDE/DownloadJobs/" + count);
							}
						});

						// Holds the futures of submitted jobs in submission order; with room for
						// 15, the scheduler falls back to 150 ms retries when the download loop
						// falls behind.
						final BlockingQueue<Future> tasksQueue = new ArrayBlockingQueue<Future>(15);
						schedulerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
						{
							@Override
							public Thread newThread(Runnable runnable)
							{
								return new Thread(segmentDownloaderThreadGroup, runnable, "INSIDE/DownloadScheduler");
							}
						});

						boolean saveProgress;

						try
						{
							// Opened by the download loop once it has polled the task queue
							final CountDownLatch nextTaskLatch = new CountDownLatch(1);

							// Runs ahead of the download loop, submitting one job per unfinished
							// primary track; the loop only waits for it to be done and does not
							// read its result.
							schedulerFuture = schedulerExecutor.submit(new Callable<Object>()
							{
								@Override
								public Object call() throws Exception
								{
									try
									{
										for (final ContentTrack primaryTrack : primaryTracks)
										{
											if (!DownloadAndPlayHelper.this.running)
											{
												throw new InterruptedException("Shutdown detected, throwing exception as expected");
											}
											if (DownloadAndPlayHelper.this.fatalError)
											{
												throw new InterruptedException("Fatal error detected, throwing exception as expected");
											}
											if (Thread.currentThread().isInterrupted())
											{
												throw new InterruptedException("Interrupt detected, throwing exception as expected");
											}

											// The lookahead with next() then previous() checks the
											// next track of each group without moving its
											// iterator, so the pairing below is unchanged.
											if (prefetchDependencies)
											{
												final CacheStore.ProgressFlags pFlags = new CacheStore.ProgressFlags();
												pFlags.active = false;
												pFlags.pending = false;

												final CacheStore.ProgressState pState = new CacheStore.ProgressState();
												// The combined result is not used
												boolean fullyCachedTargets = CacheStore.checkCached(primaryTrack, pState);

												ListIterator<ListIterator<ContentTrack>> tgIterator = secondaryChunkIterators.listIterator();
												while (tgIterator.hasNext())
												{
													ListIterator<ContentTrack> trackIterator = tgIterator.next();
													if (trackIterator.hasNext())
													{
														fullyCachedTargets |= CacheStore.checkCached(trackIterator.next(), pState);
														trackIterator.previous();//Reset the iterator
													}
												}

												ListIterator<ListIterator<ContentTrack>> atgIterator = tertiaryChunkIterators.listIterator();
												while (atgIterator.hasNext())
												{
													ListIterator<ContentTrack> trackIterator = atgIterator.next();
													if (trackIterator.hasNext())
													{
														fullyCachedTargets |= CacheStore.checkCached(trackIterator.next(), pState);
														trackIterator.previous();//Reset the iterator
													}
												}
											}

											// Built before the downloaded check, so each group's
											// iterator advances for every primary track, even one
											// already downloaded, keeping later pairs aligned. A
											// group that runs out of tracks contributes nothing to
											// later jobs.
											List<ContentTrack> secondaryTracksCopy = new ArrayList<ContentTrack>();
											ListIterator<ListIterator<ContentTrack>> tgIterator = secondaryChunkIterators.listIterator();
											while (tgIterator.hasNext())
											{
												ListIterator<ContentTrack> trackIterator = tgIterator.next();
												if (trackIterator.hasNext())
												{
													secondaryTracksCopy.add(trackIterator.next());
												}
											}

											List<ContentTrack> tertiaryTracksCopy = new ArrayList<ContentTrack>();
											ListIterator<ListIterator<ContentTrack>> atgIterator = tertiaryChunkIterators.listIterator();
											while (atgIterator.hasNext())
											{
												ListIterator<ContentTrack> trackIterator = atgIterator.next();
												if (trackIterator.hasNext())
												{
													tertiaryTracksCopy.add(trackIterator.next());
												}
											}

											if (!primaryTrack.downloaded)//Target not fully downloaded?
											{
												// Opened by the job once all its segment tasks are
												// submitted or submission failed.
												final CountDownLatch jobBarrier = new CountDownLatch(1);

												if (!DownloadAndPlayHelper.this.running)
												{
													throw new InterruptedException("Shutdown detected, throwing exception as expected");
												}
												if (DownloadAndPlayHelper.this.fatalError)
												{
													throw new InterruptedException("Fatal error detected, throwing exception as expected");
												}
												if (Thread.currentThread().isInterrupted())
												{
													throw new InterruptedException("Interrupt detected, throwing exception as expected");
												}

												Future jobTask = jobExecutor.submit(new DownloadJobTask(new DownloadJob(
														primaryTrack, secondaryTracksCopy, tertiaryTracksCopy), jobBarrier, segmentExecutor));

												try
												{
													// Waiting for the barrier means start() returns only
													// once the first job's segments are on the pool.
													jobBarrier.await();
													started.countDown();

													// Retried every 150 ms while the queue is full, with
													// shutdown, fatal error and interrupt checked after
													// each wait.
													while (!tasksQueue.offer(jobTask))
													{
														Thread.sleep(150);

														if (!DownloadAndPlayHelper.this.running)
														{
															throw new InterruptedException("Shutdown detected, throwing exception as expected");
														}
														if (DownloadAndPlayHelper.this.fatalError)
														{
															throw new InterruptedException("Fatal error detected, throwing exception as expected");
														}
														if (Thread.currentThread().isInterrupted())
														{
															throw new InterruptedException("Interrupt detected, throwing exception as expected");
														}
													}
												}
												catch (InterruptedException e)
												{
													// The wait throws with the interrupt flag cleared,
													// so after the job is cancelled only running or
													// fatalError can end the loop below; otherwise
													// scheduling moves on to the next track.
													jobTask.cancel(true);
												}

												if (!running)
												{
													throw new InterruptedException("Shutdown detected, throwing exception as expected");
												}
												if (fatalError)
												{
													throw new InterruptedException("Fatal error detected, throwing exception as expected");
												}
												if (Thread.currentThread().isInterrupted())
												{
													throw new InterruptedException("Interrupt detected, throwing exception as expected");
												}

												// The latch is opened once and never renewed, so
												// this holds back only the second job until the
												// loop's first pass. After that, the queue's
												// capacity is what limits the scheduler.
												nextTaskLatch.await();
											}
										}
									}
									catch (InterruptedException e)
									{
										// Shutdown, fatal error or interrupt: stop scheduling quietly
									}
									catch (DRMAgentException e)
									{
										throw e;
									}
									catch (Exception e)
									{
										// Any other failure is wrapped as
										// UNEXPECTED_CONTENT_ERROR.
										throw new DRMAgentException("Error occurred during scheduling: " + e.getMessage(),
											DRMError.UNEXPECTED_CONTENT_ERROR, e
										);
									}
									finally
									{
										// Releases start() even when no track needed downloading.
										started.countDown();
									}

									return null;
								}
							});

							int checkPoint = checkpointInterval;

							while (true)
							{
								// Ends once the scheduler has finished, by any path, and every job
								// it queued has been taken.
								if (schedulerFuture.isDone() && tasksQueue.isEmpty())
								{
									break;
								}

								if (!DownloadAndPlayHelper.this.running)
								{
									throw new InterruptedException("Shutdown detected, throwing exception as expected");
								}
								if (DownloadAndPlayHelper.this.fatalError)
								{
									throw new InterruptedException("Fatal error detected, throwing exception as expected");
								}
								if (Thread.currentThread().isInterrupted())
								{
									throw new InterruptedException("Interrupt detected, throwing exception as expected");
								}

								// A one-second poll keeps the flag checks above running even when
								// no job is ready.
								Future compFuture = tasksQueue.poll(1000, TimeUnit.MILLISECONDS);

								if (compFuture != null)
								{
									try
									{
										// get() blocks until that job finishes; jobs are taken in
										// submission order, so progress is reported in track order
										// even if a later job ends first.
										DownloadJob completedJob = (DownloadJob) compFuture.get();
										index++;
										// Shares add up per job: with shares of 2.5, four
										// completed jobs from a saved 10.0 give 20.0, reported as
										// 20 through the int cast.
										progress += completedJob.track.progressShare;

										if (listener != null)
										{
											listener.segmentDownloaded(completedJob.track.id, index, info.getTotalCount(), (int)progress);
										}

										// With checkpointInterval 5, the record is saved after the
										// 5th, 10th and 15th job of this run, and so on.
										if (--checkPoint == 0)
										{
											CacheStore.persist(info);
											checkPoint = checkpointInterval;
										}
									}
									catch (ExecutionException e)
									{
										// Opens the latch so the scheduler cannot stay parked,
										// then cancels it and every queued job before rethrowing
										// the job's own failure to the handlers below.
										nextTaskLatch.countDown();

										schedulerFuture.cancel(true);
										for (Future queued : tasksQueue)
										{
											queued.cancel(true);
										}

										throw e.getCause();
									}
									catch (Throwable e)
									{
										// An interrupt or cancellation while waiting on the job
										// also opens the latch before leaving.
										nextTaskLatch.countDown();
										throw e;
									}
								}

								// Opened after every pass, whether or not a job was taken.
								nextTaskLatch.countDown();
							}

							saveProgress = true;
						}
						catch (InterruptedException e)
						{
							// Reached on stop(), on a fatal error or on an interrupt.
							// cancelDownload reports the error only if running is still set, and
							// progress made so far is saved either way.
							cancelDownload(tasksQueue, schedulerFuture, DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
							saveProgress = true;
						}
						catch (DRMAgentException e)
						{
							// INTERRUPTED is treated like a stop: progress is saved without
							// reporting an error. Other errors are reported and the record is not
							// saved.
							if (e.getDRMError() == DRMError.INTERRUPTED)
							{
								saveProgress = true;
							}
							else
							{
								cancelDownload(tasksQueue, schedulerFuture, e.getDRMError());
								saveProgress = false;
							}
						}
						catch (Throwable e)
						{
							cancelDownload(tasksQueue, schedulerFuture, DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
							saveProgress = false;
						}
						finally
						{
							// shutdown() lets tasks that are already running finish; stop() uses
							// shutdownNow to interrupt them.
							segmentExecutor.shutdown();
							jobExecutor.shutdown();
							schedulerExecutor.shutdown();
						}

						// join() returns as soon as this is cleared, which is before the final
						// save and callbacks below.
						downloadThread = null;

						if (saveProgress)
						{
							// Holding stateLock keeps stop() from interrupting in the middle of
							// the save; an interrupt that came earlier is cleared for the save and
							// set again afterwards.
							stateLock.lock();
							try
							{
								// Save with the interrupt flag cleared, then restore it
								boolean interrupted = Thread.interrupted();
								CacheStore.persist(info);
								if (interrupted)
								{
									Thread.currentThread().interrupt();
								}
							}
							finally
							{
								stateLock.unlock();
							}

							totalCount = info.getTotalCount();
							int roundedProgress = Math.round(progress);

							// complete is sent only when the record reports completion; stopped
							// follows in every case where progress was saved.
							if (info.isComplete() && listener != null)
							{
								listener.complete(totalCount, roundedProgress);
							}

							if (listener != null)
							{
								listener.stopped(index, info.getTotalCount(), (int)progress);
							}
						}
					}
					catch (DRMAgentException e)
					{
						// Errors from loading or creating the record, or thrown by the save or the
						// callbacks, end here and are reported.
						downloadThread = null;

						if (listener != null)
						{
							listener.error(e.getDRMError());
						}
					}
					catch (Throwable e)
					{
						downloadThread = null;

						if (listener != null)
						{
							listener.error(DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
						}
					}
					finally
					{
						// Releases start() on every path, so it never stays blocked.
						started.countDown();
					}
				}
			}, "INSIDE/DownloadAndPlayThread");

			this.downloadThread.start();

			try
			{
				// Interrupting the caller only ends its wait; the run continues.
				started.await();
			}
			catch (final InterruptedException ignore)
			{
			}
		}
	}

	public void stop()
	{
		// Cleared first, so every flag check in the scheduler, jobs and segment tasks sees it.
		// Without a current run this is all stop() does, and the next start() sets running again.
		this.running = false;

		Thread thread = this.downloadThread;
		if (thread != null)
		{
			if (this.schedulerFuture != null)
			{
				this.schedulerFuture.cancel(true);
			}

			if (this.jobExecutor != null)
			{
				// shutdownNow interrupts running job and segment tasks and drops queued ones.
				this.jobExecutor.shutdownNow();
			}

			if (this.segmentExecutor != null)
			{
				this.segmentExecutor.shutdownNow();
			}

			if (this.schedulerExecutor != null)
			{
				this.schedulerExecutor.shutdownNow();
			}

			this.stateLock.lock();
			try
			{
				thread.interrupt();//Interrupt the segment download loop to enter clean-up stage
			}
			finally
			{
				this.stateLock.unlock();
			}
		}
	}

	public void join()
	{
		// Polls every 150 ms until the run clears downloadThread; an interrupt of the caller is
		// swallowed and waiting continues. With no active run it returns at once.
		if (this.downloadThread != null)
		{
			while (true)
			{
				Thread thread = this.downloadThread;
				if (thread == null)
				{
					break;
				}
				else if (thread.isAlive())
				{
					try
					{
						Thread.sleep(150);
					}
					catch (InterruptedException ie)
					{
					}
				}
			}
		}
	}

	/**
	 * A primary track plus the tracks at the same position in each group; the job task returns it
	 * so the download loop can read the track's id and progressShare.
	 */
	public static final class DownloadJob
	{
		final List<ContentTrack> secondaryTracks;
		final List<ContentTrack> tertiaryTracks;
		final ContentTrack track;

		public DownloadJob(ContentTrack track, List<ContentTrack> secondaryTracks, List<ContentTrack> tertiaryTracks)
		{
			super();
			this.secondaryTracks = secondaryTracks;
			this.tertiaryTracks = tertiaryTracks;
			this.track = track;
		}

	}

	/**
	 * Downloads one chunk, retrying failed attempts against the run-wide budget in retryCount.
	 */
	private final class SegmentDownloadTask implements Callable
	{
		private DRMContentFormat format;
		private ContentChunk chunk;

		@Override
		public Object call() throws Exception
		{
			return this.cacheWithRetries();
		}

		public SegmentDownloadTask(DRMContentFormat format, ContentChunk chunk)
		{
			this.chunk = chunk;
			this.format = format;
		}

		private ContentChunk cacheWithRetries() throws Exception
		{
			int retries = 0;
			boolean backoff = false;
			while (true)
			{
				try
				{
					if (!DownloadAndPlayHelper.this.running)
					{
						throw new InterruptedException("Shutdown detected, throwing exception as expected");
					}
					if (DownloadAndPlayHelper.this.fatalError)
					{
						throw new InterruptedException("Fatal error detected, throwing exception as expected");
					}
					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException("Interrupt detected, throwing exception as expected");
					}

					if (this.format == DRMContentFormat.SMOOTH_STREAMING)
					{
						// Smooth Streaming chunks are downloaded while holding the chunk's lockKey
						// in CacheStore. The lock is retried every 100 ms and released even when
						// the download throws.
						while (!CacheStore.tryLock(this.chunk.lockKey))
						{
							Thread.sleep(100);
						}

						try
						{
							downloader.download(this.chunk);
						}
						finally
						{
							CacheStore.unlock(this.chunk.lockKey);
						}
					}
					else
					{
						downloader.download(this.chunk);
					}

					// A task that failed twice and then succeeds removes its 2 from the shared
					// count, so only unresolved failures move toward maxRetries.
					if (backoff)
					{
						retryCount.addAndGet(-retries);//Take this task's failed attempts back out of the shared retry count
					}

					return this.chunk;
				}
				catch (final InterruptedException ie)
				{
					// Shutdown, fatal error or interrupt: the chunk is not downloaded, so the job
					// is told so, without retrying
					throw ie;
				}
				catch (final Exception e)
				{
					// Each failure counts once locally and once in the shared counter. With
					// maxRetries 36 and 35 failures already counted across tasks, the next failure
					// sets fatalError and rethrows, so the job fails and the other loops stop.
					backoff = true;
					++retries;
					int retryCtr = DownloadAndPlayHelper.this.retryCount.incrementAndGet();

					if (retryCtr >= DownloadAndPlayHelper.this.maxRetries)
					{
						DownloadAndPlayHelper.this.fatalError = true;
						throw e;
					}
					else
					{
						// Without waiting, a failed attempt is retried at once.
						if (DownloadAndPlayHelper.this.waitBetweenRetries)
						{
							// An interrupt during this wait leaves the method as
							// InterruptedException too.
							Thread.sleep(DownloadAndPlayHelper.this.retryDelaySeconds * 1000);
						}
					}
				}
			}
		}
	}

	//Downloads all segments associated with the download target and waits for completion of all downloads
	public final class DownloadJobTask implements Callable
	{
		/**
		 * Opened once all segment tasks are submitted, or when submission throws, which releases
		 * the scheduler.
		 */
		private CountDownLatch readyLatch;
		private DownloadJob job;
		private ExecutorService executor;

		@Override
		public Object call() throws Exception
		{
			return this.downloadAllSegments();
		}

		public DownloadJobTask(DownloadJob job, CountDownLatch readyLatch, ExecutorService executor)
		{
			this.job = job;
			this.readyLatch = readyLatch;
			this.executor = executor;
		}

		private DownloadJob downloadAllSegments() throws Exception
		{
			// Holds the primary track's lockKey for the whole job, retried every 100 ms and
			// released in the finally below; an interrupt while waiting becomes
			// UNEXPECTED_CONTENT_ERROR.
			while (!CacheStore.tryLock(job.track.lockKey))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					throw new DRMAgentException("Interrupted while waiting: " + e.getMessage(),
						DRMError.UNEXPECTED_CONTENT_ERROR, e
					);
				}
			}

			try
			{
				List<Future> segments = new ArrayList<Future>();

				try
				{
					// Every chunk of the primary, secondary and tertiary tracks is submitted
					// before any is awaited, so they download in parallel on the shared segment
					// pool.
					for (ContentChunk segment : this.job.track.chunks)
					{
						Future seg = this.executor.submit(new SegmentDownloadTask(contentFormat, segment));
						segments.add(seg);
					}

					for (ContentTrack secondaryTrack: this.job.secondaryTracks)
					{
						for (ContentChunk segment : secondaryTrack.chunks)
						{
							Future seg = this.executor.submit(new SegmentDownloadTask(contentFormat, segment));
							segments.add(seg);
						}
					}

					for (ContentTrack tertiaryTrack: this.job.tertiaryTracks)
					{
						for (ContentChunk segment : tertiaryTrack.chunks)
						{
							Future seg = this.executor.submit(new SegmentDownloadTask(contentFormat, segment));
							segments.add(seg);
						}
					}
				}
				catch (Throwable t)
				{
					// Opening the latch even on failure, such as a rejected submit once the pool
					// is shut down, keeps the scheduler from waiting forever.
					this.readyLatch.countDown();
					throw t;
				}

				try
				{
					this.readyLatch.countDown();

					if (!DownloadAndPlayHelper.this.running)
					{
						throw new InterruptedException("Shutdown detected, throwing exception as expected");
					}
					if (DownloadAndPlayHelper.this.fatalError)
					{
						throw new InterruptedException("Fatal error detected, throwing exception as expected");
					}
					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException("Interrupt detected, throwing exception as expected");
					}

					// Futures are awaited in submission order; the flag checks before each wait
					// let a stop or fatal error end the job between segments.
					for (Future f : segments)
					{
						if (!DownloadAndPlayHelper.this.running)
						{
							throw new InterruptedException("Shutdown detected, throwing exception as expected");
						}
						if (DownloadAndPlayHelper.this.fatalError)
						{
							throw new InterruptedException("Fatal error detected, throwing exception as expected");
						}
						if (Thread.currentThread().isInterrupted())
						{
							throw new InterruptedException("Interrupt detected, throwing exception as expected");
						}

						try
						{
							f.get();
						}
						catch (ExecutionException e)
						{
							// One failed segment fails the whole run: fatalError stops the
							// scheduler, the download loop and other segment tasks, and this job's
							// remaining segments are cancelled.
							DownloadAndPlayHelper.this.fatalError = true;

							for (Future ft : segments)
							{
								ft.cancel(true);
							}

							// A checked or runtime cause is rethrown as is; any other Throwable is
							// wrapped.
							if (e.getCause() instanceof Exception)
							{
								throw (Exception)e.getCause();
							}

							throw new DRMAgentException("Error occurred while retrieving target: " + e.getCause().getMessage(),
							DRMError.UNEXPECTED_CONTENT_ERROR, e.getCause());
						}
					}

					// Tracks are marked downloaded only after every segment succeeded; the
					// scheduler skips primary tracks marked this way.
					this.job.track.downloaded = true;
					for (ContentTrack secondaryTrack : job.secondaryTracks)
					{
						secondaryTrack.downloaded = true;
					}

					for (ContentTrack tertiaryTrack : job.tertiaryTracks)
					{
						tertiaryTrack.downloaded = true;
					}
				}
				catch (InterruptedException e)
				{
					// Stops this job's outstanding segments. The job is not counted as downloaded.
					for (Future ft : segments)
					{
						ft.cancel(true);
					}
					throw e;
				}
			}
			finally
			{
				// Released on every path once the lock was taken, including failures and
				// interrupts.
				CacheStore.unlock(this.job.track.lockKey);
			}

			return this.job;
		}
	}
}
