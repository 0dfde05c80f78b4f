package com.fendaza.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendaza.watchassistant.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pictures of one moment in a NoScrollGridView: square cells columnWidth pixels wide, loaded from
 * the server URL or from a local "file://" path.
 */
public class NoScrollGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> imageUrls;
	private int columnWidth;
	/**
	 * The same placeholder shows while loading, for an empty URL and when a load fails. RGB_565
	 * uses half the memory per pixel of ARGB_8888. Pictures are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pictures_no)
			.showImageOnLoading(R.drawable.pictures_no)
			.showImageOnFail(R.drawable.pictures_no).cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public NoScrollGridAdapter(Context ctx, ArrayList<String> urls, int columnWidth) {
		this.mContext = ctx;
		this.imageUrls = urls;
		this.columnWidth = columnWidth;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// The square size is set only on a new cell. Reused cells already carry it, because
			// columnWidth is fixed for the adapter's life.
			imageView = (ImageView) View.inflate(mContext, R.layout.no_scroll_grid_item, null);
			imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
		} else {
			imageView = (ImageView) convertView;
		}
		// Both new and reused cells get their image here, so a recycled cell shows the placeholder
		// and then its own picture, not the previous one.
		ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView, options);
		return imageView;
	}
}
