/*
 * Lists relative-related messages for the bound user in a pull-to-refresh list. onCreate starts
 * RelativeGetMessageTask, binds RelativeListAdapter to an initially empty list, and wires both
 * pull directions to rerun the same request. Every response goes to
 * mRelativeGetMessageTaskCallback, which switches between the list and the no-data text, swaps the
 * adapter's data and ends the refresh animation.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.adapter.RelativeListAdapter;
import com.fendaza.watchassistant.task.RelativeGetMessageTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class RelatvieNewsActivity extends Activity {
	private Context mContext;
	/**
	 * Replaced wholesale by each response rather than appended to; the adapter is handed the same
	 * reference.
	 */
	private ArrayList<Relative> mRelativeList;
	private RelativeListAdapter mRelativeListAdapter;
	private PullToRefreshListView relative_list;
	private Button relative_list_agree;
	private Button relative_list_refuse;
	private LinearLayout relative_progress_container;
	private TextView relatvie_nodata;
	private ImageView relative_new_reback;
	private LinearLayout relative_news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relative_new);
		relative_news = (LinearLayout) findViewById(R.id.relative_news);
		TranslucentBarsMethod.initSystemBar(this, relative_news,
				R.color.titlebgcolor);
		mContext = this;
		mRelativeList = new ArrayList<Relative>();
		relative_progress_container = (LinearLayout) findViewById(R.id.relative_progress_container);
		relatvie_nodata = (TextView) findViewById(R.id.relatvie_nodata);
		final String url = "http://relative.example/relative.do?method=getmessages";
		// This first request starts before relative_list and mRelativeListAdapter are assigned
		// below, yet its callback uses both.
		new RelativeGetMessageTask(mContext, url,
				User.getBindFFUserId(mContext), mRelativeGetMessageTaskCallback)
				.execute();
		relative_list = (PullToRefreshListView) findViewById(R.id.relatvie_list);

		mRelativeListAdapter = new RelativeListAdapter(this, mRelativeList);
		relative_list.setAdapter(mRelativeListAdapter);
		relative_list_agree = (Button) findViewById(R.id.relative_list_agree);
		relative_list_refuse = (Button) findViewById(R.id.relative_list_refuse);

		// Both pull directions stamp the last-updated label and reload the messages.
		relative_list.setMode(PullToRefreshBase.Mode.BOTH);

		// 下拉刷新、上拉加载
		relative_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down and pull-up send the identical request, so pulling up reloads
						// the whole list rather than fetching more.
						new RelativeGetMessageTask(mContext, url,
								User.getBindFFUserId(mContext),
								mRelativeGetMessageTaskCallback).execute();
						// 保存最后更新时间
						String time = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(time);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new RelativeGetMessageTask(mContext, url,
								User.getBindFFUserId(mContext),
								mRelativeGetMessageTaskCallback).execute();
						// The label is formatted in the device locale with abbreviated date and
						// clock time.
						String time = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(time);
					}
				});
		
		relative_new_reback=(ImageView)findViewById(R.id.relative_news_reback);
		relative_new_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});

	}

	private RelativeGetMessageTask.RelativeGetMessageTaskCallback mRelativeGetMessageTaskCallback = new RelativeGetMessageTask.RelativeGetMessageTaskCallback() {

		@Override
		public void run(boolean sucess, ArrayList<Relative> relativelist) {
			if (sucess) {
				relative_progress_container.setVisibility(View.GONE);
				relative_list.setVisibility(View.VISIBLE);
				relatvie_nodata.setVisibility(View.GONE);
			} else {
				relative_progress_container.setVisibility(View.GONE);
				relative_list.setVisibility(View.GONE);
				relatvie_nodata.setVisibility(View.VISIBLE);
			}
			// Whatever list the task passes, even on failure, becomes the adapter data, so a later
			// successful refresh is what replaces it.
			mRelativeList = relativelist;
			mRelativeListAdapter.setListItem(mRelativeList);
			mRelativeListAdapter.notifyDataSetChanged();
			relative_list.onRefreshComplete();
		}

	};
}
