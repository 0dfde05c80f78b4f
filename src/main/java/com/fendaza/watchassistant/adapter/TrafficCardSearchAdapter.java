/*
 * Shows card transaction records (CardAppRecord), one row per record, reusing row views through a
 * ViewHolder. Online and offline recharges get the recharge icon and a recharge label. Every other
 * trade type gets the spending icon, a spending label and a tip naming the kind of trade, with a
 * catch-all tip for types not listed. Amounts and balances arrive in hundredths of a yuan and are
 * shown with two decimals; the date and time text comes from Utils.
 */
package com.fendaza.watchassistant.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.melrevik.tsm.business.bean.CardAppRecord;
import cn.com.melrevik.tsm.business.enums.EnumTradeType;

import com.fendaza.roundedimageview.RoundImageView;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TrafficCardSearchAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<CardAppRecord> items;

	private static final String TAG = "RelativeListAdapter";
	/**
	 * Two-decimal format shared by every row.
	 */
	DecimalFormat decimalFomat = new DecimalFormat("0.00");

	public TrafficCardSearchAdapter(Context ctx, ArrayList<CardAppRecord> items) {
		mContext = ctx;
		this.items = items;
	}

	/**
	 * Only swaps the reference; call notifyDataSetChanged afterwards so the list redraws.
	 */
	public void setListItem(ArrayList<CardAppRecord> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		Log.d(TAG, "items size:" + (items == null ? 0 : items.size()));
		return items == null ? 0 : items.size();
	}

	@Override
	public CardAppRecord getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// With no recycled row, inflate one and cache its views in a ViewHolder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.traffic_card_search_list_item, null);
			holder.trade_money = (TextView) convertView
					.findViewById(R.id.trade_money);
			holder.trade_tip = (TextView) convertView
					.findViewById(R.id.trade_tip);
			holder.card_balance = (TextView) convertView
					.findViewById(R.id.card_balance);
			holder.trade_time = (TextView) convertView
					.findViewById(R.id.trade_time);
			holder.traffic_card_search_icon= (RoundImageView) convertView
					.findViewById(R.id.trade_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CardAppRecord record = items.get(position);
		// Both recharge types share the icon and the amount text and differ only in the tip:
		// online versus offline.
		if (record.getTradeType() == EnumTradeType.onlineRecharge) {
			
			// Hundredths to yuan: an amount of 2000 becomes 20.0 and is shown as 20.00.
			float amountYuan = record.getAmount() / 100f;
			String amountText = decimalFomat.format(amountYuan);
			holder.trade_money.setText("充值" + amountText + "元");
			holder.trade_tip.setText("(网上充值)");
			holder.traffic_card_search_icon.setImageResource(R.drawable.traffic_card_search_icon);
		} else if (record.getTradeType() == EnumTradeType.recharge) {
			
			float amountYuan = record.getAmount() / 100f;
			String amountText = decimalFomat.format(amountYuan);
			holder.trade_money.setText("充值" + amountText + "元");
			holder.trade_tip.setText("(线下充值)");
			holder.traffic_card_search_icon.setImageResource(R.drawable.traffic_card_search_icon);
		} else {
			// Anything that is not a recharge counts as spending. The chain below picks the tip,
			// and a trade type it does not list reads as "other trade".
			holder.traffic_card_search_icon.setImageResource(R.drawable.traffic_card_expend_icon);
			float amountYuan = record.getAmount() / 100f;
			String amountText = decimalFomat.format(amountYuan);
			holder.trade_money.setText("消费" + amountText + "元");
			if (record.getTradeType() == EnumTradeType.bus) {
				holder.trade_tip.setText("(公交)");
			} else if (record.getTradeType() == EnumTradeType.privilege) {
				holder.trade_tip.setText("(优惠交易)");
			} else if (record.getTradeType() == EnumTradeType.subwayConsumption) {
				holder.trade_tip.setText("(轨道交通)");
			} else if (record.getTradeType() == EnumTradeType.maglev) {
				holder.trade_tip.setText("(磁悬浮)");
			} else if (record.getTradeType() == EnumTradeType.ferry) {
				holder.trade_tip.setText("(轮渡)");
			} else if (record.getTradeType() == EnumTradeType.taxi) {
				holder.trade_tip.setText("(出租)");
			} else if (record.getTradeType() == EnumTradeType.expressway) {
				holder.trade_tip.setText("(高速公路)");
			} else if (record.getTradeType() == EnumTradeType.park) {
				holder.trade_tip.setText("(停车场)");
			} else if (record.getTradeType() == EnumTradeType.onlineConsumption) {
				holder.trade_tip.setText("(网上消费)");
			} else if (record.getTradeType() == EnumTradeType.gasStation) {
				holder.trade_tip.setText("(加油站)");
			} else {
				holder.trade_tip.setText("(其他交易)");
			}
		}
		
		// Converted like the amount, so a balance of 1234 is shown as 12.34.
		float balanceYuan = record.getBalance() / 100f;
		String balanceText = decimalFomat.format(balanceYuan);
		holder.card_balance.setText("余额:" + balanceText + "元");
		Log.d("fudan", "time:"+record.getTradeTime());
		// Utils formats the raw trade date and time fields, joined by a space.
		holder.trade_time.setText(Utils.getfordate(
				record.getTradeDate()) + " " + Utils.getfortime(record.getTradeTime()));
		
		return convertView;

	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class ViewHolder {
		private TextView trade_money;
		private TextView trade_tip;
		private TextView card_balance;
		private TextView trade_time;
		private RoundImageView traffic_card_search_icon;
	}
}
