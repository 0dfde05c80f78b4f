/*
 * Reads the url list once and pages through it, building each page's view on demand. ImageLoader
 * fills each view asynchronously. The indicator is read back from the pager rather than taken from
 * the extra, so it shows the page the pager actually settled on.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 多图浏览: pages through the pictures of extra "image_urls", starting at extra "image_index".
 * A tap on a picture closes the screen.
 */
public class ImagePagerActivity extends Activity {
	private ArrayList<String> mUrls;
	private TextView mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_activity);

		mUrls = getIntent().getStringArrayListExtra("image_urls");
		// With no extra the pager is empty instead of failing on mUrls.size().
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra("image_index", 0);

		mIndicator = (TextView) findViewById(R.id.image_pager_indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		pager.setCurrentItem(index);
		// ViewPager clamps an index past the end, so the current item is read back: index 7 with 3
		// urls shows 3/3.
		showIndicator(pager.getCurrentItem());
	}

	private void showIndicator(int position) {
		mIndicator.setText(getString(R.string.image_pager_indicator, position + 1, mUrls.size()));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(ImagePagerActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Every page closes the viewer on a tap.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The view is attached before the load starts, and ImageLoader fills it with its
			// default options when the picture arrives.
			ImageLoader.getInstance().displayImage(mUrls.get(position), image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
