/*
 * Supplies rows for a friends list, showing for each Relative item its head image, display name,
 * last update time, today's steps and sleep time. getView inflates the row layout only when no
 * recycled view is passed, keeps the child views in a ViewHolder stored as the view's tag, then
 * fills them from the item at that position. The head image loads asynchronously through Universal
 * Image Loader, with one default drawable shown while loading, for an empty URL and on failure.
 */
package com.fendaza.myview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluefay.core.BLLog;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.Relative;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyFriendsListItemAdapter extends BaseAdapter {
    private static final String TAG = "MyFriendsListItemAdapter";
    private Context mContext;

    private ArrayList<Relative> items = null;
    private ProgressDialog mProgressDialog;
    private void dismissProgressDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    private void showProgressDialog() {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


                @Override
                public void onCancel(DialogInterface arg0) {

                    BLLog.d("onCancel");
                    arg0.dismiss();
                }
            });
            mProgressDialog.setMessage("正在删除...");

        }

        mProgressDialog.show();
    }


    /**
     * Replaces the backing list without notifying anyone; callers must call notifyDataSetChanged
     * for the list to re-read it.
     */
    public void setListItem( ArrayList<Relative> items) {
        this.items = items;
        Log.d("WriteRecord", "setListItem");

    }

    public MyFriendsListItemAdapter(Context ctx, ArrayList<Relative> items) {
        mContext = ctx;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflate and look up child views only for a new row; a recycled row gets its holder back
        // from the tag and skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.my_friends_list, null);
            holder.my_friends_list_header= (ImageView) convertView.findViewById(R.id.my_friends_list_header);
            holder.my_friends_list_nickname= (TextView) convertView.findViewById(R.id.my_friends_list_nickname);
            holder.my_friends_list_createtime = (TextView) convertView.findViewById(R.id.my_friends_list_createtime);
            holder.my_friends_list_carecount= (TextView) convertView.findViewById(R.id.my_friends_list_carecount);
            holder.relative_steps_count = (TextView)convertView.findViewById(R.id.relative_steps_count);
            holder.relative_sleep_count = (TextView)convertView.findViewById(R.id.relative_sleep_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Relative relativeItem = items.get(position);
        // Memory and disk caching let recycled rows show the same image again without reloading;
        // RGB_565 uses two bytes per pixel, half of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//一个刚好足够我们画面质量的图像渲染模式
                .showImageForEmptyUri(R.drawable.followme_header_default)
                .showImageOnFail(R.drawable.followme_header_default)
                .showImageOnLoading(R.drawable.followme_header_default)
                .build();
        ImageLoader.getInstance().displayImage(relativeItem.headImagUrl,holder.my_friends_list_header,options);
        Log.d(TAG,"remark:" + relativeItem.remark);
        // A remark that is set and non-empty takes the place of the nickname.
        if(relativeItem.remark == null || relativeItem.remark == "" || relativeItem.remark.isEmpty())
        {
            holder.my_friends_list_nickname.setText(relativeItem.nickName);
        }
        else
            holder.my_friends_list_nickname.setText(relativeItem.remark);

        // Update time is shown as month-day and 24-hour time, after a Chinese "updated at" label.
        SimpleDateFormat bartDateFormat=new SimpleDateFormat("MM-dd HH:mm:ss");
        holder.my_friends_list_createtime.setText("更新于:" + bartDateFormat.format(relativeItem.updateTime));
        // Steps and sleep hours get Chinese unit suffixes.
        holder.relative_steps_count.setText(relativeItem.todaySteps + "步");
        holder.relative_sleep_count.setText(relativeItem.sleepTime + "小时");

        return convertView;
    }

    /**
     * Keeps a row's child views so each recycled row skips findViewById.
     */
    class ViewHolder {
        private ImageView  my_friends_list_header;
        private TextView my_friends_list_nickname,my_friends_list_createtime,my_friends_list_carecount,relative_steps_count,relative_sleep_count;
    }
}
