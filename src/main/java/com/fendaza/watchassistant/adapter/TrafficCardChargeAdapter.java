/*
 * Shows recharge orders (BusinessOrder), one row per order, with the amount in yuan, the trade
 * date and time, a masked order number and the order's status text. Successful orders show an
 * invoice label. Tapping that label asks for confirmation, then fetches an invoice token in an
 * AsyncTask through TrafficManager's client manager. The token is shown with the order number's
 * last six digits. Tapping the rest of a row for a paid, failed or unsettled order hands the order
 * to the StatusClickCallback given to the constructor, with a flag naming the state.
 */
package com.fendaza.watchassistant.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrevik.tsm.business.bean.BusinessOrder;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;
import cn.com.melrevik.tsm.business.exception.BusinessException;

import com.fendaza.until.Utils;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.TrafficManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TrafficCardChargeAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<BusinessOrder> items;
	/**
	 * Receives row taps with the tapped order: flag 1 for hasPaid, 2 for failure and 3 for
	 * unsettled.
	 */
	public interface StatusClickCallback{
		void run(int flag,BusinessOrder item);
	}
	/**
	 * Called only from the click area of rows in those three states, so it must be non-null
	 * whenever such an order can be shown.
	 */
	private StatusClickCallback mStatusClickCallback;
	private static final String TAG = "RelativeListAdapter";
	/**
	 * Formats yuan amounts with exactly two decimals; one instance is shared by all rows.
	 */
	DecimalFormat decimalFomat = new DecimalFormat("0.00");

	public TrafficCardChargeAdapter(Context ctx, ArrayList<BusinessOrder> items,StatusClickCallback callback) {
		mContext = ctx;
		this.items = items;
		mStatusClickCallback = callback;
	}

	/**
	 * Only swaps the reference; call notifyDataSetChanged afterwards so the list redraws.
	 */
	public void setListItem(ArrayList<BusinessOrder> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		Log.d(TAG, "items size:" + (items == null ? 0 : items.size()));
		return items == null ? 0 : items.size();
	}

	@Override
	public BusinessOrder getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// With no recycled row, inflate one and cache its views in a ViewHolder tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.traffic_card_trade_item,
					null);
			holder.recharge_state = (TextView) convertView
					.findViewById(R.id.recharge_state);
			holder.recharge_id = (TextView) convertView
					.findViewById(R.id.recharge_id);
			holder.recharge_ticket_state = (TextView) convertView
					.findViewById(R.id.recharge_ticket_state);
			holder.recharge_time = (TextView) convertView
					.findViewById(R.id.recharge_time);
			holder.recharge_money = (TextView) convertView
					.findViewById(R.id.recharge_money);

			holder.click_area = (LinearLayout)convertView.findViewById(R.id.click_area);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the listeners below, which are replaced on each bind, act on this row's order.
		final BusinessOrder record = items.get(position);
		
		// getAmount is in hundredths of a yuan: 1050 becomes 10.5 and is shown as 10.50 after the
		// recharge label.
		float amountYuan = record.getAmount() / 100f;
		String amountText = decimalFomat.format(amountYuan);
		holder.recharge_money.setTextColor(0xFF57CD5D);
		holder.recharge_money.setText("充值:"+amountText+"元");
		holder.recharge_time.setText(Utils.getfordate(
				record.getTradeDate()) + " " + Utils.getfortime(record.getTradeTime()));
		// The order bytes become a hex string that is read as a base-16 long. A string that is not
		// valid hex, or that is too large for a long, makes parseLong throw NumberFormatException.
		String orderhex = Utils.bytesToHexString1(record.getOrder());
		String newint = ""+Long.parseLong(orderhex, 16);
		Log.d("fudan", " ori:"+orderhex+" newint:"+newint);
		// Numbers longer than six digits are masked to their last six. For example, hex 00BC614E
		// gives 12345678 and is shown as **345678, while 123456 is shown unchanged.
		if(newint.length()>6)
		{
			newint =  "**"+newint.substring(newint.length()-6, newint.length());
		}
		// Taken from the possibly masked string, which still ends in the same six digits. A number
		// with fewer than six digits is taken whole.
		final String lastsix = newint.substring(Math.max(0, newint.length()-6), newint.length());
		holder.recharge_id.setText("订单:" + newint);
		// INVISIBLE rather than GONE keeps the label's space in the row for orders that are not
		// successful.
		if(record.getTradeState() == EnumOrderStatus.success)
		{
			holder.recharge_ticket_state.setVisibility(View.VISIBLE);
		}else{
			holder.recharge_ticket_state.setVisibility(View.INVISIBLE);
		}
		holder.recharge_ticket_state.setTextColor(0xFFFAAE1C);
		// Invoice status 0 marks the invoice as not yet claimed and labels it claimable; any other
		// value shows it as already claimed.
		if (record.getInvoiceStatus() ==0) {
			
			holder.recharge_ticket_state.setText("(领取发票)");
		} else {
			holder.recharge_ticket_state.setText("(发票已领取)");
		}
		// Asks for confirmation first. The status is checked again when the user confirms, and an
		// already claimed invoice gets a toast instead of a request.
		holder.recharge_ticket_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("Hi，您好！领取发票，需要凭借验证码，到光大银行上海任一网点领取发票。你是否决定领取发票呢？");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (record.getInvoiceStatus() ==0) {
									// The token request runs off the main thread; onPostExecute
									// then shows the result on the UI thread.
									new AsyncTask<Void, Void, String>() {
										@Override
										protected String doInBackground(
												Void... params) {
											String ticket = "";
											// A BusinessException is logged with its error id and
											// description when those are present. It leaves ticket
											// empty, which onPostExecute treats as failure.
											try {
												ticket = TrafficManager
														.getInstance()
														.getClientManager()
														.getInvoiceToken(
																record.getMainOrder());
												
											} catch (BusinessException e) {
												String retVal;
												if (e.getErrorMsg()!=null) {
													retVal = e.getErrorMsg()
															.getId()+":" +  e.getErrorMsg().getDesc()+">>"+e.getMessage();
												}else{
													retVal = e.getMessage();
												}
												Log.d("fudan", "retVal -"+ retVal);
											}finally{
												Log.d("fudan", "will disconnect -");
												
											}

											return ticket;

										}

										protected void onPostExecute(
												String result) {
											// A null or empty token means the request failed, so
											// only an error toast is shown.
											if (result == null
													|| result.isEmpty()) {
												Toast.makeText(
														mContext,
														"获取发票信息出错",
														Toast.LENGTH_LONG)
														.show();
											}else{
												AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
												builder.setTitle("发票领取申请成功");
												// Pairs lastsix, computed at bind time, with the
												// token as the details needed to collect the
												// invoice.
												String content = "请凭借此信息到光大银行上海任一网点领取发票。订单号（后六位）：<"+lastsix+">，验证码：<"+result+">。";
												
												builder.setMessage(content);
												builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int whichButton) {
															}
														});
												builder.create().show();
											}
										}

									}.execute();

								} else
									Toast.makeText(mContext, "您发票已领取",
											Toast.LENGTH_LONG).show();
							}
						});
				builder.create().show();
			}
		});
		// Taps on successful orders do nothing, as do taps on orders in any state not checked
		// below.
		holder.click_area.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(record.getTradeState() == EnumOrderStatus.success)
				{
					
				}else{
					if(record.getTradeState() == EnumOrderStatus.hasPaid)
					{
						mStatusClickCallback.run(1, record);
					}else if(record.getTradeState() == EnumOrderStatus.failure)
					{
						mStatusClickCallback.run(2, record);
					}else if(record.getTradeState() == EnumOrderStatus.unsettled)
					{
						mStatusClickCallback.run(3, record);
					}
				}

			}
		});

		Log.d("fudan", "order status:" + record.getTradeState());
		
		if (record.getTradeState() == EnumOrderStatus.hasPaid
				|| EnumOrderStatus.failure == record.getTradeState()
						|| EnumOrderStatus.unsettled == record.getTradeState()) {
			
			holder.recharge_state.setText(record.getTradeState().getDesc());
			
		} else {
			holder.recharge_state.setText(record.getTradeState().getDesc());
		}

		return convertView;

	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class ViewHolder {
		private TextView recharge_state;
		private TextView recharge_id;
		private TextView recharge_ticket_state;
		private TextView recharge_time;
		private TextView recharge_money;
		private LinearLayout click_area;
	}
}
