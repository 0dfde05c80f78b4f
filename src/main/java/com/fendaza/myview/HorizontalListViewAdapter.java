/*
 * Feeds ChangeImformationActivity's album strip. Positions past the picture list are the add cell,
 * drawn with the platform's add icon; each other position loads that picture's picurl through the
 * shared ImageLoader.
 */
package com.fendaza.myview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendaza.watchassistant.Album;
import com.fendaza.watchassistant.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The own album strip of ChangeImformationActivity: one cell per picture and, while there are
 * fewer than 6 pictures, a last cell for adding one.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private static final int MAX_PICTURES = 6;
	private Activity mContext;
	private ArrayList<Album> mAlbumList;

	public HorizontalListViewAdapter(Activity context, ArrayList<Album> list) {
		mContext = context;
		mAlbumList = list;
	}

	/**
	 * Only swaps the list reference. The strip redraws once notifyDataSetChanged is called.
	 */
	public void setHomePicList(ArrayList<Album> list) {
		mAlbumList = list;
	}

	@Override
	public int getCount() {
		int size = mAlbumList.size();
		// Example: 4 pictures give 5 cells, the last being the add cell; 6 or more give exactly
		// their count, so no add cell appears.
		return size < MAX_PICTURES ? size + 1 : size;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no item behind it, so null is returned for it.
		return position < mAlbumList.size() ? mAlbumList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.horizontal_list_view_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.horizontal_list_view_item_img);
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (position < mAlbumList.size()) {
			imageLoader.displayImage(mAlbumList.get(position).picurl, image);
		} else {
			// A reused cell may still have a picture load running. Cancelling it keeps that
			// picture from replacing the add icon.
			imageLoader.cancelDisplayTask(image);
			image.setImageResource(android.R.drawable.ic_input_add);
		}
		return convertView;
	}

}
