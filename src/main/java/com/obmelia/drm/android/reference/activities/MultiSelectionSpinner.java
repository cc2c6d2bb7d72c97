package com.obmelia.drm.android.reference.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose click opens a list of check boxes, so several of its items can be chosen. The
 * spinner itself shows the chosen items, comma separated.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	private List<String> mItems = new ArrayList<String>();
	private boolean[] mSelection = new boolean[0];
	private final ArrayAdapter<String> mAdapter;
	private boolean mAtLeastOneMustBeSelected = false;
	/**
	 * When set, item 0 means "none": it excludes every other item.
	 */
	private boolean mEnableNoneValue = false;
	private AlertDialog mDialog;

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(mAdapter);
	}

	public void setAtLeastOneMustBeSelected(boolean atLeastOneMustBeSelected) {
		mAtLeastOneMustBeSelected = atLeastOneMustBeSelected;
	}

	public void setEnableNoneValue(boolean enableNoneValue) {
		mEnableNoneValue = enableNoneValue;
	}

	/**
	 * Replaces the items; the first one starts selected.
	 */
	public void setItems(List<String> items) {
		mItems = new ArrayList<String>(items);
		mSelection = new boolean[mItems.size()];
		if (mSelection.length > 0) {
			mSelection[0] = true;
		}
		refreshDisplay();
	}

	/**
	 * Selects the single item at the index.
	 */
	@Override
	public void setSelection(int index) {
		if (mSelection == null || index < 0 || index >= mSelection.length) {
			return;
		}
		for (int i = 0; i < mSelection.length; i++) {
			mSelection[i] = (i == index);
		}
		refreshDisplay();
	}

	/**
	 * Selects exactly the items equal to the given strings; when none matches, the selection is
	 * left as it was.
	 */
	public void setSelection(List<String> selection) {
		boolean[] newSelection = new boolean[mItems.size()];
		boolean any = false;
		for (String item : selection) {
			int index = mItems.indexOf(item);
			if (index >= 0) {
				newSelection[index] = true;
				any = true;
			}
		}
		if (any) {
			mSelection = newSelection;
			refreshDisplay();
		}
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < mSelection.length; i++) {
			if (mSelection[i]) {
				selected.add(i);
			}
		}
		return selected;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (which < 0 || which >= mSelection.length) {
			return;
		}
		if (!isChecked && mAtLeastOneMustBeSelected && getSelectedIndicies().size() == 1) {
			// The last selected item stays selected.
			((AlertDialog) dialog).getListView().setItemChecked(which, true);
			return;
		}
		mSelection[which] = isChecked;
		if (isChecked && mEnableNoneValue) {
			for (int i = 0; i < mSelection.length; i++) {
				boolean clear = (which == 0) ? i != 0 : i == 0;
				if (clear && mSelection[i]) {
					mSelection[i] = false;
					((AlertDialog) dialog).getListView().setItemChecked(i, false);
				}
			}
		}
		refreshDisplay();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(mItems.toArray(new CharSequence[mItems.size()]), mSelection.clone(), this);
		builder.setPositiveButton(android.R.string.ok, null);
		mDialog = builder.create();
		mDialog.show();
		return true;
	}

	private void refreshDisplay() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < mSelection.length; i++) {
			if (mSelection[i]) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(mItems.get(i));
			}
		}
		mAdapter.clear();
		mAdapter.add(text.toString());
		mAdapter.notifyDataSetChanged();
	}
}
