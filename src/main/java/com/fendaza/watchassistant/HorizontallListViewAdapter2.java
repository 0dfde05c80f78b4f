package com.fendaza.watchassistant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendaza.myview.HorizontalListViewAdapter;

import java.util.ArrayList;

/**
 * Album strip of a user's home page (OthersHomeActivity). Same cells as the own strip of
 * ChangeImformationActivity, but the cell after fewer than 6 pictures stays empty: a tap on it
 * opens nothing there.
 */
public class HorizontallListViewAdapter2 extends HorizontalListViewAdapter {

	public HorizontallListViewAdapter2(Activity context, ArrayList<Album> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (getItem(position) == null) {
			((ImageView) view.findViewById(R.id.horizontal_list_view_item_img)).setImageDrawable(null);
		}
		return view;
	}
}
