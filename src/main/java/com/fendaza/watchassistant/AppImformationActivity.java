/*
 * A message screen with four rows, each carrying a count badge. Tapping a row hides its badge.
 * Only the recall row also navigates, opening ReCallActivity with the bound user id. The base
 * class takes the layout from getLayoutId and calls afterOnCreate, which tints the status bar
 * behind root_view and wires the click listeners.
 */
package com.fendaza.watchassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.base.BaseActivity;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;

/**
 * 消息界面。
 * 
 */
public class AppImformationActivity extends BaseActivity implements View.OnClickListener

{
    private View root_view;//标题栏颜色。
	//页面控件布局。
	private ImageView reback;// 返回按键。
	private LinearLayout recall_ll, broadcast_ll, fans_ll, like_ll;//信息布局。
	private TextView recall_count, broadcast_count, fans_count, like_count;//信息数量显示。

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_app_imformation;
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState)
	{
	    LogUtil.d("=== AppImformationActivity afterOnCreate ===");
	    root_view = findViewById(R.id.root_view);
	    TranslucentBarsMethod.initSystemBar(this, root_view, R.color.titlebgcolor);
		initView();
	}

	private void initView()
	{
		reback = (ImageView) findViewById(R.id.reback);
		recall_ll = (LinearLayout) findViewById(R.id.recall_ll);
		broadcast_ll = (LinearLayout) findViewById(R.id.broadcast_ll);
		fans_ll = (LinearLayout) findViewById(R.id.fans_ll);
		like_ll = (LinearLayout) findViewById(R.id.like_ll);
		recall_count = (TextView) findViewById(R.id.recall_count);
		broadcast_count = (TextView) findViewById(R.id.broadcast_count);
		fans_count = (TextView) findViewById(R.id.fans_count);
		like_count = (TextView) findViewById(R.id.like_count);

		// All five views share this activity as their listener, so onClick tells them apart by
		// view id.
		reback.setOnClickListener(this);
		recall_ll.setOnClickListener(this);
		broadcast_ll.setOnClickListener(this);
		fans_ll.setOnClickListener(this);
		like_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.reback:
				finish();
				break;
			case R.id.recall_ll:
			{
				// The badge is only hidden; no code in this class sets the count text.
				recall_count.setVisibility(View.GONE);
				Intent intent = new Intent();
				// ReCallActivity receives the fixed type "other" plus the user id that User
				// reports as bound for this context.
				intent.putExtra("imformationtype", "other");
				intent.putExtra("recallffuserid", User.getBindFFUserId(AppImformationActivity.this));
				intent.setClass(AppImformationActivity.this, ReCallActivity.class);
				startActivity(intent);
				break;
			}
			// These three rows only hide their badge and open nothing.
			case R.id.broadcast_ll:
				broadcast_count.setVisibility(View.GONE);
                break;
			case R.id.fans_ll:
				fans_count.setVisibility(View.GONE);
				break;
			case R.id.like_ll:
				like_count.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

}
