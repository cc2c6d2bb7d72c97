/*
 * Shows timed subtitles in a TextView. addSubtitle queues them, with room for 20, and a background
 * thread started by start() takes them one at a time. It decides from the player's position when
 * to show and clear each one, and every view change is posted to the main looper. Styled text
 * comes either from the subtitle's own SpannableStringBuilder or is built from its text fragments
 * and their styles. shutdown ends the loop by interrupting and joining the thread.
 */
package com.obmelia.drm.android.reference.xoplayer.activities.helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.TextView;

import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class SubtitleHandler implements Runnable {
	private static final String TAG = SubtitleHandler.class.getSimpleName();
	private final TextView mSubtitleTextView;
	private BlockingQueue<Subtitle> mQueuedSubtitles;
	private Handler mHandler;
	private Thread mThread;
	private boolean mKeepRunning = true;
	private MediaPlayer mMediaPlayer;

	public SubtitleHandler(MediaPlayer mediaPlayer, TextView subtitleTextView) {
		mMediaPlayer = mediaPlayer;
		this.mSubtitleTextView = subtitleTextView;
		this.mQueuedSubtitles = new ArrayBlockingQueue<Subtitle>(20);
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public void start() {
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void shutdown() {
		mKeepRunning = false;
		if (mThread != null) {
			// Nulling the field first means a second shutdown call skips the interrupt and join.
			Thread t = mThread;
			mThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				// noop
			}
		}
	}

	@Override
	public void run() {

		while (true) {
			try {
				// The one-second timeout only lets the loop wake up; a null result just goes round
				// again.
				Subtitle sub = mQueuedSubtitles.poll(1000, TimeUnit.MILLISECONDS);
				if (sub != null) {
					Log.d(TAG, "Received subtitle: " + sub);
					// The clearing marker is applied at once, whatever the playback state.
					if (sub == Subtitle.NO_SUBTITLE) {
						setSubtitleText(sub);
						continue;
					}
					
					// A subtitle that arrives while the player is not playing, or whose interval
					// neither matches before(0) nor contains the position, is dropped rather than
					// re-queued.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						
						long currentPositionMs;
						if (mMediaPlayer != null) {
							currentPositionMs = mMediaPlayer.getCurrentPosition();
						} else {
							currentPositionMs = -1;
						}
						
						Interval interval = sub.getInterval();
						if (interval.before(0)) {
							setSubtitleText(sub);
							continue;
						}
						
						if (interval.contains(currentPositionMs)) {
							
							setSubtitleText(sub);
							
							// keep the subtitle shown while playback stays inside its interval
							while (interval.contains(currentPositionMs)) {
								Thread.sleep(300);
								
								if (mMediaPlayer != null) {
									currentPositionMs = mMediaPlayer.getCurrentPosition();
								} else {
									currentPositionMs = -1;
								}
							}
							
							setSubtitleText(Subtitle.NO_SUBTITLE);
						}
					}
				}
				
			} catch (InterruptedException e) {
				// shutdown clears mKeepRunning before interrupting, so the thread returns; any
				// other interrupt has its flag cleared and the loop keeps going.
				if (mKeepRunning) {
					Thread.interrupted();
					setSubtitleText(null);
					continue;
				} else {
					return;
				}
			} catch (Exception e) {
				// Any other failure only skips the current subtitle; the loop continues.
				Log.e(TAG, "Error while processing subtitle: " + e.getMessage(), e);
			}
		}
	}

	private void setSubtitleText(final Subtitle subtitle) {
		// The TextView is only touched on the main thread, so this thread hands each change over
		// through the main-looper Handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (subtitle == Subtitle.NO_SUBTITLE) {
					mSubtitleTextView.setText("");
				} else {
					setupTextView(mSubtitleTextView, subtitle);
				}
			}
		});
	}

	private void setupTextView(TextView txtSubtitle, Subtitle subtitle) {

		// A prebuilt builder is shown as it is, and the fragment styles are ignored.
		SpannableStringBuilder spannableStringBuilder = subtitle.getSpannableStringBuilder();
		if (spannableStringBuilder != null) {
			txtSubtitle.setText(spannableStringBuilder);
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder();

			String fullText = subtitle.getFullText();
			if (fullText != null) {
				ssb.append(fullText);
			}

			// Span offsets count through the full text by fragment length, plus the separator
			// before a new-line fragment, so that text has to line up with the fragments.
			int currentIndex = 0;
			// Example: fragments "Hi" (new line) and "you" give spans 0–3 and 3–6.
			for (TextFragment fragment : subtitle.getTextFragments()) {
				int length = fragment.getText().length();
				int start = currentIndex;
				int end = currentIndex + length;
				if (fragment.isNewLine()) {
					end++;
				}

				Style style = fragment.getStyle();

				if (style != null) {
					boolean makeBold = false;
					boolean makeItalic = false;

					if (style.mFontStyle != null) {
						switch (style.mFontStyle) {
						case ITALIC:
							makeItalic = true;
							break;
						}
					}
					if (style.mFontWeight != null) {
						switch (style.mFontWeight) {
						case BOLD:
							makeBold = true;
							break;
						}
					}
					if (makeBold || makeItalic) {
						// Bold and italic together give BOLD_ITALIC; NORMAL is never reached,
						// because the condition above needs at least one of them.
						ssb.setSpan(new StyleSpan(makeBold ? makeItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD : makeItalic ? Typeface.ITALIC : Typeface.NORMAL), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}

					if (style.mTextDecoration != null && !style.mTextDecoration.isEmpty()) {
						for (Style.TextDecoration td : style.mTextDecoration) {
							switch (td) {
							case LINE_THROUGH:
								ssb.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							case OVERLINE:
								// TODO FIXME overline
								ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							case UNDERLINE:
								ssb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							}

						}
					}

					// only pixel font sizes are supported
					if (style.mFontSize != null && style.mFontSize.endsWith("px")) {
						try {
							// "18px" gives 18, and the span's dip flag makes it 18 dp; "12.5px"
							// fails to parse and only logs, so no size span is set.
							int fontSize = Integer.parseInt(style.mFontSize.substring(0, style.mFontSize.length() - 2));
							ssb.setSpan(new AbsoluteSizeSpan(fontSize, true), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Error converting pixel fontSize to integer: " + style.mFontSize);
						}
					}

					if (style.mColor != null) {
						int androidColor = getAndroidColor(style.mColor);
						ssb.setSpan(new ForegroundColorSpan(androidColor), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					if (style.mBackgroundColor != null) {
						int androidColor = getAndroidColor(style.mBackgroundColor);
						ssb.setSpan(new BackgroundColorSpan(androidColor), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}

				}
				currentIndex = end;
			}

			txtSubtitle.setText(ssb);
		}
	}

	public static int getAndroidColor(String subtitleColor) {

		if (subtitleColor.startsWith("rgba(")) {
			// "rgba(255,0,0,128)" becomes argb(128,255,0,0); alpha is read as an integer from 0 to
			// 255, and a missing or non-integer part throws to the caller.
			subtitleColor = subtitleColor.substring(5, subtitleColor.endsWith(")") ? subtitleColor.length() - 1 : subtitleColor.length());
			String[] colorParts = subtitleColor.split(",");
			return Color.argb(Integer.parseInt(colorParts[3].trim()), Integer.parseInt(colorParts[0].trim()), Integer.parseInt(colorParts[1].trim()), Integer.parseInt(colorParts[2].trim()));
		} else {
			try {
				// Other forms, such as "#RRGGBB", "#AARRGGBB" or a colour name, go to
				// Color.parseColor.
				return Color.parseColor(subtitleColor);
			} catch (Exception e) {
				// unparseable colors, including "transparent", become transparent
				return Color.TRANSPARENT;
			}
		}
	}

	public void addSubtitle(Subtitle sub) {
		// ArrayBlockingQueue.add throws IllegalStateException when all 20 slots are taken, instead
		// of waiting.
		mQueuedSubtitles.add(sub);
	}

}
