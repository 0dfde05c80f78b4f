/*
 * Shows a transit card's recharge orders or its transaction records, depending on the
 * "traffic_type" intent extra. Every server call runs in BusinessTask.doInBackground, which picks
 * an action from an integer command code: 100 or 166 query a page of recharge orders, 99 recharges
 * an order, 98 processes an unsolved order, 110 refunds and 101 loads transaction records. Results
 * reach the screen only through runOnUiThread runnables. The recharge adapter's button callback
 * stores the chosen order in shared fields and then starts a 99 or 98 task. After a success, the
 * paging fields are reset and a 166 task reloads the list.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrevik.tsm.business.bean.BusinessOrder;
import cn.com.melrevik.tsm.business.bean.CardAppRecord;
import cn.com.melrevik.tsm.business.bean.LoginInfo;
import cn.com.melrevik.tsm.business.bean.UserInfo;
import cn.com.melrevik.tsm.business.enums.EnumBusinessOrderType;
import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;
import cn.com.melrevik.tsm.business.exception.BusinessException;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.adapter.TrafficCardChargeAdapter;
import com.fendaza.watchassistant.adapter.TrafficCardSearchAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the item click listener of the recharge list each time a page of orders arrives;
 * item clicks themselves do nothing here.
 */
public class  TrafficCardSeachActivity extends Activity implements
		OnItemClickListener {
	private final static String TAG = "TrafficCardSeachActivity";
 
	private LinearLayout traffic_card_search_ll;
	private PullToRefreshListView traffic_card_search_list;
	private ImageView traffic_card_search_reback;
	private LinearLayout traffic_card_search_progress_container;
	private TextView traffic_card_title;
	/**
	 * Read from the "traffic_type" extra and compared case-insensitively: "traffic_card_search"
	 * selects recharge records and "traffic_card_trading" selects transaction records. onCreate
	 * calls a method on it without a null check, so the extra has to be present.
	 */
	private String traffic_card_type = null;
	private Context mContext;
	/**
	 * Created on the first 101 result and reused afterwards, so later results only refresh the
	 * same adapter.
	 */
	private TrafficCardSearchAdapter mTrafficCardSearchAdapter;
	/**
	 * Singleton fetched in onCreate; every server operation goes through its getClientManager().
	 */
	TrafficManager trafficManager;

	//加载框
	private ProgressDialog mLoadingDialog = null;

	private ArrayList<Integer> items;

	/**
	 * Card balance passed in the "val" extra (0 when absent). It is compared with 100000 while the
	 * message names a 1000 limit, so amounts are counted in hundredths. A successful recharge adds
	 * gval to it.
	 */
	private int mBalance;

	/**
	 * Used as the login user name and as the registration user name. It stays the empty string
	 * only when the intent carries no extras at all.
	 */
	private String mCacheSeid = "";
	/**
	 * Holds the orders from every page loaded so far; a 166 result clears it before appending.
	 */
	private ArrayList<BusinessOrder> mBusinessOrderll; //充值记录数据
	private ArrayList<CardAppRecord> mCardAppRecordll; //交易记录数据
	private TrafficCardChargeAdapter mTrafficCardChargeAdapter;
	/**
	 * Paging state for recharge orders: searchstart is the offset of the next query, searchCount
	 * is the page size and isNoOrder gates whether another query runs. Each is written both on the
	 * task thread and on the UI thread.
	 */
	private int searchstart = 0;
	private int searchCount = 10;
	private boolean isNoOrder = true;
	DecimalFormat decimalFomat =new  DecimalFormat("0.00");
	private byte[] mSeid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_card_search);
		Log.d("fudan","==== TrafficCardActivity ====");
		LogUtil.logsync(  "==== TrafficCardActivity ====");

		//这里要初始化0，因为进入Pull后根据这个值进行判断
		searchstart = 0;

		// Copies the balance and the card identifiers from the extras; without extras the field
		// defaults stay in place.
		if(null != getIntent().getExtras()){
			mBalance = getIntent().getExtras().getInt("val",0);
			mCacheSeid = getIntent().getExtras().getString("seidstr");
			mSeid =  getIntent().getExtras().getByteArray("seidarray");

			Log.d("balance","pass balance ==mBalance "+mBalance);
		}
		mBusinessOrderll = new ArrayList<BusinessOrder>();
		mCardAppRecordll = new ArrayList<CardAppRecord>();
		traffic_card_search_ll = (LinearLayout)findViewById(R.id.traffic_card_search_ll);
		TranslucentBarsMethod.initSystemBar((Activity) this,traffic_card_search_ll, R.color.titlebgcolor);
		mContext = this;
		traffic_card_type = getIntent().getStringExtra("traffic_type");
		traffic_card_title = (TextView)findViewById(R.id.traffic_card_title);
		traffic_card_search_reback = (ImageView)findViewById(R.id.traffic_card_search_reback);
		traffic_card_search_list = (PullToRefreshListView)findViewById(R.id.traffic_card_search_list);
		traffic_card_search_progress_container = (LinearLayout)findViewById(R.id.traffic_card_search_progress_container);

		// The progress container stays in place of the list until the first result or error
		// arrives.
		traffic_card_search_list.setVisibility(View.GONE);
		traffic_card_search_progress_container.setVisibility(View.VISIBLE);
		
		// Only pulling up from the end of the list triggers a refresh, so a pull loads the next
		// page at the current searchstart.
		traffic_card_search_list.setMode(Mode.PULL_FROM_END);
		traffic_card_search_list.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "traffic_card_search_list onRefresh");
				// Only recharge mode reloads on pull. Command 100 keeps the accumulated list and
				// appends the next page.
				if(traffic_card_type.equalsIgnoreCase("traffic_card_search")){
					Log.d(TAG, "traffic_card_search BusinessTask");
					traffic_card_title.setText("充值记录");
					BusinessTask task = new BusinessTask();
					task.execute(100);
				}
			}
		});
		
		//获得TrafficManager实例
		trafficManager = TrafficManager.getInstance();
		
		//含有特定标记的Intent
		if (traffic_card_type.equalsIgnoreCase("traffic_card_search")) {
			// Initial load for recharge mode: command 100 with searchstart at 0.
			traffic_card_title.setText("充值记录");
			BusinessTask task = new BusinessTask();
			task.execute(100);
		}else if(traffic_card_type.equalsIgnoreCase("traffic_card_trading")){
			// Initial load for transaction mode: command 101 fetches all records in one call.
			traffic_card_title.setText("交易查询");
			BusinessTask task = new BusinessTask();
			task.execute(101);
		}
		
		traffic_card_search_reback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closes the screen without setting a result; only a successful recharge calls
				// setResult.
				finish();
			}
		});

	}

	/**
	 * Written by the adapter callback on the UI thread just before a 99 or 98 task starts, then
	 * read by that task on its background thread. gval is the order amount added to mBalance after
	 * a successful recharge.
	 */
	private byte[] gorderid = null;
	private byte[] gmainorderid = null;
	private int   gval = 0;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
	}

	/**
	 * Turns bytes into lowercase hex with two digits per byte, so {0x0A, 0xFF} becomes "0aff". It
	 * returns null, not an empty string, for a null or empty array.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking removes sign extension: byte -1 becomes 255 and prints as "ff" rather than
			// "ffffffff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single-digit values, so 0x0A gives "0a" and every byte takes exactly two
			// characters.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	} 

	
	/**
	 * An AsyncTask instance can execute only once, so each command creates a new BusinessTask. The
	 * first argument of execute picks the branch, and any UI work is posted with runOnUiThread
	 * from inside the branch.
	 */
	private class BusinessTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... btns) {
			Log.d("fudan"," BusinessTask ");
			LogUtil.logsync(  "fudan BusinessTask");

			// Declared final so the UI runnables below can test whether the command was 166.
			final int id = btns[0];
			switch (id) {
			// 100 appends the next page; 166 is used after a recharge or order processing, with
			// paging already reset to 0, and replaces the list.
			case 100: //查询充值记录
			case 166: //充值或订单处理后刷新充值记录
			{

				try {
					Log.d("fudan", "100 call queryBusinessOrders");
					LogUtil.logsync(  "fudan 100 call queryBusinessOrders");

					LoginInfo logincheck;
					Log.d("fudan", "before login");

					Log.d("fudan", "100-seidhex:" + mCacheSeid);
					Log.d("fudan", " trafficManager login");
					LogUtil.logsync(  "fudan trafficManger login");

					// Logs in with the card identifier and the fixed password. A result of 1000
					// leads to registration, 0 means logged in, and any other value aborts this
					// command.
					logincheck = trafficManager.getClientManager().login(mCacheSeid,  "YOUR_TSM_LOGIN_PASSWORD");

					Log.d("fudan", " trafficManager logincheck:" + logincheck);
					LogUtil.logsync( "fudan trafficManger logincheck:" + logincheck);
					Log.d("fudan", "100-after login");

					// 登录返回1000时先注册
					if (logincheck.getResult() == 1000) {
						// Registers the card identifier as a user of type 2, with the same fixed
						// password used for login.
						UserInfo userInfo = new UserInfo();
						userInfo.setUesrType(2);
						userInfo.setUserName(mCacheSeid);
						userInfo.setPassword( "YOUR_TSM_LOGIN_PASSWORD");

						int ret = trafficManager.getClientManager().register(userInfo);

						// A non-zero registration result ends the command; onRefreshComplete stops
						// the pull indicator so the list can be pulled again.
						if (ret != 0) {
							Log.d("fudan", "服务异常-注册失败");
							LogUtil.logsync(  "fudan 服务异常-注册失败");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									traffic_card_search_list.onRefreshComplete();
									Toast.makeText(TrafficCardSeachActivity.this,
											"服务异常-注册失败", Toast.LENGTH_LONG).show();
								}
							});
							// The returned string is ignored because onPostExecute does nothing.
							return "";
						}
					}else{
						// Any login result other than 0 or 1000 ends the command here with a
						// toast.
						if(logincheck.getResult() != 0 ) {
							Log.d("fudan", "服务异常-登录失败");
							LogUtil.logsync( "fudan 服务异常-登录失败");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									traffic_card_search_list.onRefreshComplete();
									Toast.makeText(TrafficCardSeachActivity.this,
											"服务异常-登录失败", Toast.LENGTH_LONG).show();
								}
							});
							return "";
						}
					}

					// Reached with result 1000 only after a successful registration. Example:
					// login gives 1000, register gives 0, and this second login is expected to
					// give 0 so the query can go ahead.
					if (logincheck == null || logincheck.getResult() != 0) {
						Log.d("fudan", " trafficManager login");
						LogUtil.logsync(  "fudan trafficManger login");
						logincheck = trafficManager.getClientManager().login( mCacheSeid,"YOUR_TSM_LOGIN_PASSWORD" );
						Log.d("fudan", " trafficManager loginInfo:" + logincheck);
						LogUtil.logsync( "fudan trafficManger loginInfo:" + logincheck);
					}

					// Only a result of 0 reaches the query; anything else shows the login failure
					// toast.
					if (logincheck != null && logincheck.getResult() == 0) {
						Log.d("fudan", "seidhex:" + mCacheSeid + " isNoOrder:" + isNoOrder);
						LogUtil.logsync("seidhex:" + mCacheSeid + " isNoOrder:" + isNoOrder);

						// Once a short page has arrived, isNoOrder is false, so further pulls only
						// show the "no more records" toast.
						if (isNoOrder) {
							Log.d("fudan", "searchstart:" + searchstart + "  searchCount:" + searchCount);
							LogUtil.logsync("searchstart:" + searchstart + "  searchCount:" + searchCount);

							Log.d("fudan", " trafficManager queryBusinessOrders");
							LogUtil.logsync(" trafficManager queryBusinessOrders");
							// Asks for searchCount recharge orders starting at searchstart, for
							// card app type SH, in any order status.
							final List<BusinessOrder> orders = trafficManager.getClientManager().queryBusinessOrders(
									searchstart, searchCount, EnumCardAppType.CARD_APP_TYPE_SH,
									EnumBusinessOrderType.ORDER_TYPE_RECHARGE, EnumOrderStatus.unknown);

							Log.d("fudan", "after queryBusinessOrders:" + orders);
							LogUtil.logsync("fudan after queryBusinessOrders:" + orders);

							// 返回满一页时认为还有更多记录
							if (orders != null) {
								// With searchCount 10, a first page of 10 moves searchstart to 10
								// and keeps querying allowed. A next page of 4 sets isNoOrder to
								// false and leaves searchstart at 10.
								if (orders.size() == searchCount) {
									searchstart += orders.size();
									isNoOrder = true;
								} else {
									isNoOrder = false;
								}
							}

							for (int i = 0; i < orders.size(); i++) {
								BusinessOrder order = orders.get(i);
								Log.d("fudan", "type:" + order.getBusinessOrderType() + " status:"
										+ order.getTradeState() + " amount:" + order.getAmount());
							}

							// The list update runs on the UI thread because the adapter and the
							// views cannot be touched from doInBackground.
							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									traffic_card_search_list.onRefreshComplete();
									// Command 166 follows a reset to offset 0 and refetches from
									// the start; without clearing, the reloaded orders would
									// appear twice.
									if (id == 166) {
										mBusinessOrderll.clear();
									}
									for (int i = 0; i < orders.size(); i++) {
										BusinessOrder item = orders.get(i);
										String compareseid = bytesToHexString(item.getSeid());
										Log.d("fudan", "compareseid:" + compareseid);
										mBusinessOrderll.add(item);
									}
									Log.d(TAG, "mBusinessOrderll size:" + mBusinessOrderll.size());
									traffic_card_search_list.setVisibility(View.VISIBLE);
									traffic_card_search_progress_container.setVisibility(View.GONE);

									Log.d(TAG, " new TrafficCardChargeAdapter");
									// A new adapter is built over the whole accumulated list for
									// each page. Its callback reports which button was pressed on
									// which order.
									mTrafficCardChargeAdapter = new TrafficCardChargeAdapter(mContext, mBusinessOrderll,
											new TrafficCardChargeAdapter.StatusClickCallback() {
										@Override
										public void run(int button, BusinessOrder order) {
											// Buttons 1 and 2 start a recharge (command 99) and
											// button 3 starts unsolved-order processing (command
											// 98); any other value does nothing.
											if (button == 1 || button == 2) {
												//充值，金额加余额不能超过1000元
												if (mBalance + order.getAmount() > 100000) {
													Toast.makeText(TrafficCardSeachActivity.this,
															"充值金额加上卡内余额不能超过1000元", Toast.LENGTH_LONG).show();
												} else {
													mLoadingDialog = new ProgressDialog(TrafficCardSeachActivity.this);
													mLoadingDialog.setMessage("订单正在处理中……");
													mLoadingDialog.setCanceledOnTouchOutside(false);
													mLoadingDialog.show();
													// The amount is stored so the 99 success path can
													// add it to mBalance, which keeps the next limit
													// check current.
													gval = order.getAmount();
													gorderid = order.getOrder();
													gmainorderid = order.getMainOrder();
													// The dialog is shown before the task starts, and
													// every path of command 99 dismisses it.
													BusinessTask task = new BusinessTask();
													task.execute(99);
												}
											} else if (button == 3) {
												//处理未决订单
												mLoadingDialog = new ProgressDialog(TrafficCardSeachActivity.this);
												mLoadingDialog.setMessage("订单正在处理中……");
												mLoadingDialog.setCanceledOnTouchOutside(false);
												mLoadingDialog.show();
												gorderid = order.getOrder();
												gmainorderid = order.getMainOrder();
												BusinessTask task = new BusinessTask();
												// Command 98 works on gorderid; gval is left
												// unchanged because no balance change is applied.
												task.execute(98);
											}
										}
									});
									traffic_card_search_list.setAdapter(mTrafficCardChargeAdapter);
									traffic_card_search_list.setOnItemClickListener(TrafficCardSeachActivity.this);
								}
							});
						} else {
							// Reached when an earlier page came back shorter than searchCount.
							Log.d("fudan", "没有更多记录");
							LogUtil.logsync("没有更多记录");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									traffic_card_search_list.onRefreshComplete();
									Toast.makeText(mContext,
											"没有更多记录", Toast.LENGTH_SHORT).show();
								}
							});
						}

					} else {
						Log.d("fudan", "查询充值失败(登录)");
						LogUtil.logsync(  "查询充值失败(登录)");
						TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								traffic_card_search_list.onRefreshComplete();
								Toast.makeText(TrafficCardSeachActivity.this,
										"查询充值失败(登录)", Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (BusinessException e) {
					// Builds "id:desc>>message" when the exception carries an error message
					// object, and uses the plain exception message otherwise.
					String retVal = null;
					if (e.getErrorMsg() != null) {
						retVal = e.getErrorMsg().getId() + ":" + e.getErrorMsg().getDesc() + ">>"
								+ e.getMessage();
					} else {
						retVal = e.getMessage();
					} // end if

					Log.d("fudan", "retVal -" + retVal);
					final String errorText = retVal;
					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							traffic_card_search_list.onRefreshComplete();
							// The list is shown even on failure so the screen does not stay on the
							// progress container.
							traffic_card_search_list.setVisibility(View.VISIBLE);
							traffic_card_search_progress_container.setVisibility(View.GONE);
							Toast.makeText(TrafficCardSeachActivity.this,
									errorText, Toast.LENGTH_LONG).show();
						}
					});

					Log.d("fudan", "retVal:" + retVal);
					LogUtil.logsync("fudan retVal:"+retVal);

				}
			}break;
			// Uses the same login, register and re-login sequence as command 100, but ends every
			// failure by dismissing the loading dialog instead of completing a refresh.
			case 98://处理未决订单

				try {
				 Log.d("fudan","98 check: seidhex:" + mCacheSeid );
				 LogUtil.logsync(  "98 check: seidhex:" + mCacheSeid);

				 Log.d("fudan", " trafficManager login");
				 LogUtil.logsync(  "fudan trafficManager login");

				 LoginInfo logincheck = trafficManager.getClientManager().login(mCacheSeid,  "YOUR_TSM_LOGIN_PASSWORD" );

				 Log.d("fudan", " trafficManager logincheck:" + logincheck);
				 LogUtil.logsync( "fudan trafficManager logincheck:" + logincheck);

				 Log.d("fudan","98 check end");

				 if (logincheck.getResult() == 1000) {
					 UserInfo userInfo = new UserInfo();
					 userInfo.setUesrType(2);
					 userInfo.setUserName(mCacheSeid);
					 userInfo.setPassword( "YOUR_TSM_LOGIN_PASSWORD" );

					 Log.d("fudan", " trafficManager register");
					 LogUtil.logsync(  "fudan trafficManager register");

					 int ret = trafficManager.getClientManager().register(userInfo);

					 Log.d("fudan", " trafficManager register ret:" + ret);
					 LogUtil.logsync(  "fudan trafficManager register ret:" + ret);

					 if (ret != 0) {
						 Log.d("fudan", "服务异常-注册失败");
						 LogUtil.logsync(  "服务异常-注册失败");

						 TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								 if (mLoadingDialog != null) {
									 mLoadingDialog.dismiss();
									 mLoadingDialog = null;
								 }
								 Toast.makeText(TrafficCardSeachActivity.this,
										 "服务异常-注册失败", Toast.LENGTH_LONG).show();
							 }
						 });

						 return "";
					 }
				 }else {
					 if(logincheck.getResult() != 0 ) {
						 Log.d("fudan", "服务异常-登录失败");
						 LogUtil.logsync(  "服务异常-登录失败");

						 TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								 if (mLoadingDialog != null) {
									 mLoadingDialog.dismiss();
									 mLoadingDialog = null;
								 }
								 Toast.makeText(TrafficCardSeachActivity.this,
										 "服务异常-登录失败", Toast.LENGTH_LONG).show();
							 }
						 });

						 return "";
					 }
				 }

					if (logincheck == null || logincheck.getResult() != 0) {
						Log.d("fudan", " trafficManager login");
						LogUtil.logsync(  "fudan trafficManager login");
						logincheck = trafficManager.getClientManager().login( mCacheSeid,"YOUR_TSM_LOGIN_PASSWORD" );
						Log.d("fudan", " trafficManager loginInfo:" + logincheck);
						LogUtil.logsync( "fudan trafficManager loginInfo:" + logincheck);
					}

					if (logincheck != null && logincheck.getResult() == 0) {
						Log.d("fudan", " trafficManager getAppNo");
						LogUtil.logsync(  "fudan trafficManager getAppNo");
						// Looks up the app number for card app type SH and passes it, with the
						// stored order id, to doUnsolvedOrder; a result of 0 means success.
						byte[] appno = trafficManager.getClientManager().getAppNo(EnumCardAppType.CARD_APP_TYPE_SH);

						Log.d("fudan", " trafficManager doUnsolvedOrder");
						LogUtil.logsync(  "fudan trafficManager doUnsolvedOrder");
						int res= trafficManager.getClientManager().doUnsolvedOrder(gorderid,appno);

						Log.d("fudan", " trafficManager doUnsolvedOrder res:" + res);
						LogUtil.logsync( "fudan trafficManager doUnsolvedOrder res:" + res);

						if(res == 0){
							Log.d("fudan", "订单处理成功");
							LogUtil.logsync(  "订单处理成功");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// In recharge mode, success resets paging to offset 0 with
									// page size 10 and starts a 166 task to reload the list. That
									// task is started from the UI thread.
									if(traffic_card_type.equalsIgnoreCase("traffic_card_search")){
										//刷新充值记录
										searchstart = 0;
										searchCount = 10;
										isNoOrder = true;
										BusinessTask task = new BusinessTask();
										task.execute(166);
									}
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}
									Toast.makeText(TrafficCardSeachActivity.this,
											"订单处理成功", Toast.LENGTH_LONG).show();
								}

							});

						}else{
							Log.d("fudan", "处理未决订单失败");
							LogUtil.logsync(  "处理未决订单失败");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}
									Toast.makeText(TrafficCardSeachActivity.this,
											"处理未决订单失败", Toast.LENGTH_LONG).show();
								}
							});
						}

					} else {
						Log.d("fudan", "登录失败");
						LogUtil.logsync(  "登录失败");
						TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mLoadingDialog != null) {
									mLoadingDialog.dismiss();
									mLoadingDialog = null;
								}
								Toast.makeText(TrafficCardSeachActivity.this,
										"登录失败", Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (BusinessException e) {
					String retVal = null;
					if (e.getErrorMsg() != null) {
						retVal = e.getErrorMsg().getId() + ":" + e.getErrorMsg().getDesc() + ">>"
								+ e.getMessage();
					} else {
						retVal = e.getMessage();
					} // end if

					final String errorText = retVal;
					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mLoadingDialog != null) {
								mLoadingDialog.dismiss();
								mLoadingDialog = null;
							}
							Toast.makeText(TrafficCardSeachActivity.this,
									errorText, Toast.LENGTH_LONG).show();
						}
					});

					Log.d("fudan", "retVal:" + retVal);
					LogUtil.logsync("retVal:"+retVal);

				}
			break;

			// Refund of the stored main order id. It logs in once without registering and shows
			// its result only as a toast; it does not touch the loading dialog or the list.
			case 110://退款
			{
				try {
					Log.d("fudan", " 110 trafficManager login ");
					LogUtil.logsync( "fudan 110 trafficManager login");

					LoginInfo logincheck = trafficManager.getClientManager().login( mCacheSeid, "YOUR_TSM_LOGIN_PASSWORD");

					Log.d("fudan", " trafficManager login Info:" + logincheck);
					LogUtil.logsync( " trafficManager login Info:"	+ logincheck);

					if (logincheck != null && logincheck.getResult() == 0) {
						String gmainorderidhex = bytesToHexString(gmainorderid);
						Log.d("fudan", "gmainorderidhex:" + gmainorderidhex);
						LogUtil.logsync(  "fudan gmainorderidhex:" + gmainorderidhex);

						Log.d("fudan", " trafficManager doRefund ");
						LogUtil.logsync(  " fudan trafficManager doRefund ");

						int res = trafficManager.getClientManager().doRefund(gmainorderid);

						Log.d("fudan", " trafficManager doRefund res:" + res);
						LogUtil.logsync(  " fudan trafficManager doRefund res:" + res);

						// 此处直接将结果给返回界面
						if (0 == res) {
							Log.d("fudan", "退款成功");
							LogUtil.logsync( "退款成功");
							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TrafficCardSeachActivity.this,
											"退款成功", Toast.LENGTH_LONG).show();
								}
							});

						} else {
							Log.d("fudan", "退款失败");
							LogUtil.logsync("退款失败");
							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TrafficCardSeachActivity.this,
											"退款失败", Toast.LENGTH_LONG).show();
								}
							});

						}
					} else {
						Log.d("fudan", "登录失败");
						LogUtil.logsync("登录失败");

						TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TrafficCardSeachActivity.this,
										"登录失败", Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (final BusinessException e) {
					// Shows only the error id when an error message object is present, otherwise
					// the exception message.
					final String errId = e.getErrorMsg() != null ? "" + e.getErrorMsg().getId() : e.getMessage();

					Log.d("fudan", "tuikuan:" + errId);
					LogUtil.logsync( "tuikuan:" + errId);

					Log.d("fudan", "退款异常(" + errId + ")");
					LogUtil.logsync( "退款异常(" + errId +")");

					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TrafficCardSeachActivity.this,
									"退款异常(" + errId + ")",
									Toast.LENGTH_LONG).show();
						}
					});

				}

			}break;
			case 99://充值
			{
				// Takes a local copy of the order id at the start, so the logged id and the
				// recharged id match even if the callback replaces gorderid while this runs.
				final byte[] orderid = gorderid;


				Log.d("fudan", "will call recharge ");
				try {

					Log.d("fudan","99-seidhex:" + mCacheSeid);
					LogUtil.logsync(  "99-seidhex:" + mCacheSeid);

					Log.d("fudan", "trafficManager login");
					LogUtil.logsync(  "trafficManager login");

					LoginInfo logincheck = trafficManager.getClientManager().login(mCacheSeid, "YOUR_TSM_LOGIN_PASSWORD");

					Log.d("fudan", "trafficManager logincheck:" + logincheck);
					LogUtil.logsync("trafficManager logincheck:" + logincheck);

					Log.d("fudan","99- end");

					if (logincheck.getResult() == 1000) {
						UserInfo userInfo = new UserInfo();
						userInfo.setUesrType(2);
						userInfo.setUserName(mCacheSeid);
						userInfo.setPassword( "YOUR_TSM_LOGIN_PASSWORD" );

						int ret = trafficManager.getClientManager().register(userInfo);

						if (ret != 0) {
							Log.d("fudan", "服务异常-注册失败");
							LogUtil.logsync(  "服务异常-注册失败");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}
									Toast.makeText(TrafficCardSeachActivity.this,
											"服务异常-注册失败", Toast.LENGTH_LONG).show();
								}
							});

							return "";
						}
					}else {
						if(logincheck.getResult() != 0 ) {
							Log.d("fudan", "服务异常-登录失败");
							LogUtil.logsync(  "服务异常-登录失败");

							TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}
									Toast.makeText(TrafficCardSeachActivity.this,
											"服务异常-登录失败", Toast.LENGTH_LONG).show();
								}
							});

							return "";
						}
					}

					if (logincheck == null || logincheck.getResult() != 0) {
						Log.d("fudan", "trafficManager login");
						LogUtil.logsync(  "trafficManager login");
						logincheck = trafficManager.getClientManager().login(mCacheSeid, "YOUR_TSM_LOGIN_PASSWORD" );
						Log.d("fudan", "trafficManager loginInfo:" + logincheck);
						LogUtil.logsync("trafficManager loginInfo:" + logincheck);
					}

					if (logincheck != null && logincheck.getResult() == 0) {
						Log.d("fudan","login sucess, lock time " + logincheck.getUserLockTime());

						Log.d("fudan", "before get appmo");
						Log.d("fudan", "trafficManager getAppNo");
						LogUtil.logsync(  "trafficManager getAppNo");

						byte[] appno = trafficManager.getClientManager().getAppNo(EnumCardAppType.CARD_APP_TYPE_SH);
						Log.d("fudan", "### new order id:" + bytesToHexString(orderid) );
						LogUtil.logsync("### new order id:" + bytesToHexString(orderid));

						Log.d("fudan", "trafficManager recharge");
						LogUtil.logsync( "trafficManager recharge");

						// Recharge reports success as a boolean rather than the integer codes used
						// by the other commands.
						final boolean b = trafficManager.getClientManager().recharge(orderid,appno);

						Log.d("fudan", "b  " + b);
						LogUtil.logsync("fudan b:"  + b);
						// 此处直接将结果给返回界面
						TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (b) {
									//返回界面

									setResult(RESULT_OK);
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}

									Log.d("fudan", "charge sucess:mBalance "+ mBalance + " gval:"+gval);
									// Example: a balance of 50000 and a gval of 20000 give 70000,
									// and later limit checks use that value.
									mBalance = mBalance + gval;
									Toast.makeText(TrafficCardSeachActivity.this,
											"充值成功", Toast.LENGTH_LONG).show();
									// Reloads the recharge list only in recharge mode, using the
									// same reset and 166 sequence as order processing.
									if(traffic_card_type.equalsIgnoreCase("traffic_card_search")){
										//充值完成后查询一次
										searchstart = 0;
										searchCount = 10;
										isNoOrder = true;
										BusinessTask task = new BusinessTask();
										task.execute(166);
									}
								} else {
									if (mLoadingDialog != null) {
										mLoadingDialog.dismiss();
										mLoadingDialog = null;
									}
									Toast.makeText(TrafficCardSeachActivity.this,
											"充值失败，请尝试继续充值或者联系我们客服解决",
											Toast.LENGTH_LONG).show();
								}

							}
						});

					} else {
						Log.d("fudan", "login failed");
						LogUtil.logsync("login failed");
						TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mLoadingDialog != null) {
									mLoadingDialog.dismiss();
									mLoadingDialog = null;
								}
								Toast.makeText(TrafficCardSeachActivity.this,
										"充值失败(登录)", Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (BusinessException e) {
					String retVal = null;
					if (e.getErrorMsg() != null) {
						retVal = e.getErrorMsg().getId() + ":" + e.getErrorMsg().getDesc() + ">>"
								+ e.getMessage();
					} else {
						retVal = e.getMessage();
					} // end if
					final String errorText = retVal;
					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TrafficCardSeachActivity.this,
									errorText, Toast.LENGTH_LONG).show();
							if (mLoadingDialog != null) {
								mLoadingDialog.dismiss();
								mLoadingDialog = null;
							}
						}
					});
					Log.d("fudan", " retVal:" + retVal);
					LogUtil.logsync("fudan retVal:" + retVal);

				}

			}break;
			// Transaction records need no login step here and come back in a single call with no
			// paging; each result is appended to mCardAppRecordll.
			case 101://交易明细查询
			{
				
				try {
					Log.d(TAG, "101 trafficManager getCardAppRecords ");
					LogUtil.logsync(  "101 trafficManager getCardAppRecords ");

					List<CardAppRecord> records;
					records = trafficManager.getClientManager()
							.getCardAppRecords(EnumCardAppType.CARD_APP_TYPE_SH);
					final List<CardAppRecord> recordlist = records;
					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							traffic_card_search_list.onRefreshComplete();
							for(int i = 0;i < recordlist.size();i++){
								CardAppRecord ci = recordlist.get(i);
								Log.d("fudan", "trade type:" + ci.getTradeType());
								mCardAppRecordll.add(ci);

							}
							traffic_card_search_list.setVisibility(View.VISIBLE);
							traffic_card_search_progress_container.setVisibility(View.GONE);
				 
							// The first result creates the adapter; later results hand the same
							// list back and notify the adapter so the view redraws.
							if(null == mTrafficCardSearchAdapter){
								Log.d(TAG, " new TrafficCardSearchAdapter");
								mTrafficCardSearchAdapter = new TrafficCardSearchAdapter(mContext, mCardAppRecordll);
								traffic_card_search_list.setAdapter(mTrafficCardSearchAdapter);
							}else{
								Log.d(TAG, " mTrafficCardSearchAdapter notifyDataSetChanged");
								mTrafficCardSearchAdapter.setListItem(mCardAppRecordll);
								mTrafficCardSearchAdapter.notifyDataSetChanged();
							}

						}
					});
				}catch(BusinessException e){
					// Failures are logged, the progress view is hidden and the message is shown as
					// above.
					Log.d("fudan", "BusiniessException e:" + e.getMessage());
					LogUtil.logsync("BusiniessException e:" + e.getMessage());
					final String msg = e.getErrorMsg() != null ? e.getErrorMsg().getId() + ":"
							+ e.getErrorMsg().getDesc() + ">>" + e.getMessage() : e.getMessage();
					TrafficCardSeachActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							traffic_card_search_list.onRefreshComplete();
							traffic_card_search_list.setVisibility(View.VISIBLE);
							traffic_card_search_progress_container.setVisibility(View.GONE);
							Toast.makeText(TrafficCardSeachActivity.this,
									msg, Toast.LENGTH_LONG).show();
						}
					});

				}
			} break;
			// Any other code does nothing.
			default:
			{
				
			}break;
			} // end switch
			
			// The value is unused because onPostExecute is empty; all screen updates happen in the
			// posted runnables.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {


		}
	}

	 
}
