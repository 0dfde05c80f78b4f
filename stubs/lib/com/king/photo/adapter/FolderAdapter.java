/*
 * Replacement of the king.photo picture-picker library's com.king.photo.adapter.FolderAdapter: the
 * grid adapter of the picture folders on the phone (ImageFile). It lists the folders that hold the
 * pictures known to MediaStore, newest first, one cell per folder showing its name and picture count.
 */
package com.king.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mFolders = new ArrayList<String>();
	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

	public FolderAdapter(Context context) {
		mContext = context;
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			String folder = path == null ? null : new File(path).getParent();
			if (folder == null) {
				continue;
			}
			Integer count = mCounts.get(folder);
			if (count == null) {
				mFolders.add(folder);
				count = 0;
			}
			mCounts.put(folder, count + 1);
		}
		cursor.close();
	}

	@Override
	public int getCount() {
		return mFolders.size();
	}

	@Override
	public Object getItem(int position) {
		return mFolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		String folder = mFolders.get(position);
		view.setText(new File(folder).getName() + " (" + mCounts.get(folder) + ")");
		return view;
	}
}
