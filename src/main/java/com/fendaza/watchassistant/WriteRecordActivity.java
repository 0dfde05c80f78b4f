/*
 * Compose screen for a text post with up to nine images. The text is limited by MyTextWatcher to
 * MAX_LENGTH. The images live in the static list Bimp.tempSelectBitmap, which the camera and
 * gallery screens share. GridAdapter reads that list directly and shows one tile per image plus an
 * add tile. The add tile opens the camera screen for a result, and each return refreshes the grid.
 * Send either hands the text back as the activity result or broadcasts it, depending on mShowType.
 * Leaving by back or by the reback icon clears the shared selection.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.MyTextWatcher;
import com.fendaza.myview.TranslucentBarsMethod;
import com.king.photo.util.Bimp;

public class WriteRecordActivity extends Activity {
	/**
	 * Passed to the watcher together with the counter view that it updates.
	 */
	private static final int MAX_LENGTH = 500;
	/**
	 * Both request codes lead to the same grid refresh in onActivityResult.
	 */
	public static final int REQUEST_CODE_CAMERA = 1004;
	public static final int REQUEST_CODE_ATTACH_IMAGE = 1005;
	private View parentView;
	private GridView noScrollgridview;
	private GridAdapter adapter;
	/**
	 * Decoded again in each onCreate and stored in a static field, so other classes can reach it
	 * and it outlives the activity.
	 */
	public static Bitmap bimap;
	private int mShowType = 0;
	public TextView send_message;
	public TextView word_count;
	private ImageView reback;
	private EditText word_message;
	public TextView sign_edit_count;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("WriteRecord", "onCreate");
		
		bimap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused);
		
		parentView = getLayoutInflater().inflate(R.layout.activity_selectimg, null);
		TranslucentBarsMethod.initSystemBar(this, parentView, R.color.titlebgcolor);
		setContentView(parentView);
		
		// When the extra is missing the value is 0, which takes the broadcast path on send.
		mShowType = getIntent().getIntExtra("send_friends_showType", 0);
		Log.d("WriteRecord", "showType:" + mShowType);
		
		Init();
	}
	
	
	public void Init() {
		//找到控件
		word_message = (EditText)findViewById(R.id.sign_edit);
		sign_edit_count = (TextView) findViewById(R.id.sign_edit_count);
		
		//监听输入字数
		MyTextWatcher mMyTextWatcher = new MyTextWatcher(this.word_message, this.sign_edit_count, MAX_LENGTH);
		this.word_message.addTextChangedListener(mMyTextWatcher); // 添加监听
		// Places the cursor after any text already in the field.
		this.word_message.setSelection(this.word_message.length()); // 把光标定位末尾
		
		
		send_message = (TextView) findViewById(R.id.activity_selectimg_send);
		reback = (ImageView) findViewById(R.id.reback);
		// Clears the shared selection just as the back key does, but sets no result, so the caller
		// receives the default RESULT_CANCELED.
		reback.setOnClickListener(new View.OnClickListener() {  
           		 public void onClick(View arg0) {  
                     Bimp.tempSelectBitmap.clear();
                     Bimp.index = 0;
                     Bimp.max = 0;
                     finish();  
                 }  
		}); 
		send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WriteRecord", "submit write record");
				// Only the text travels in the broadcast; the chosen images stay in
				// Bimp.tempSelectBitmap. A Q&A board post (showtype 1 or more) goes back to
				// the board as its result, which the feed tab does not receive.
				Intent send_intent = new Intent("com.fendaza.watchassistant.SEND_MOMENTS");
				send_intent.putExtra("text_moment", word_message.getText().toString());
				if (mShowType >= 1) {
					setResult(FriendsDiscussActivity.RESULTCODE_WRITE_UPLOAD, new Intent().putExtra("txt_comment", word_message.getText().toString()));
				} else {
					sendBroadcast(send_intent);
				}
				finish();
			}
			
		});
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//判断点的是不是+号加图片，如果不是，就执行原来的预览功能；如果是，就跳到照片选择器
				if (position == Bimp.tempSelectBitmap.size()) {
					Log.d("WriteRecord", "onItemClick");
					photo();
				}else {
					Intent intent = new Intent(WriteRecordActivity.this,GalleryActivity.class);
					// The gallery receives "position" as the string "1" and "ID" as the int index
					// of the tapped image.
					intent.putExtra("position", "1");
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
	}

	public String getString(String s) {
		String path = null;
		if (s == null)
			return "";
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		Log.d("WriteRecord", "WriteRecordActivity onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d("WriteRecord", "WriteRecordActivity onPause");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("WriteRecord", "WriteRecordActivity onDestroy");
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			Log.d("WriteRecord", " GridAdapter update");
			// Notifies through the activity's adapter field rather than this, which is the same
			// instance once Init has run.
			adapter.notifyDataSetChanged();
		}

		public int getCount() {
			if (Bimp.tempSelectBitmap.size() == 9) {}
			// One extra slot for the add tile. For example, 4 images give 5 tiles, and 9 images
			// give 10 tiles, with the tenth hidden in getView.
			int retvalue = Bimp.tempSelectBitmap.size() + 1;
			Log.d("WriteRecord", "tempSelectBitmap size:" + retvalue);
			return retvalue;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * Reuses the ViewHolder stored in the tag of recycled views, so findViewById runs only for
		 * newly inflated tiles.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida,parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Log.d("dd", "Bimp.tempSelectBitmap.size:" +Bimp.tempSelectBitmap.size() + " position: "+ position);
			if(position ==Bimp.tempSelectBitmap.size()){
				// 已选满9张时隐藏添加按钮
				if (position == 9) {
					holder.image.setVisibility(View.GONE);				
				} else {
					holder.image.setImageResource(R.drawable.icon_addpic_unfocused);
					holder.image.setVisibility(View.VISIBLE);
				}	
			}else{
				Log.d("dd", "image setImageBitmap:" +Bimp.tempSelectBitmap.size() + " bitmap: "+ Bimp.tempSelectBitmap.get(position).getBitmap());
				// The visibility is reset because a recycled view may have been the hidden add
				// tile.
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}

		/**
		 * Code 1 refreshes the grid, and code 2 (sent by loading) triggers no action.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		/**
		 * The background loop raises Bimp.max by one until it equals the list size and posts one
		 * refresh per step. For example, max 2 and size 5 give three refreshes followed by a
		 * single code 2.
		 */
		public void loading() {
			new Thread(new Runnable() {
				public void run() {
					while (Bimp.max != Bimp.tempSelectBitmap.size()) {
						Bimp.max += 1;
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			}).start();
		}
	}
	
	//从photo选择器回来调用的是onActivityResult
	public void photo() {
		// The camera screen is opened only while external storage is mounted. Otherwise a toast is
		// shown.
		final String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			Log.d("WriteRecord", "startActivityForResult REQUEST_CODE_CAMERA");

			Intent intent=new Intent(this,WriteRecordCameraActivity.class);
	        startActivityForResult(intent, REQUEST_CODE_CAMERA); 
		}else{
			Toast.makeText(this, "没有内存卡不能拍照", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored. The grid is refreshed for either request because
		// the other screen may have changed the shared list. Any other request code does nothing.
		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
			Log.d("WriteRecord", "REQUEST_CODE_CAMERA Bimp.tempSelectBitmap.size():" + Bimp.tempSelectBitmap.size());
			adapter.update();
			break;	
		case REQUEST_CODE_ATTACH_IMAGE:
			Log.d("WriteRecord", "REQUEST_CODE_ATTACH_IMAGE Bimp.tempSelectBitmap.size():" + Bimp.tempSelectBitmap.size());
			adapter.update();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the shared selection and resets Bimp.index and Bimp.max, so the next compose
		// screen starts empty; REQUESTCODE_WRITE_CANCEL is the result the caller receives.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.d("WriteRecord", "WriteRecordActivity KEYCODE_BACK");
			setResult(FriendsDiscussActivity.REQUESTCODE_WRITE_CANCEL);
			// 退出时清空已选图片
			Bimp.tempSelectBitmap.clear();
			Bimp.index = 0;
			Bimp.max = 0;
			finish();
			return true;
		}
		// Keys other than back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
	
}
