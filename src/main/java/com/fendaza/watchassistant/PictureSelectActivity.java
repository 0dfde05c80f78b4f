/*
 * Queries the media store once in onCreate for JPEG and PNG files and groups them by parent
 * folder. The folder with the most pictures is shown in a grid backed by MyAdapter. The folder
 * button lists every folder with its count and swaps in a new MyAdapter for the one chosen.
 * MyAdapter.mSelectedImage and Bimp.max are seeded from Bimp.tempSelectBitmap before any MyAdapter
 * exists, and that order must be kept.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.pictureselect.imageloader.MyAdapter;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picks pictures of the phone for a new moment, one folder at a time (the fullest first). MyAdapter
 * puts each tapped picture into Bimp.tempSelectBitmap (at most 9); back or "完成" returns to
 * WriteRecordActivity, which shows them.
 */
public class PictureSelectActivity extends Activity {
	private LinearLayout picture_select_ll;
	private TextView picture_select_reback;
	private TextView picture_select_done;
	private TextView picture_select_dir;
	private GridView picture_select_grid;
	/** folder path -> names of its pictures, newest first */
	private LinkedHashMap<String, List<String>> mImageDirs;
	/**
	 * Holds folder paths in mImageDirs' key order, so a dialog position maps straight to a folder.
	 */
	private ArrayList<String> mDirList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_select);
		picture_select_ll = (LinearLayout) findViewById(R.id.picture_select_ll);
		TranslucentBarsMethod.initSystemBar(this, picture_select_ll, R.color.titlebgcolor);
		picture_select_grid = (GridView) findViewById(R.id.picture_select_grid);
		picture_select_reback = (TextView) findViewById(R.id.picture_select_reback);
		picture_select_done = (TextView) findViewById(R.id.picture_select_done);
		picture_select_dir = (TextView) findViewById(R.id.picture_select_dir);
		View.OnClickListener finishListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		picture_select_reback.setOnClickListener(finishListener);
		picture_select_done.setOnClickListener(finishListener);
		picture_select_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDirDialog();
			}
		});

		// The ticks and the limit of 9 follow what is chosen already, camera pictures included.
		MyAdapter.mSelectedImage.clear();
		for (ImageItem item : Bimp.tempSelectBitmap) {
			MyAdapter.mSelectedImage.add(item.getImagePath());
		}
		Bimp.max = Bimp.tempSelectBitmap.size();

		mImageDirs = getImageDirs(this);
		String fullest = null;
		for (String dir : mImageDirs.keySet()) {
			mDirList.add(dir);
			// Strict greater-than keeps the first of equally full folders, which is the one
			// holding the newest picture.
			if (fullest == null || mImageDirs.get(dir).size() > mImageDirs.get(fullest).size()) {
				fullest = dir;
			}
		}
		// With no pictures, the grid has no adapter and the folder button does nothing, because
		// mDirList is empty.
		if (fullest == null) {
			Toast.makeText(this, R.string.picture_select_no_image, Toast.LENGTH_SHORT).show();
		} else {
			showDir(fullest);
		}
	}

	private void showDir(String dir) {
		List<String> names = mImageDirs.get(dir);
		picture_select_grid.setAdapter(new MyAdapter(this, names, R.layout.picture_select_item, dir));
		// Label gets the folder's last path segment and its count, e.g. /sdcard/DCIM/Camera with
		// 12 files gives Camera and 12.
		picture_select_dir.setText(getString(R.string.picture_select_dir_label, new File(dir).getName(), names.size()));
	}

	private void showDirDialog() {
		if (mDirList.isEmpty()) {
			return;
		}
		String[] labels = new String[mDirList.size()];
		for (int i = 0; i < labels.length; i++) {
			String dir = mDirList.get(i);
			labels[i] = getString(R.string.picture_select_dir_label, new File(dir).getName(), mImageDirs.get(dir).size());
		}
		new AlertDialog.Builder(this).setTitle(R.string.picture_select_choose_dir)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDir(mDirList.get(which));
					}
				}).show();
	}

	/**
	 * The JPEG and PNG pictures the media store knows, by folder: folder path -> file names,
	 * newest first; folders in the order of their newest picture.
	 */
	private static LinkedHashMap<String, List<String>> getImageDirs(Context context) {
		LinkedHashMap<String, List<String>> dirs = new LinkedHashMap<String, List<String>>();
		// Only the file path column is read. The DATE_MODIFIED descending sort is what makes both
		// the name lists and the folder order newest first.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// A null cursor yields an empty map, which leads to the no-picture toast.
		if (cursor == null) {
			return dirs;
		}
		while (cursor.moveToNext()) {
			File file = new File(cursor.getString(0));
			String dir = file.getParent();
			// A path with no parent folder is skipped.
			if (dir == null) {
				continue;
			}
			List<String> names = dirs.get(dir);
			if (names == null) {
				names = new ArrayList<String>();
				dirs.put(dir, names);
			}
			// Only the name is stored. The folder is the map key and is handed to MyAdapter
			// together with the names.
			names.add(file.getName());
		}
		cursor.close();
		return dirs;
	}
}
