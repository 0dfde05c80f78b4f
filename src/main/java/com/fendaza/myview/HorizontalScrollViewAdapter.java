package com.fendaza.myview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Items of MyHorizontalScrollView: one picture per drawable id. Each picture has a small margin
 * of padding, where the item's background shows when it is marked as chosen.
 */
public class HorizontalScrollViewAdapter {
	private Context mContext;
	private List<Integer> mDatas;

	public HorizontalScrollViewAdapter(Context context, List<Integer> mDatas) {
		this.mContext = context;
		this.mDatas = mDatas;
	}

	public int getCount() {
		return mDatas.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			int padding = (int) (4 * mContext.getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, padding, padding, padding);
		}
		imageView.setImageResource(mDatas.get(position));
		return imageView;
	}
}
