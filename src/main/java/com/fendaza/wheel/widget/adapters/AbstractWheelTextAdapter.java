package com.fendaza.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wheel adapter whose items are texts shown in an inflated item layout. Subclasses give the count
 * and the text of each item. The item at currentItem starts in the large text size, the others in
 * the small one; getTestViews hands out the text views made so far so the caller can resize them
 * when the wheel moves.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	/** Layout inflated for every item. */
	protected int itemResourceId;
	/** Text view inside the item layout. */
	protected int itemTextResourceId;
	protected int currentItem;
	protected int maxTextSize;
	protected int minTextSize;
	private ArrayList<View> textViews = new ArrayList<View>();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,
			int currentItem, int maxTextSize, int minTextSize) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.currentItem = currentItem;
		this.maxTextSize = maxTextSize;
		this.minTextSize = minTextSize;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * Text of the item at index, from 0 to getItemsCount() - 1.
	 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * The text views of the items made so far, in the order they were made.
	 */
	public ArrayList<View> getTestViews() {
		return textViews;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (cachedView == null) {
			cachedView = inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = getTextView(cachedView);
		textView.setText(getItemText(index));
		textView.setTextSize(index == currentItem ? maxTextSize : minTextSize);
		if (!textViews.contains(textView)) {
			textViews.add(textView);
		}
		return cachedView;
	}

	/**
	 * Blank item that pads the wheel above the first and below the last item.
	 */
	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		if (cachedView == null) {
			cachedView = inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = getTextView(cachedView);
		textView.setText("");
		textView.setTextSize(minTextSize);
		return cachedView;
	}

	private TextView getTextView(View view) {
		return (TextView) view.findViewById(itemTextResourceId);
	}

	/**
	 * The items are fixed once made, so there is nothing to report to observers.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
