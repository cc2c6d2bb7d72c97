package com.obmelia.drm.android.reference;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obmelia.drm.android.reference.xoplayer.R;

import java.util.ArrayList;

/**
 * Custom Adapter for Spinner views.
 */
public class CustomSpinnerAdapter extends ArrayAdapter {
	/**
	 * An ArrayAdapter for a string list whose row views are built in code rather than inflated
	 * from a layout. Both the closed spinner and the drop-down show white, left-aligned text on a
	 * selector background. In the drop-down, position 0 is hidden, so the first entry can appear
	 * in the closed spinner but cannot be picked from the list.
	 */
	private Context context;
	private ArrayList<String> rowsData;

	public CustomSpinnerAdapter(Context context, ArrayList<String> rowsData) {
		// The resource id -1 is safe only because getView and getDropDownView are both overridden
		// and never ask the superclass to inflate it.
		super(context, -1, rowsData);

		this.context = context;
		this.rowsData = rowsData;

		setDropDownViewResource(android.R.layout.simple_spinner_item);

	}

	@Override
	public int getCount() {
		// The count and items come straight from the list passed to the constructor, so the list
		// must not be null.
		return rowsData.size();
	}

	@Override
	public Object getItem(int position) {
		return rowsData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		// A recycled convertView keeps the styling set when it was created, so only its text needs
		// resetting below.
		if (convertView == null) {
			textView = new TextView(context);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.LEFT);
			textView.setBackgroundResource(R.drawable.spinner_item_selector);
			textView.setPadding(0, 0, 7, 0);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText((String) getItem(position));
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = new TextView(context);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(16);
			textView.setGravity(Gravity.LEFT);
			textView.setBackgroundResource(R.drawable.spinner_item_selector);
			textView.setPadding(5, 5, 0, 5);
		} else {
			textView = (TextView) convertView;
		}
		// The first entry is hidden in the drop-down list
		if (position == 0) {
			// Both branches must set visibility, because views are recycled. Without the else
			// branch, a GONE view first built for position 0 could be reused for another row and
			// stay hidden.
			textView.setMaxLines(0);
			textView.setVisibility(View.GONE);
		} else {
			textView.setMaxLines(1);
			textView.setVisibility(View.VISIBLE);
		}
		textView.setText((String) getItem(position));
		return textView;
	}
}
