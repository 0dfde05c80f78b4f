/*
 * Runs the screen on two flags and one manager: mCardConnectStarted records whether
 * BluetoothLeManager accepted the connect request, and mConnected makes the receiver act on one
 * card_connect only. trafficManager exists only after that broadcast. CardTask does the card reads
 * off the UI thread, stores mSeid, mSeidStr and mBalance, and sends each view change back through
 * runOnUiThread. openSearch passes those values to TrafficCardSeachActivity, and an OK result from
 * it starts a balance-only reread.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.exception.BusinessException;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;

import java.text.DecimalFormat;

/**
 * Entry screen of the transit card on the watch. It puts the watch into card mode (connect reason
 * 104), waits for the "card_connect" broadcast (or the search timeout: the watch was not found),
 * then reads the SEID and the balance over the card channel and offers the recharge records and
 * the card records (TrafficCardSeachActivity).
 * Leaving the screen takes the watch out of card mode.
 */
public class TrafficCardActivity extends Activity {
	private final static String TAG = "TrafficCardActivity";

	/**
	 * Matched in onActivityResult to tell a return from the records screen apart.
	 */
	private static final int REQUEST_SEARCH = 1;
	/**
	 * Registered with card_connect; the receiver treats this action as the watch not being found.
	 */
	private static final String SEARCH_DEVICE_TIMEOUT = "com.fendaza.watchassistant.SEARCH_DEVICE_TIMEOUT";

	private LinearLayout traffic_card_main_ll;
	private ImageView traffic_card_reback;
	private TextView traffic_card_balance;
	private LinearLayout traffic_card_progress_container;
	private LinearLayout traffic_card_rows;
	private LinearLayout traffic_card_recharge_ll;
	private LinearLayout traffic_card_trade_ll;

	private TrafficManager trafficManager;
	/**
	 * Set once, on the UI thread inside the receiver, and never reset. Once set, the receiver
	 * ignores further broadcasts.
	 */
	private boolean mConnected = false;
	/**
	 * False when connectWithReason refused the request. The receiver then ignores every broadcast,
	 * and onDestroy skips exittrafficui.
	 */
	private boolean mCardConnectStarted = false;
	/**
	 * Written by CardTask on its background thread, then read in openSearch. It stays null until a
	 * SEID read succeeds.
	 */
	private byte[] mSeid;
	private String mSeidStr;
	private int mBalance;
	/**
	 * Pattern "0.00" always prints two decimals and at least one integer digit, so 5 hundredths
	 * shows as 0.05.
	 */
	DecimalFormat decimalFomat = new DecimalFormat("0.00");

	private BroadcastReceiver mCardConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.getAction());
			LogUtil.logsync("TrafficCardActivity " + intent.getAction());
			// A screen whose connect was refused leaves the watch to the screen that has it.
			if (mConnected || !mCardConnectStarted) {
				return;
			}
			if (SEARCH_DEVICE_TIMEOUT.equals(intent.getAction())) {
				// Only a message is shown, and mConnected stays false, so a card_connect that
				// arrives later still starts the read.
				showMessage(getString(R.string.device_scan_none));
				return;
			}
			// Set before the manager is built, so a repeated card_connect returns at the guard
			// above instead of starting another read.
			mConnected = true;
			// ApduExternalHandlerImp builds a Handler: create it on the UI thread.
			trafficManager = TrafficManager.getInstance(User.getBindMac(TrafficCardActivity.this),
					TrafficCardActivity.this);
			new CardTask().execute(100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_card);
		traffic_card_main_ll = (LinearLayout) findViewById(R.id.traffic_card_main_ll);
		TranslucentBarsMethod.initSystemBar((Activity) this, traffic_card_main_ll, R.color.titlebgcolor);
		traffic_card_reback = (ImageView) findViewById(R.id.traffic_card_reback);
		traffic_card_balance = (TextView) findViewById(R.id.traffic_card_balance);
		traffic_card_progress_container = (LinearLayout) findViewById(R.id.traffic_card_progress_container);
		traffic_card_rows = (LinearLayout) findViewById(R.id.traffic_card_rows);
		traffic_card_recharge_ll = (LinearLayout) findViewById(R.id.traffic_card_recharge_ll);
		traffic_card_trade_ll = (LinearLayout) findViewById(R.id.traffic_card_trade_ll);

		// The spinner shows until showBalance or showMessage hides it.
		traffic_card_rows.setVisibility(View.GONE);
		traffic_card_progress_container.setVisibility(View.VISIBLE);

		traffic_card_reback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		traffic_card_recharge_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch("traffic_card_search");
			}
		});
		traffic_card_trade_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch("traffic_card_trading");
			}
		});

		// The receiver is registered before connectWithReason, so a broadcast that follows the
		// request is not missed.
		IntentFilter filter = new IntentFilter("card_connect");
		filter.addAction(SEARCH_DEVICE_TIMEOUT);
		registerReceiver(mCardConnectReceiver, filter);
		mCardConnectStarted = BluetoothLeManager.getInstance().connectWithReason(
				BluetoothLeManager.CONNECTREASON_TRAFFIC, "");
		if (!mCardConnectStarted) {
			showMessage(getString(R.string.traffic_card_busy));
		}
	}

	private void openSearch(String type) {
		Intent intent = new Intent();
		intent.setClass(this, TrafficCardSeachActivity.class);
		intent.putExtra("traffic_type", type);
		// The balance goes as int hundredths, and the SEID goes both as raw bytes and as its hex
		// string.
		intent.putExtra("val", mBalance);
		intent.putExtra("seidstr", mSeidStr);
		intent.putExtra("seidarray", mSeid);
		startActivityForResult(intent, REQUEST_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A recharge done in the records screen changes the balance on the card.
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && trafficManager != null) {
			// Shown again here; showBalance or showMessage hides it when the reread ends.
			traffic_card_progress_container.setVisibility(View.VISIBLE);
			// Reads the balance only, so mSeid and mSeidStr keep the values from the first read.
			new CardTask().execute(101);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no broadcast reaches the receiver while the watch is being
		// released.
		unregisterReceiver(mCardConnectReceiver);
		// With a manager, the card channel is closed through its handler. Without one but with an
		// accepted request, the watch is told to leave card mode. After a refused request, neither
		// call is made.
		if (trafficManager != null) {
			trafficManager.getApduHandler().highLevelDisconnect();
		} else if (mCardConnectStarted) {
			BluetoothLeManager.getInstance().exittrafficui();
		}
		super.onDestroy();
	}

	private void showBalance() {
		// mBalance counts hundredths: 1234 divided by 100.0 shows as 12.34.
		traffic_card_balance.setText(getString(R.string.traffic_card_balance_value,
				decimalFomat.format(mBalance / 100.0)));
		traffic_card_progress_container.setVisibility(View.GONE);
		traffic_card_rows.setVisibility(View.VISIBLE);
	}

	private void showMessage(final String msg) {
		// Can be called from any thread; CardTask calls it from doInBackground.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				traffic_card_progress_container.setVisibility(View.GONE);
				Toast.makeText(TrafficCardActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Request codes: 100 reads the SEID and the balance, 101 reads the balance only.
	 */
	private class CardTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... ids) {
			try {
				if (ids[0] == 100) {
					byte[] seid = trafficManager.getClientManager().getSeid4FmshChip();
					Log.d(TAG, "seid:" + TrafficCardSeachActivity.bytesToHexString(seid));
					// A null or empty SEID stops the task before the balance is read, so the rows
					// stay hidden on a first read.
					if (seid == null || seid.length == 0) {
						showMessage(getString(R.string.traffic_card_read_failed));
						return "";
					}
					mSeid = seid;
					mSeidStr = TrafficCardSeachActivity.bytesToHexString(seid);
				}
				// Both request codes read the balance of CARD_APP_TYPE_SH.
				Integer balance = trafficManager.getClientManager().getBalance(
						EnumCardAppType.CARD_APP_TYPE_SH);
				Log.d(TAG, "balance:" + balance);
				// A null balance only shows a message, and mBalance keeps its earlier value.
				if (balance == null) {
					showMessage(getString(R.string.traffic_card_read_failed));
					return "";
				}
				mBalance = balance;
				// The views are touched only on the UI thread, so showBalance is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showBalance();
					}
				});
			} catch (BusinessException e) {
				String retVal = null;
				// When the exception carries an error object, its id and description are put
				// before the message, as "id:desc>>message".
				if (e.getErrorMsg() != null) {
					retVal = e.getErrorMsg().getId() + ":" + e.getErrorMsg().getDesc() + ">>"
							+ e.getMessage();
				} else {
					retVal = e.getMessage();
				}
				Log.d(TAG, "retVal:" + retVal);
				LogUtil.logsync("TrafficCardActivity retVal:" + retVal);
				showMessage(retVal);
			}
			return "";
		}
	}
}
