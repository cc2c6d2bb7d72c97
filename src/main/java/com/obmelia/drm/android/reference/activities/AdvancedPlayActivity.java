/*
 * Presents per-content playback and download options for a DRM-protected item, then hands the
 * chosen settings either to a license-acquisition screen or to a bound download service.
 * onDRMContentInstanceCreatedInternal builds the whole form once the content object arrives: it
 * resets the selection fields, shows only the rows that offer a real choice, and wires listeners
 * that write the user's picks into those fields. The play button reads the fields in
 * initiatePlayback and the download button reads them in initiateDownload; both can first clear
 * cached data. Video quality levels are chosen in a popup list whose checkboxes edit the shared
 * selected-levels list. Download & play mode swaps the single audio and subtitle spinners for
 * multi-selection ones, which cache info loaded off the UI thread may prefill.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.DRMContent.AudioTrack;
import com.obmelia.drmagent.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.HDMIControl;

import java.util.ArrayList;
import java.util.List;

public class AdvancedPlayActivity extends AbstractDRMActivity implements PopupWindow.OnDismissListener
{
	/**
	 * Row backgrounds in the quality popup: the selected color marks the row last tapped, held in
	 * mSelectedVideoQualityLevel, and every other row gets the unselected color.
	 */
	private static final int ROW_BKGD_COLOR_UNSELECTED = Color.parseColor("#39454c");
	private static final int ROW_BKGD_COLOR_SELECTED = Color.parseColor("#232B2F");
	/**
	 * Single-choice audio track used when download & play is off; null means no choice, and the
	 * copied PlaybackInfo value is kept.
	 */
	private AudioTrack mSelectedAudioTrack;
	private AudioQualityLevel mSelectedAudioQualityLevel;
	/**
	 * The row highlighted in the quality popup, which the up and down buttons move; cache info can
	 * also set it.
	 */
	private VideoQualityLevel mSelectedVideoQualityLevel;
	private HDMIControl mSelectedHDMIControl;
	private SubtitleTrack mSelectedSubtitleTrack;

	private boolean mSupportsDownloadAndPlay = false;
	private CheckBox mAudioOnlyVideoQualityLevelCheckBox;
	/**
	 * Checked video quality levels. The list is filled with every level when there is more than
	 * one, replaced by the audio-only sentinel while that box is checked, and reduced to the
	 * cached level when cache info is found. initiateDownload uses only its first entry.
	 */
	private List<VideoQualityLevel> mSelectedVideoQualityLevels = new ArrayList<VideoQualityLevel>();
	private PopupWindow mPopupWindow;
	private CheckBox mDownloadPlayCheckbox;
	private CheckBox mEnableSideloadedSubtitleCheckbox;
	private boolean mEnableSideloadedSubtitle = false;
	/**
	 * Mirrors the download & play checkbox and decides whether playback and download read the
	 * multi-selection spinners or the single choices.
	 */
	private boolean mEnableDownloadAndPlay = false;

	private Button mDownloadButton;
	/**
	 * Multi-selection spinners are assigned only when the content offers a choice (audio: more
	 * than one track; subtitles: at least one). Otherwise they stay null, which every reader
	 * checks.
	 */
	public MultiSelectionSpinner mAudioTrackMultiSelectionSpinner;
	public MultiSelectionSpinner mSubtitleTrackMultiSelectionSpinner;
	private CheckBox mEnableOffLineModeCheckbox;
	private CheckBox mEnableClearCacheCheckbox;
	private View.OnClickListener onClickListener;
	/**
	 * list, upButton and downButton are set each time the popup opens and read by onClickListener.
	 */
	private ListView list;
	private View downButton;
	private View upButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The reorder listener is built before any popup exists and reads list, upButton and
		// mSelectedVideoQualityLevel, which initiatePopUp sets. Any view other than upButton is
		// handled as a move down.
		onClickListener = new OnClickListener() {
			public void onClick(View view) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<VideoQualityLevel> listAdapter = (ArrayAdapter<VideoQualityLevel>) list.getAdapter();
				// Moving up swaps the highlighted entry with the one above it by removing the
				// upper neighbour and reinserting it after. With [A,B,C] and B highlighted, A is
				// removed to give [B,C], then reinserted at 1 to give [B,A,C]. Starting at 1 means
				// the first entry never moves up.
				if(view == upButton) {								
					for(int i=1;i<listAdapter.getCount();i++) {
						if(listAdapter.getItem(i)==mSelectedVideoQualityLevel) {
							VideoQualityLevel auxItem = listAdapter.getItem(i-1);
							listAdapter.remove(auxItem);
							listAdapter.insert(auxItem,  i);
							listAdapter.notifyDataSetChanged();
							break;
						}
					}	
				} else {
					// Moving down removes the highlighted entry and reinserts it one place later.
					// With [A,B,C] and B highlighted, B is removed to give [A,C], then inserted at
					// 2 to give [A,C,B]. Stopping one short of the end keeps the last entry in
					// place; matching is by reference.
					for(int i=0;i<listAdapter.getCount()-1;i++) {
						if(listAdapter.getItem(i)==mSelectedVideoQualityLevel) {
							VideoQualityLevel auxItem = listAdapter.getItem(i);
							listAdapter.remove(auxItem);
							listAdapter.insert(auxItem, i+1);
							listAdapter.notifyDataSetChanged();
							break;
						}
					}					
				}
			}
		};
				
		// Only the layout is set here; the form is filled once the DRM content instance is
		// delivered to onDRMContentInstanceCreatedInternal.
		setContentView(R.layout.advanced_play);
	}

	/**
	 * Builds the option form for the opened content. For null content it shows an error dialog,
	 * and confirming that dialog finishes the activity.
	 */
	@Override
	public void onDRMContentInstanceCreatedInternal(final DRMContent drmContent)
	{
		// If DRM content is NULL, don't show the settings, show an error dialog instead.
		if (drmContent == null)
		{
			Log.e(TAG, "Error while opening content, DRMContent is NULL in onDRMContentInstanceCreatedInternal()");

			showGeneralErrorDialog();

			return;
		}

		// Every selection is reset on each call, so choices tied to earlier content do not carry
		// into the values read by initiatePlayback and initiateDownload.
		mSelectedAudioTrack = null;
		mSelectedSubtitleTrack = null;
		mSelectedVideoQualityLevels.clear();
		mSelectedAudioQualityLevel = null;
		mSelectedHDMIControl = null;
		mEnableDownloadAndPlay = false;
		
		// Populate the audio tracks, they all start hidden, we'll make them visible later if needed.
		final List<AudioTrack> audioTracks = drmContent.getAudioTracks();

		// A single audio track leaves nothing to choose, so every audio row stays hidden and
		// mSelectedAudioTrack stays null.
		boolean haveAudioSelectables = audioTracks.size() > 1;

		TableRow audioSelectionTextTableRow = (TableRow) findViewById(R.id.audioSelectionTextTableRow);
		audioSelectionTextTableRow.setVisibility(View.GONE);

		final TableRow audioTrackTableRow = (TableRow) findViewById(R.id.audioTrackTableRow);
		audioTrackTableRow.setVisibility(View.GONE);

		final TableRow audioQualityLevelTableRow = (TableRow) findViewById(R.id.audioQualityLevelTableRow);
		audioQualityLevelTableRow.setVisibility(View.GONE);

		final TableRow audioTrackMultiTableRow = (TableRow) findViewById(R.id.audioTrackMultiTableRow);
		audioTrackMultiTableRow.setVisibility(View.GONE);

		// Populate the audio track selection only if we have more than one audio track.
		if (haveAudioSelectables)
		{
			audioTrackTableRow.setVisibility(View.VISIBLE);

			final ArrayAdapter<CharSequence> audioTrackArrayAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);

			// Force the display of the first audiotrack.
			final Spinner audioTrackSpinner = (Spinner) findViewById(R.id.audioTrackSpinner);

			// The first track is chosen up front, matching the spinner's initial position before
			// any selection event.
			mSelectedAudioTrack = audioTracks.get(0);

			List<String> audioTrackStrings = Tools.getAudioTrackStrings(audioTracks);

			audioTrackArrayAdapter.addAll(audioTrackStrings);

			audioTrackArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			audioTrackSpinner.setAdapter(audioTrackArrayAdapter);

			mAudioTrackMultiSelectionSpinner = (MultiSelectionSpinner) findViewById(R.id.audioTrackMultiSelectionSpinner);
			mAudioTrackMultiSelectionSpinner.setAtLeastOneMustBeSelected(true);
			// The multi-selection spinner gets the same strings in the same order, so its indices
			// map directly into audioTracks in initiateDownload and initiatePlayback. At least one
			// track must stay selected.
			mAudioTrackMultiSelectionSpinner.setItems(audioTrackStrings);

			final Spinner audioQualityLevelSpinner = (Spinner) findViewById(R.id.audioQualityLevelSpinner);

			final ArrayAdapter<CharSequence> audioQualityLevelArrayAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);
			audioQualityLevelArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			audioQualityLevelSpinner.setAdapter(audioQualityLevelArrayAdapter);

			// The quality spinner's position is used as an index into the levels of the chosen
			// track, so adapter entries must be added in the same order as that list.
			audioQualityLevelSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
				{
					mSelectedAudioQualityLevel = mSelectedAudioTrack.getAudioQualityLevels().get(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter)
				{
				}
			});

			// Setup the change listener, this allows to have extra actions when the user change the
			// current audio track selected. 
			audioTrackSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
				{
					// Keeps the multi-selection spinner in step with the single spinner, so
					// switching to download & play starts from the track picked here.
					mAudioTrackMultiSelectionSpinner.setSelection(position);
					// Changed audio track selected.
					mSelectedAudioTrack = audioTracks.get(position);

					// The row is hidden, the adapter cleared and the chosen level dropped first, so a
					// track with a single quality level keeps nothing left over from the previous
					// track.
					audioQualityLevelTableRow.setVisibility(View.GONE);
					audioQualityLevelArrayAdapter.clear();
					mSelectedAudioQualityLevel = null;

					// For a track with a single quality level, the row stays hidden and
					// mSelectedAudioQualityLevel stays null, so initiatePlayback sets no audio
					// quality level.
					AudioTrack audioTrack = audioTracks.get(position);

					// If we have more than one audio quality level available, we show the audio quality
					// selection.
					if (audioTrack.mAudioQualityLevels.size() > 1)
					{
						for (AudioQualityLevel audioQualityLevel : audioTrack.mAudioQualityLevels)
						{
							// Entries are bit rates in the track's list order, which keeps the
							// spinner position valid as an index in the quality listener.
							audioQualityLevelArrayAdapter.add(audioQualityLevel.mBitRate + "");
						}

						audioQualityLevelArrayAdapter.notifyDataSetChanged();

						audioQualityLevelTableRow.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter)
				{
				}
			});
		}

		if (haveAudioSelectables)
		{
			audioSelectionTextTableRow.setVisibility(View.VISIBLE);
		}

		// Populate the video tracks, they all start hidden, they'll  be made visible if needed.
		boolean haveVideoSelectables = false;

		TableRow videoSelectionTextTableRow = (TableRow) findViewById(R.id.videoSelectionTextTableRow);
		videoSelectionTextTableRow.setVisibility(View.GONE);

		TableRow videoQualityLevelTableRow = (TableRow) findViewById(R.id.videoQualityLevelTableRow);
		videoQualityLevelTableRow.setVisibility(View.GONE);

		final List<VideoQualityLevel> videoQualityLevels = drmContent.getVideoQualityLevels();

		final Spinner videoQualityLevelSpinner = (Spinner) findViewById(R.id.videoQualityLevelSpinner);

		// With zero or one level there is nothing to choose: the row stays hidden and the selected
		// list stays empty, so initiatePlayback leaves the enabled video tracks untouched.
		if (videoQualityLevels.size() > 1)
		{
			mSelectedVideoQualityLevels.addAll(videoQualityLevels);

			haveVideoSelectables = true;

			videoQualityLevelTableRow.setVisibility(View.VISIBLE);

			// A touch on the spinner opens the custom checkbox popup instead of the spinner's own
			// dropdown. Returning true for ACTION_DOWN consumes the touch, so the normal dropdown
			// does not open.
			videoQualityLevelSpinner.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// The popup edits mSelectedVideoQualityLevels in place, so the checks made
						// there are what playback and download read later.
						initiatePopUp(videoQualityLevelSpinner, videoQualityLevels, mSelectedVideoQualityLevels);

						return true;
					}

					return false;
				}
			});
		}

		TableRow videoSelectorTableRow = (TableRow) findViewById(R.id.videoSelectorTableRow);
		videoSelectorTableRow.setVisibility(View.GONE);

		if (haveVideoSelectables)
		{
			videoSelectionTextTableRow.setVisibility(View.VISIBLE);
		}

		TableRow audioOnlyQualityLevelTableRow = (TableRow) findViewById(R.id.audioOnlyVideoQualityLevelTableRow);
		audioOnlyQualityLevelTableRow.setVisibility(View.GONE);

		// If the content is smooth streaming, and the runtime supports audio only layouts than show, otherwise hide.
		if (drmContent.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING
				&& DRMFusionAgentReferenceApplication.sSupportsAudioOnlySmoothStreaming)
		{
			// The audio-only row appears only for Smooth Streaming when the application flag
			// allows it. Otherwise mAudioOnlyVideoQualityLevelCheckBox stays null, which the
			// cache-info code checks.
			audioOnlyQualityLevelTableRow.setVisibility(View.VISIBLE);

			// Enable/disable the video quality spinner.
			mAudioOnlyVideoQualityLevelCheckBox = (CheckBox) findViewById(R.id.audioOnlyVideoQualityLevelLabelCheckBox);
			mAudioOnlyVideoQualityLevelCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Checking audio-only disables the quality spinner and replaces the selection
					// with the single audio-only sentinel. Unchecking restores every level, or
					// leaves the list empty when the content has one level or none, matching the
					// initial state.
					videoQualityLevelSpinner.setEnabled(!isChecked);

					mSelectedVideoQualityLevels.clear();

					if (isChecked)
					{
						mSelectedVideoQualityLevels.add(DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL);
					}
					else if (videoQualityLevels.size() > 1)
					{
						mSelectedVideoQualityLevels.addAll(videoQualityLevels);
					}
				}
			});
		}

		final List<SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();

		// Unlike audio, a single subtitle track is enough to show the selectors, because the added
		// None entry makes at least two choices.
		final boolean haveSubtitleSelectables = subtitleTracks.size() > 0;

		TableRow subtitleSelectionTextTableRow = (TableRow) findViewById(R.id.subtitleSelectionTextTableRow);

		mEnableSideloadedSubtitleCheckbox = (CheckBox) findViewById(R.id.enableSideloadedSubtitlesCheckBox);
		// The sideloaded subtitle checkbox starts enabled and stays so while None is selected;
		// initiatePlayback honours it only while enabled.
		mEnableSideloadedSubtitleCheckbox.setEnabled(true);
		mEnableSideloadedSubtitleCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mEnableSideloadedSubtitle = isChecked;
			}
		});

		final TableRow subtitleTableRow = (TableRow) findViewById(R.id.subtitleSpinnerTableRow);
		subtitleTableRow.setVisibility(View.GONE);

		final TableRow subtitleTrackMultiTableRow = (TableRow) findViewById(R.id.subtitleMultiSelectSpinnerTableRow);
		subtitleTrackMultiTableRow.setVisibility(View.GONE);

		if (haveSubtitleSelectables)
		{
			subtitleTableRow.setVisibility(View.VISIBLE);

			final ArrayAdapter<CharSequence> subtitleTrackArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);

			subtitleTrackArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			List<String> subtitleTrackStrings = new ArrayList<String>();
			// Add the none option.
			subtitleTrackStrings.add("None");

			// None sits at position 0 in both spinners, so every real track index is shifted by
			// one: position 2 means subtitleTracks.get(1).
			subtitleTrackStrings.addAll(Tools.getSubtitleTracksString(subtitleTracks));
			subtitleTrackArrayAdapter.addAll(subtitleTrackStrings);

			final Spinner subtitleSpinner = (Spinner) findViewById(R.id.subtitleSpinner);
			subtitleSpinner.setAdapter(subtitleTrackArrayAdapter);

			mSubtitleTrackMultiSelectionSpinner = (MultiSelectionSpinner) findViewById(R.id.subtitleTrackMultiSelectionSpinner);
			mSubtitleTrackMultiSelectionSpinner.setAtLeastOneMustBeSelected(true);
			mSubtitleTrackMultiSelectionSpinner.setEnableNoneValue(true);
			// The multi spinner shares this list, including None at position 0, which the readers
			// skip when mapping indices back to tracks.
			mSubtitleTrackMultiSelectionSpinner.setItems(subtitleTrackStrings);

			// Subtitle selection
			subtitleSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
				{
					// Index 0 is "none", everything else has to be subtracted by one when getting it from the subtitleTracks list.
					if (position == 0)
					{
						mSelectedSubtitleTrack = null;
						mEnableSideloadedSubtitleCheckbox.setEnabled(true);
					}
					else
					{
						// Changed subtitle track selected.
						mSelectedSubtitleTrack = subtitleTracks.get(position - 1);
						// Choosing an embedded track disables the sideloaded checkbox, so
						// sideloaded subtitles are not requested together with a selected track in
						// single-track mode.
						mEnableSideloadedSubtitleCheckbox.setEnabled(false);
					}

					// Mirrors the single pick into the multi-selection spinner, as the audio
					// listener does.
					mSubtitleTrackMultiSelectionSpinner.setSelection(position);
				};

				@Override
				public void onNothingSelected(AdapterView<?> adapter)
				{
				};
			});
		}

		if (haveSubtitleSelectables)
		{
			subtitleSelectionTextTableRow.setVisibility(View.VISIBLE);
		}

		// Download & Play

		TableRow downloadAndPlayTextTableRow = (TableRow) findViewById(R.id.downloadPlayTextTableRow);
		downloadAndPlayTextTableRow.setVisibility(View.GONE);

		TableRow enableDownloadAndPlayTableRow = (TableRow) findViewById(R.id.enableDownloadAndPlayTableRow);
		enableDownloadAndPlayTableRow.setVisibility(View.GONE);

		mDownloadPlayCheckbox = (CheckBox) findViewById(R.id.enableDownloadAndPlayCheckBox);
		// Disabled by default. It is enabled only below for supported formats, or by
		// downloadServiceConnected when no download is running.
		mDownloadPlayCheckbox.setEnabled(false);

		// supportsDownloadAndPlay returns true only for the same four formats handled in the
		// switch below, and only for non-live sources with an http-prefixed scheme.
		mSupportsDownloadAndPlay = supportsDownloadAndPlay(drmContent);

		// Only supports download and play for certain formats.
		if (mSupportsDownloadAndPlay)
		{
			switch (drmContent.getDRMContentFormat())
			{
				case MPEG_DASH:
				case HTTP_LIVE_STREAMING:
				case SMOOTH_STREAMING:
				case PIFF:
					downloadAndPlayTextTableRow.setVisibility(View.VISIBLE);
					enableDownloadAndPlayTableRow.setVisibility(View.VISIBLE);

					mDownloadPlayCheckbox.setEnabled(true);
					mDownloadPlayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// This flag is what initiatePlayback and initiateDownload consult; the
							// row swaps below only change which selector the user sees.
							mEnableDownloadAndPlay = isChecked;
							// If download is enabled, the multi selection spinners replace the single selection ones.
							if (haveAudioSelectables)
							{
								if (isChecked)
								{
									audioTrackMultiTableRow.setVisibility(View.VISIBLE);
									audioTrackTableRow.setVisibility(View.GONE);
								}
								else
								{
									// This is done so that both selectables always have the same visibility depending on the download & play isChecked status.
						        	audioTrackMultiTableRow.setVisibility(View.GONE);
						        	audioTrackTableRow.setVisibility(View.VISIBLE);						        	
								}
							}
							if (haveSubtitleSelectables)
							{
								if (isChecked)
								{
									subtitleTrackMultiTableRow.setVisibility(View.VISIBLE);
									subtitleTableRow.setVisibility(View.GONE);
								}
								else
								{
									// This is done so that both selectables always have the same visibility depending on the download & play isChecked status.
									subtitleTrackMultiTableRow.setVisibility(View.GONE);
									subtitleTableRow.setVisibility(View.VISIBLE);
								}
							}

							if(isChecked)
							{
								// Checking the box starts a cache lookup so an earlier download's
								// track choices can be prefilled. Unchecking leaves the current
								// selections as they are.
								getCacheInfoAndUpdateUIAsyncIfNeeded(drmContent);
							}
						}
					});
					break;
			}
		}

		TableRow miscellaneousTextTableRow = (TableRow) findViewById(R.id.miscellaneousTextTableRow);
		miscellaneousTextTableRow.setVisibility(View.GONE);

		boolean haveMiscellaneousSelectables = false;

		// If the content is protected, show the HDMI control, otherwise hide.
		if (drmContent.isProtected())
		{
			haveMiscellaneousSelectables = true;

			Spinner hdmiControlSpinner = (Spinner) findViewById(R.id.hdmiControlSpinner);
			hdmiControlSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
				{
					// The position is used as an index into HDMIControl.values(), so the spinner
					// entries must be listed in the enum's declaration order; position 1 picks the
					// second constant.
					mSelectedHDMIControl = HDMIControl.values()[position];
				}

				public void onNothingSelected(AdapterView<?> adapter)
				{
				}
			});
		}
		else
		{
			TableRow hdmiControlTableRow = (TableRow) findViewById(R.id.hdmiControlTableRow);
			hdmiControlTableRow.setVisibility(View.GONE);
		}

		// Show the miscellaneous text table row if any of the items shown under it are displayed.
		if (haveMiscellaneousSelectables)
		{
			miscellaneousTextTableRow.setVisibility(View.VISIBLE);
		}

		// Disable/enable all the download buttons if the checkbox is enabled. Downloading in offline mode is not supported.
		mEnableOffLineModeCheckbox = (CheckBox) findViewById(R.id.enableOfflineModeCheckBox);
		mEnableOffLineModeCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isOfflineMode)
			{
				// The button is shown only when download & play is supported and the box is
				// unchecked; supported content with offline mode checked hides it.
				mDownloadButton.setVisibility(mSupportsDownloadAndPlay && !isOfflineMode ? View.VISIBLE : View.GONE);
			}
		});

		// Enable the play button.
		mEnableClearCacheCheckbox = (CheckBox) findViewById(R.id.enableClearCacheCheckBox);

		Button playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mEnableClearCacheCheckbox.isChecked()) {
					Log.d(TAG, "Clearing of Cached data for Content: "+getDRMContent().getOriginalContentURI());
					getDRMContent().clearCachedData();				
				}

				// initiatePlayback finishes this activity after launching the next screen.
				initiatePlayback(getIntent());
			}
		});

		// The download button is visible only when download & play is supported and the agent is not in offline mode.
		mDownloadButton = (Button) findViewById(R.id.downloadButton);
		mDownloadButton.setVisibility(View.GONE);
		// The initial visibility follows the agent configuration's offline flag rather than the
		// checkbox; the offline checkbox listener adjusts it afterwards.
		if (mSupportsDownloadAndPlay && !getDRMAgent().getDRMAgentConfiguration().isOfflineMode())
		{
			mDownloadButton.setVisibility(View.VISIBLE);

			mDownloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mEnableClearCacheCheckbox.isChecked()) {
						Log.d(TAG, "Clearing of Cached data for Content: "+getDRMContent().getOriginalContentURI());
						getDRMContent().clearCachedData();				
					}

					// initiateDownload only shows a toast and returns when download & play is not
					// checked.
					initiateDownload();
					// The activity closes right after handing the request to the download service,
					// and stays open when download & play is not checked.
					if (mEnableDownloadAndPlay)
					{
						finish();
					}
				}
			});

			// If the service is already bound, the controls are disabled while a download is
			// running. When binding completes later instead, downloadServiceConnected enables them
			// if nothing is downloading.
			if (mDownloadServiceBound)
			{
				boolean activelyDownloading = mDownloadService.isActivelyDownloading();

				mDownloadButton.setEnabled(!activelyDownloading);
				mDownloadPlayCheckbox.setEnabled(!activelyDownloading);
			}
		}

		// The dialog can be dismissed.
		dismissLoadingDialog();
	}

	/**
	 * Looks up the download manager's cache record for the content's original URI off the UI
	 * thread, behind a non-cancelable progress dialog. When cached data exists, it prefills the
	 * video, audio and subtitle selections from that record.
	 */
	private void getCacheInfoAndUpdateUIAsyncIfNeeded(final DRMContent drmContent) 
	{
		
		new AsyncTask<Void, Void, DRMCacheInfo>() {
			private ProgressDialog mProgressDialog;

			@Override
			protected DRMCacheInfo doInBackground(Void... params) {
				DRMCacheInfo dcInfo = null;
				// A cache state of NONE leaves the result null, which onPostExecute treats as
				// nothing to prefill.
				if(getDRMAgent().getDownloadManager().getCacheState(drmContent.getOriginalContentURI()) != DRMCacheState.NONE) {
					dcInfo = getDRMAgent().getDownloadManager().retrieveDRMCacheInfo(drmContent.getOriginalContentURI());
				} 
				return dcInfo;
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(AdvancedPlayActivity.this);
				mProgressDialog.setMessage("Loading cache info...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(DRMCacheInfo cacheInfo) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				if(cacheInfo != null) {
					
					if(null != mAudioOnlyVideoQualityLevelCheckBox) {
						// Unchecking audio-only first matters: its listener clears and refills
						// mSelectedVideoQualityLevels, so running it after the lines below would
						// overwrite the cached level.
						mAudioOnlyVideoQualityLevelCheckBox.setChecked(false);
					}
					
					
					// The cached level becomes both the highlighted popup row and the only checked
					// level, so a later download or playback uses exactly that level.
					mSelectedVideoQualityLevel = cacheInfo.getCachedVideoQualityLevel();
					
					mSelectedVideoQualityLevels.clear();
					mSelectedVideoQualityLevels.add(cacheInfo.getCachedVideoQualityLevel());
					
					
					// The counts repeat the conditions under which the multi-selection spinners
					// were created, so a null spinner is never touched. Subtitle prefill also
					// needs at least one cached subtitle track.
					if (drmContent.getAudioTracks().size() > 1) {
						mAudioTrackMultiSelectionSpinner.setSelection(Tools.getAudioTrackStrings(cacheInfo.getCachedAudioTracks()));
					}
					if (drmContent.getSubtitleTracks().size()>0 && !cacheInfo.getCachedSubtitleTracks().isEmpty()) {
						mSubtitleTrackMultiSelectionSpinner.setSelection(Tools.getSubtitleTracksString(cacheInfo.getCachedSubtitleTracks()));
					}
				}
			}
			
		}.execute();
	}

	/**
	 * Shows a general dialog indicating that there was an error with the DRM.
	 */
	private void showGeneralErrorDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getText(R.string.dialog_title));

		alertDialog.setMessage(getText(R.string.dialog_text_general_drm_error));

		// The dialog is non-cancelable, so the only way out is OK, which finishes the activity.
		alertDialog.setCancelable(false);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.dialog_button_ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});

		alertDialog.show();
	}

	/**
	 * Returns true only for PIFF, HLS, Smooth Streaming or DASH content whose original URI scheme
	 * starts with "http" and which is not live. Non-live DASH over https passes; a live HLS stream
	 * or a file URI does not.
	 */
	private boolean supportsDownloadAndPlay(DRMContent drmContent)
	{
		switch (drmContent.getDRMContentFormat())
		{
			case PIFF:
			case HTTP_LIVE_STREAMING:
			case SMOOTH_STREAMING:
			case MPEG_DASH:
				if (drmContent.getOriginalContentURI().getScheme().startsWith("http")
						&& !drmContent.isLive())
				{
					return true;
				}
				break;

			default:
				break;
		}

		return false;
	}

	/**
	 * Starts a download request.
	 */
	private void initiateDownload()
	{
		// Downloading requires the download & play checkbox; otherwise the user gets a toast and
		// nothing is requested.
		if (!mEnableDownloadAndPlay)
		{
			Toast.makeText(this, "Download & Play initiated but download is not enabled", Toast.LENGTH_LONG).show();

			return;
		}

		DRMContent drmContent = getDRMContent();

		List<VideoQualityLevel> videoQualityLevels = drmContent.getVideoQualityLevels();

		// The content's first level is the default, overridden by the first checked level. Levels
		// [L1,L2,L3] start all checked; unchecking L1 leaves [L2,L3], so L2 is downloaded. With no
		// levels and nothing checked the level is null, and with audio-only checked the sentinel
		// is passed.
		VideoQualityLevel videoQualityLevel = null;

		if (!videoQualityLevels.isEmpty())
		{
			videoQualityLevel = videoQualityLevels.get(0);
		}

		if (mSelectedVideoQualityLevels != null && !mSelectedVideoQualityLevels.isEmpty())
		{
			videoQualityLevel = mSelectedVideoQualityLevels.get(0);
		}

		List<AudioTrack> audioTracks = drmContent.getAudioTracks();

        // Selected indices are mapped back to the content's audio tracks in the order returned.
        // With no spinner (one track or none) or an empty selection, every content track is
        // requested.
        if(mAudioTrackMultiSelectionSpinner != null) {
        	List<Integer> selectedIndicies = mAudioTrackMultiSelectionSpinner.getSelectedIndicies();
        	if(selectedIndicies.size() > 0) {
    	    	List<AudioTrack> selectedAudioTracks = new ArrayList<AudioTrack>();
    	    	for(Integer aSelectedIndex: selectedIndicies) {
    	    		selectedAudioTracks.add(audioTracks.get(aSelectedIndex));
    	    	}
    	    	audioTracks = selectedAudioTracks;
        	}
        }

		List<SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();
		// Subtitle indices are shifted by one because of the None entry, so a selection of [0,2]
		// yields only subtitleTracks.get(1). No spinner or no selection empties the list, so no
		// subtitles are requested.
		if(mSubtitleTrackMultiSelectionSpinner != null) {
        	List<Integer> selectedIndicies = mSubtitleTrackMultiSelectionSpinner.getSelectedIndicies();
        	if(selectedIndicies.size() > 0) {
        		List<SubtitleTrack> selectedSubtitleTracks = new ArrayList<SubtitleTrack>();
				for(Integer selectedIndex: selectedIndicies) {
					// Position 0 is that none option, so it needs to be removed.
					if(selectedIndex == 0) {
						continue;
					}
					selectedSubtitleTracks.add(subtitleTracks.get(selectedIndex -1));
				}
        		subtitleTracks = selectedSubtitleTracks;
        	} else {
        		subtitleTracks.clear();
        	}
        }
        else {
        	subtitleTracks.clear();
        }

		// Hands the request to the bound download service together with the content URI, format
		// and DRM scheme.
		mDownloadService.initiateDownload(drmContent.getOriginalContentURI(),
				drmContent.getDRMContentFormat(), drmContent.getDRMScheme(), videoQualityLevel, audioTracks, subtitleTracks);
	}

	/**
	 * Starts a playback request, either from a previous download request or not.
	 *
	 * @param intent
	 *            Intent to fire once all checks are done.
	 */
	private void initiatePlayback(Intent intent)
	{
		// Copies the current PlaybackInfo, overrides fields from the user's choices, passes it to
		// LicenseAcquisitionActivity, then finishes this activity. Fields with no choice keep
		// their copied values.
		Intent firingIntent = new Intent(getBaseContext(), LicenseAcquisitionActivity.class);

		PlaybackInfo playbackInfo = new PlaybackInfo(getPlaybackInfo());

		playbackInfo.mDownloadAndPlay = mEnableDownloadAndPlay;

		firingIntent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, playbackInfo);
		
		if (!mSelectedVideoQualityLevels.isEmpty())
		{
			// The checked list itself is assigned, so with audio-only checked, playback gets only
			// the audio-only sentinel.
			playbackInfo.mEnabledVideoTracks = mSelectedVideoQualityLevels;
		}

		// If we are in download and play mode then we need to enable all selected audio tracks, otherwise we just enable the audio track that is currently selected.
		if(mEnableDownloadAndPlay) {
			// All selected tracks are enabled, and the first index returned picks the active one:
			// indices [2,0] enable tracks 2 and 0 with track 2 active. No spinner or an empty
			// selection leaves the audio fields as copied.
			if(mAudioTrackMultiSelectionSpinner != null) {
	        	List<Integer> selectedIndicies = mAudioTrackMultiSelectionSpinner.getSelectedIndicies();
	        	if(selectedIndicies.size() > 0) {
	    	    	List<AudioTrack> selectedAudioTracks = new ArrayList<AudioTrack>();
	            	List<AudioTrack> audioTracks = getDRMContent().getAudioTracks();
	    	    	for(Integer aSelectedIndex: selectedIndicies) {
	    	    		selectedAudioTracks.add(audioTracks.get(aSelectedIndex));
	    	    	}
	    	    	playbackInfo.mEnabledAudioTracks = selectedAudioTracks;
	    	    	playbackInfo.mEnabledAudioTrack = selectedAudioTracks.get(0);
	        	}
	        }
		} else {
		    if (mSelectedAudioTrack != null)
		    {
		    	playbackInfo.mEnabledAudioTrack = mSelectedAudioTrack;
		    }
		}
	    
	    // The audio quality level applies in both modes; it is null unless the chosen track has
	    // more than one level.
	    if (mSelectedAudioQualityLevel != null)
		{
	    	playbackInfo.mEnabledAudioTrackQualityLevel = mSelectedAudioQualityLevel;
		}

		if (mSelectedHDMIControl != null)
		{
			playbackInfo.mEnabledHDMIControl = mSelectedHDMIControl;
		}
		
		if(mEnableDownloadAndPlay) {
			if(mSubtitleTrackMultiSelectionSpinner != null) {
				// Index 0 is None and skipped, and the others are shifted by one. The enabled
				// subtitle list is set even when empty, and the active track is the first one
				// remaining.
				List<Integer> selectedIndicies = mSubtitleTrackMultiSelectionSpinner.getSelectedIndicies();
				List<SubtitleTrack> selectedSubtitleTracks = new ArrayList<SubtitleTrack>();
				List<SubtitleTrack> subtitleTracks = getDRMContent().getSubtitleTracks();
				if(selectedIndicies.size() > 0) {
					for(Integer selectedIndex: selectedIndicies) {
						// Position 0 is that none option, so it needs to be removed.
						if(selectedIndex == 0) {
							continue;
						}
						selectedSubtitleTracks.add(subtitleTracks.get(selectedIndex -1));
					}
				}
				
				// If we are in download and play mode then we need to enable all selected subtitle tracks, otherwise we just enable the subtitle track that is currently selected.
				playbackInfo.mEnabledSubtitleTracks = selectedSubtitleTracks;
				if (selectedSubtitleTracks.size() > 0)
				{
					playbackInfo.mEnabledSubtitleTrack = selectedSubtitleTracks.get(0);
				}
			}
		} else {
			if (mSelectedSubtitleTrack != null)
			{
				playbackInfo.mEnabledSubtitleTrack = mSelectedSubtitleTrack;
			}
		}
		  		
		// Sideloaded subtitles are requested only when the checkbox is both enabled and checked;
		// the single subtitle spinner keeps it enabled only while None is selected.
		if(mEnableSideloadedSubtitleCheckbox.isEnabled()) {
			if (mEnableSideloadedSubtitle)
			{
				playbackInfo.mEnabledSideloadedSubtitles = mEnableSideloadedSubtitle;
			}
		}

		// Offline mode comes from the checkbox, not from the agent configuration that governs the
		// download button.
		playbackInfo.mOfflineMode = mEnableOffLineModeCheckbox.isChecked();

		startActivity(firingIntent);

		finish();
	}

	/**
	 * Backs the quality popup list. Each row shows a level's bit rate and profile with a checkbox
	 * mirroring membership in the selected list, and the row matching mSelectedVideoQualityLevel
	 * is shaded.
	 */
	public class DropDownListAdapter extends ArrayAdapter {

		private List<VideoQualityLevel> mAvailableVideoQualityLevels;

		public DropDownListAdapter(List<VideoQualityLevel> videoQualityLevels, List<VideoQualityLevel> selectedVideoQualityLevels) {
			super(AdvancedPlayActivity.this, -1, videoQualityLevels);
			this.mAvailableVideoQualityLevels = videoQualityLevels;
			// Points the activity's selected-levels field at the given list, so the row checkboxes
			// add to and remove from that list; initiatePopUp passes mSelectedVideoQualityLevels
			// itself.
			mSelectedVideoQualityLevels = selectedVideoQualityLevels;
		}

		@Override
		public int getCount() {
			return mAvailableVideoQualityLevels.size();
		}

		@Override
		public Object getItem(int position) {
			return mAvailableVideoQualityLevels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			final VideoQualityLevel videoQualityLevel = mAvailableVideoQualityLevels.get(position);

			ViewHolder holder;
			// Rows are recycled through a ViewHolder stored in the tag, so the child views are
			// looked up only once per inflated row.
			if(view == null) {
				view = getLayoutInflater().inflate(R.layout.video_quality_select_popup_item, null);
				holder = new ViewHolder();
				holder.tv1 = (TextView) view.findViewById(R.id.bitrate_text_info_1);
				holder.tv2 = (TextView) view.findViewById(R.id.bitrate_text_info_2);
				holder.chkbox = (CheckBox) view.findViewById(R.id.bitrate_selected_checkbox);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The checkbox is reset before the membership check because a recycled row may still
			// show a previous level's state.
			holder.chkbox.setChecked(false);
			if(mSelectedVideoQualityLevels.contains(videoQualityLevel)) {
				holder.chkbox.setChecked(true);
			}

			holder.tv1.setText(makeBitrateText(videoQualityLevel));
			holder.tv2.setText(makeVideoProfileText(videoQualityLevel));
						
			// A new listener is set on every bind so a recycled checkbox toggles the level it now
			// shows, then the list redraws to reflect the change.
			holder.chkbox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean selected = mSelectedVideoQualityLevels.contains(videoQualityLevel);
					if(selected) {
						mSelectedVideoQualityLevels.remove(videoQualityLevel);
					} else {
						mSelectedVideoQualityLevels.add(videoQualityLevel);
					}
					notifyDataSetChanged();
				}
			});
			
			// Reference comparison: only the exact level last tapped in the list gets the selected
			// color.
			view.setBackgroundColor((videoQualityLevel==mSelectedVideoQualityLevel) ? ROW_BKGD_COLOR_SELECTED : ROW_BKGD_COLOR_UNSELECTED);
		    
			return view;
		}

		private String makeBitrateText(VideoQualityLevel videoQualityLevel) {
			StringBuilder sb = new StringBuilder();

			// The audio-only sentinel is recognised by reference and labelled in place of a bit
			// rate.
			if (videoQualityLevel == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL) {
				sb.append("Audio Only");
			}
			else {
				sb.append(videoQualityLevel.mBitRate);
			}

			return sb.toString();
		}

		private String makeVideoProfileText(VideoQualityLevel videoQualityLevel) {
			StringBuilder sb = new StringBuilder();
			// Produces text of the form "profile / level" from the level's two profile fields.
			sb.append(videoQualityLevel.mVideoProfile);
			sb.append(" / ");
			sb.append(videoQualityLevel.mVideoProfileLevel);
			return sb.toString();
		}

		private class ViewHolder {
			TextView tv1, tv2;
			CheckBox chkbox;
		}

	}


	@Override
	public void onDismiss() {
		ListView lv = (ListView) mPopupWindow.getContentView().findViewById(R.id.dropDownList);
		DropDownListAdapter adapter = (DropDownListAdapter) lv.getAdapter();
	}

	/**
	 * Opens a focusable dropdown under the given view, holding the quality list, up/down buttons
	 * and a toggle-all checkbox. Checkbox edits go straight into selectedVideoQualityLevels.
	 */
	private void initiatePopUp(View v, final List<VideoQualityLevel> videoQualityLevels, final List<VideoQualityLevel> selectedVideoQualityLevels)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.video_quality_select_popup, (ViewGroup)findViewById(R.id.popUpView));

		mPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setTouchable(true);
		// With outside touch enabled, taps outside arrive as ACTION_OUTSIDE, which the interceptor
		// below turns into a dismiss.
		mPopupWindow.setOutsideTouchable(true);

		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		// Close on outside touch.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					mPopupWindow.dismiss();

					return true;
				}

				return false;
			}
		});

		mPopupWindow.setContentView(layout);
		mPopupWindow.showAsDropDown(v);
		mPopupWindow.setOnDismissListener(this);

		upButton = mPopupWindow.getContentView().findViewById(R.id.btnMoveUp);
		upButton.setOnClickListener(onClickListener);
		// Up and down stay disabled until a row is tapped, and the highlight is cleared each time
		// the popup opens.
		upButton.setEnabled(false);
		
		downButton = mPopupWindow.getContentView().findViewById(R.id.btnMoveDown);
		downButton.setOnClickListener(onClickListener);
		downButton.setEnabled(false);

		mSelectedVideoQualityLevel = null;

		list = (ListView) mPopupWindow.getContentView().findViewById(R.id.dropDownList);

		final DropDownListAdapter adapter = new DropDownListAdapter(videoQualityLevels, selectedVideoQualityLevels);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				@SuppressWarnings("unchecked")
				ArrayAdapter<VideoQualityLevel> adapt = (ArrayAdapter<VideoQualityLevel>) parent.getAdapter();
				// Tapping a row only highlights it for reordering; checking a level goes through
				// the row's checkbox. The redraw moves the shading to the tapped row.
				mSelectedVideoQualityLevel = adapt.getItem(position);
				upButton.setEnabled(true);
				downButton.setEnabled(true);
				
				adapt.notifyDataSetChanged();
			}
		});

		final CheckBox toggleAllCheckBox = (CheckBox) mPopupWindow.getContentView().findViewById(R.id.toggleAllCheckBox);
		// Toggle-all starts checked only if every listed level is already selected, as right after
		// the form is built with more than one level.
		toggleAllCheckBox.setChecked(selectedVideoQualityLevels.containsAll(videoQualityLevels));
		toggleAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking selects every level and unchecking selects none. The list is cleared
				// first either way, so no level appears twice.
				selectedVideoQualityLevels.clear();
				if(isChecked) {
					selectedVideoQualityLevels.addAll(videoQualityLevels);
				}
				adapter.notifyDataSetChanged();
			}
		});

	}
	
	/**
	 * Runs once the download service binds. Download controls are enabled only when no download is
	 * in progress, and the null checks cover a binding that completes before the form is built.
	 */
	@Override
	protected void downloadServiceConnected()
	{
		if (!mDownloadService.isActivelyDownloading())
		{
			if (mDownloadPlayCheckbox != null)
			{
				mDownloadPlayCheckbox.setEnabled(true);
			}

			if (mDownloadButton != null)
			{
				mDownloadButton.setEnabled(true);
			}
		}
	}
}
