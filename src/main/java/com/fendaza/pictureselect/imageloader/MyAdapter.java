/*
 * Binds image file names from one directory to grid cells with a selection marker. A tap toggles
 * the image's full path in the static mSelectedImage and mirrors it in Bimp.tempSelectBitmap,
 * adjusting Bimp.max and Bimp.index, with no more than 9 picks. Because the list and Bimp are
 * static, selections carry over between adapters and directories, and convert re-marks any cell
 * whose path was already picked.
 */
package com.fendaza.pictureselect.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendaza.pictureselect.utils.CommonAdapter;
import com.fendaza.pictureselect.utils.ViewHolder;
import com.fendaza.watchassistant.R;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String>
{	
	private String mDirPath;
	/**
	 * Holds full paths (directory + "/" + name) so the same file name in two directories counts as
	 * two selections.
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();
	private static final String TAG = "selectpic";

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
			String dirPath)
	{
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;
	}

	@Override
	public void convert(final ViewHolder helper, final String item)
	{
		//设置默认的图片
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		//设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		mImageView.setColorFilter(null);
		mSelect.setImageResource(R.drawable.picture_unselected);
		//设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			//选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{
				ImageItem takePhoto = new ImageItem();
				takePhoto.setImagePath(mDirPath + "/" +item);
				takePhoto.setImageName(item);
				Log.d(TAG, "mDirPath:" + mDirPath +"  " + "item:" + item);
				// Deselect: every tempSelectBitmap entry whose path matches (ignoring case) is
				// removed, and both counters go down by one per removal.
				if(mSelectedImage.contains(mDirPath + "/" + item))
				{
					Log.d(TAG, "Bimp.tempSelectBitmap remove");
					for(int i = 0; i< Bimp.tempSelectBitmap.size(); i++)
					{
						ImageItem imageitem = new ImageItem();
						imageitem = Bimp.tempSelectBitmap.get(i);
						if(imageitem.getImagePath().equalsIgnoreCase(mDirPath + "/" + item))
						{
							Log.d(TAG, "Bimp.tempSelectBitmap remove");
							Bimp.tempSelectBitmap.remove(i);
							Bimp.max -= 1;
							Bimp.index -=1;
						}
					}
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				}
				else
				{
					// The cap is on Bimp.max: with 9 already picked, a tenth tap only shows the
					// toast and changes no state.
					if(Bimp.max == 9)
					{
						Toast.makeText(mContext, "最多添加9张", Toast.LENGTH_SHORT).show();
					}
					else
					{
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
						Log.d(TAG, "Bimp.tempSelectBitmap add");
						// The counter is raised before it is stored, so the new item's index is
						// the counter after this tap.
						Bimp.index += 1;
						Bimp.max += 1;
						takePhoto.setImageIndex(Bimp.index);
						Bimp.tempSelectBitmap.add(takePhoto);
					}

				}
				Log.d(TAG, "tempSelectBitmap size:" + Bimp.tempSelectBitmap.size());
			}
		});
		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item))
		{
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}
	
	/**
	 * Clears only the path list; Bimp.tempSelectBitmap, max and index are left as they are.
	 */
	public void reviewSelectedImage()
	{
		Log.d(TAG, "reviewSelectedImage");
		mSelectedImage.clear();
	}
}
