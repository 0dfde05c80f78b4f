/*
 * Builds one ImageView per selected picture on demand and removes it when the pager drops that
 * page; the title follows each page change. getCount, instantiateItem and showTitle all read
 * Bimp.tempSelectBitmap live. The adapter is never notified, so the list is expected to stay as it
 * is while this screen is open.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.king.photo.util.Bimp;

/**
 * Full-screen pager over the pictures chosen for a new moment (Bimp.tempSelectBitmap), opened
 * from WriteRecordActivity at the tapped picture (extra "ID").
 */
public class GalleryActivity extends Activity {
	private LinearLayout gallery_ll;
	private TextView gallery_reback;
	private TextView gallery_title;
	private ViewPager gallery_pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		gallery_ll = (LinearLayout) findViewById(R.id.gallery_ll);
		TranslucentBarsMethod.initSystemBar(this, gallery_ll, R.color.titlebgcolor);
		gallery_reback = (TextView) findViewById(R.id.gallery_reback);
		gallery_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gallery_title = (TextView) findViewById(R.id.gallery_title);
		gallery_pager = (ViewPager) findViewById(R.id.gallery_pager);
		gallery_pager.setAdapter(new GalleryAdapter());
		gallery_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});
		// showTitle is called directly because selecting item 0, already the current one, fires no
		// onPageSelected.
		int id = getIntent().getIntExtra("ID", 0);
		gallery_pager.setCurrentItem(id);
		showTitle(id);
	}

	/** e.g. "2/5" for the second of five pictures. */
	private void showTitle(int position) {
		gallery_title.setText(getString(R.string.gallery_title, position + 1, Bimp.tempSelectBitmap.size()));
	}

	private class GalleryAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Bimp.tempSelectBitmap.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new ImageView. The bitmap stays owned by Bimp, and destroyItem only
			// detaches the view.
			ImageView imageView = new ImageView(GalleryActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
