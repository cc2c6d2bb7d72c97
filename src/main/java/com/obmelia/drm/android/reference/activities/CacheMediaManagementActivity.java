/*
 * Lists the cached media entries reported by the DRM agent's download manager and lets the user
 * clear one entry through a long-press and a Yes/No confirmation. The adapter reads its count and
 * rows from _drmCacheInfos, which loadCacheInfos fills at creation and getOnClickAction reloads
 * after each clear. A static dialog and row position carry a pending confirmation across activity
 * recreation, with onSaveInstanceState dismissing it and onRestoreInstanceState building and
 * showing a new one. Scroll state sets mBusy; rows built while scrolling get a placeholder and a
 * non-null tag, and are filled in once scrolling stops.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMContent;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles the Cache Media Management Settings
 */
public class CacheMediaManagementActivity extends ListActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Static so the dialog survives recreation: it is dismissed when state is saved, made again
	 * for the new activity and shown on restore, and cleared when No is pressed or the cache
	 * entry has been cleared.
	 */
	protected static Dialog sLastDisplayedDialog;
	
	/**
	 * The row the last displayed dialog asks about.
	 */
	private static int sLastDisplayedPosition;
	
	/**
	 * The dialog is dismissed so its window does not outlive this activity, but the static
	 * reference stays non-null, which is what tells onRestoreInstanceState to ask again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (sLastDisplayedDialog != null) {
			sLastDisplayedDialog.dismiss();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (sLastDisplayedDialog != null) {
			// The old dialog belongs to the destroyed activity's window, so the same question is
			// asked again on this one.
			final int position = sLastDisplayedPosition;
			sLastDisplayedDialog = createCustomAlertDialog(getText(R.string.clear_cache_single_content_warning),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dlg, int sumthin) {
							// The position is copied from the static field when the dialog is
							// rebuilt, so the Yes button clears the same row the earlier dialog
							// asked about.
							getOnClickAction(position);
						}
					});
			sLastDisplayedDialog.show();
		}
	}
	
	public List<DRMCacheInfo> _drmCacheInfos;
	protected SlowAdapter _adapter;
	
	/**
	 * <code>true</code> when the user is scrolling the ListView
	 */
	private boolean mBusy;
	
	/**
	 * Counts and items come from the outer activity's cache list, so after getOnClickAction
	 * reloads that list, getCount reflects the new size on the next layout; item ids are simply
	 * positions.
	 */
	protected class SlowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public SlowAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return getCacheSize();
		}
		
		public Object getItem(int position) {
			return getCacheElement(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View listItem;
			if (convertView == null) {
				listItem = mInflater.inflate(R.layout.cache_item, parent, false);
			} else {
				listItem = convertView;
			}
			
			// The row itself takes no taps; the long-press listener below is its only action.
			listItem.setClickable(false);
			listItem.setVisibility(View.VISIBLE);
			listItem.setLongClickable(true);
			
			listItem.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					
					AlertDialog alertDialog = createCustomAlertDialog(getText(R.string.clear_cache_single_content_warning),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dlg, int sumthin) {
									getOnClickAction(position);
								}
							});
					// Both statics are recorded before showing so that a recreation while the
					// dialog is open can rebuild it for the same row.
					sLastDisplayedDialog = alertDialog;
					sLastDisplayedPosition = position;
					
					alertDialog.show();
					return true;
				}
			});
			
			// While scrolling, details are not filled; the placeholder hides the URL and the
			// non-null tag marks the row as pending for onScrollStateChanged.
			if (!mBusy) {
				sortListItem(position, listItem);
			} else {
				((TextView) listItem.findViewById(R.id.cache_item_details)).setText("Loading...");
				((TextView) listItem.findViewById(R.id.cache_item_url)).setVisibility(View.GONE);
				listItem.setTag(this);
			}
			
			return listItem;
		}
	};
	
	// Life Cycle Management -------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cache_management);
		
		loadCacheInfos();
		
		setListAdapter(_adapter = new SlowAdapter(this));
		getListView().setOnScrollListener(this);
		
	}
	
	/**
	 * Constructs an AlertDialog with default button
	 * 
	 * @param message
	 * @param onClickListener
	 * @return alertDialog
	 */
	protected AlertDialog createCustomAlertDialog(CharSequence message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.warning);
		
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setInverseBackgroundForced(true);
		// Button Initialization and props
		alertDialogBuilder.setPositiveButton(getText(R.string.Yes), onClickListener);
		alertDialogBuilder.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				// Clearing the static here means a later recreation will not re-show a question
				// the user already declined.
				sLastDisplayedDialog = null;
			}
		});
		
		return alertDialogBuilder.create();
	}
	
	/**
	 * Clears the cached data by URI, then reloads the whole list from the download manager instead
	 * of removing the row locally, so positions match the agent's current list before the adapter
	 * redraws.
	 */
	protected void getOnClickAction(int position) {
		DRMCacheInfo drmCacheInfo = _drmCacheInfos.get(position);
		DRMAgentDelegate.getDRMAgentInstance(this).getDownloadManager().clearCachedData(drmCacheInfo.getURI());
		
		_drmCacheInfos = DRMAgentDelegate.getDRMAgentInstance(this).getDownloadManager().retrieveDRMCacheInfo();
		
		_adapter.notifyDataSetChanged();
		// Cleared so a later recreation does not ask about an entry that is already gone.
		sLastDisplayedDialog = null;
	}
	
	protected void loadCacheInfos() {
		_drmCacheInfos = DRMAgentDelegate.getDRMAgentInstance(this).getDownloadManager().retrieveDRMCacheInfo();
	}
	
	protected int getCacheSize() {
		return _drmCacheInfos.size();
	}
	
	protected Object getCacheElement(int position) {
		return _drmCacheInfos.get(position);
	}
	
	/**
	 * Fills every detail view of a row from the cache entry at the given position and resets the
	 * tag, marking the row as no longer pending.
	 */
	protected void sortListItem(int position, View listItem) {
		DRMCacheInfo drmCacheInfo = _drmCacheInfos.get(position);
		
		TextView text = (TextView) listItem.findViewById(R.id.cache_item_details);
		text.setText("Duration/size: " + drmCacheInfo.getDurationCached()
				+ " sec/" + drmCacheInfo.getCachedDataSize(false) / 1024 + "kB");
		
		((TextView) listItem.findViewById(R.id.cache_item_url)).setVisibility(View.VISIBLE);
		
		text = (TextView) listItem.findViewById(R.id.cache_item_url);
		text.setText("URL: " + drmCacheInfo.getURI().toString());
		
		((TextView) listItem.findViewById(R.id.cache_item_url)).setVisibility(View.VISIBLE);
		
		text = (TextView) listItem.findViewById(R.id.cache_item_last_read);
		text.setVisibility(View.VISIBLE);
		text.setText("Last Used: " + new Date(drmCacheInfo.getLastRead()).toString());
		
		text = (TextView) listItem.findViewById(R.id.cache_item_last_write);
		text.setText("Last Write: " + new Date(drmCacheInfo.getLastWrite()).toString());
		text.setVisibility(View.VISIBLE);
		
		text = (TextView) listItem.findViewById(R.id.cache_item_bitrate);
		// A bitrate of -1 is shown as N/A; any other value is printed as is, e.g. 800000 shows as
		// "Cached Bitrate: 800000".
		text.setText("Cached Bitrate: " + ((drmCacheInfo.getCachedVideoQualityLevel().mBitRate == -1) ? "N/A" : "" + drmCacheInfo.getCachedVideoQualityLevel().mBitRate));
		text.setVisibility(View.VISIBLE);
		
		text = (TextView) listItem.findViewById(R.id.cache_item_audio_language);
		
		StringBuilder sb = new StringBuilder();
		Iterator<DRMContent.AudioTrack> iterator = drmCacheInfo.getCachedAudioTracks().iterator();
		DRMContent.AudioTrack audioTrack;
		
		while (iterator.hasNext()) {
			audioTrack = iterator.next();
			// Tracks are joined as name(language) with ", " only between entries, e.g. two tracks
			// give "English(en), French(fr)"; an empty track list leaves just the label.
			sb.append(audioTrack.mName + "(" + audioTrack.mLanguage + ")");
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		text.setText("Cached Audio Track(s): " + sb.toString());
		text.setVisibility(View.VISIBLE);
		
		listItem.setTag(null);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			
			// Child views are indexed from the first visible row, so with first at 7, child 2 is
			// adapter position 9.
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			
			// Child indexes are relative to the first visible position
			for (int i = 0; i < count; i++) {
				View t = view.getChildAt(i);
				// Only rows built while busy carry a tag, so rows already filled are not redrawn.
				if (t.getTag() != null) {
					sortListItem(first + i, t);
				}
			}
			
			break;
		
		// Touch scrolling and flinging both set mBusy, so getView shows placeholders until the
		// list is idle again.
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
}
