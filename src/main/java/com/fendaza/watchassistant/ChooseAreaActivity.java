/*
 * Parses the province XML once at start into a SAX handler, which then supplies the province names
 * and each province's cities. One list and one adapter show either level, and mProvince records
 * which level is shown. That field steers both what an item click does and what back does.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Lets the user pick a province and then one of its cities from assets/province_data.xml. Stores
 * them in User and returns RESULT_OK with extras "province", "city" and "showstr"
 * ("province city").
 */
public class ChooseAreaActivity extends Activity {
	private static final String TAG = "ChooseAreaActivity";
	private LinearLayout choose_area_l;
	private TextView titleview;
	/**
	 * The adapter holds this same list, so each level is shown by clearing and refilling it in
	 * place and then notifying the adapter.
	 */
	private ArrayList<String> mRows = new ArrayList<String>();
	private StrListAdapter mAdapter;
	private XmlParserHandler mHandler = new XmlParserHandler();
	/** The province picked first; null while the provinces are shown. */
	private String mProvince = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_area);

		choose_area_l = (LinearLayout) findViewById(R.id.choose_area_l);
		TranslucentBarsMethod.initSystemBar(this, choose_area_l, R.color.titlebgcolor);
		titleview = (TextView) findViewById(R.id.choose_area_title);
		ImageView reback = (ImageView) findViewById(R.id.choose_area_reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Going through onBackPressed makes the arrow also step from the cities back to
				// the provinces.
				onBackPressed();
			}
		});

		// A failed parse is only logged; the screen still opens and shows whatever the handler
		// returns.
		try {
			InputStream input = getAssets().open("province_data.xml");
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(input, mHandler);
			input.close();
		} catch (Exception e) {
			Log.d(TAG, "province_data.xml: " + e);
		}

		ListView list = (ListView) findViewById(R.id.area_list);
		mAdapter = new StrListAdapter(this, mRows);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// With no province chosen, the click picks a province and opens its cities;
				// otherwise it picks a city and ends the choice.
				if (mProvince == null) {
					showCities(mRows.get(position));
				} else {
					returnArea(mProvince, mRows.get(position));
				}
			}
		});
		// This must come after the adapter is created, because showProvinces notifies it.
		showProvinces();
	}

	@Override
	public void onBackPressed() {
		// From the cities, back goes to the provinces first.
		if (mProvince != null) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}

	private void showProvinces() {
		// Clearing the province puts item clicks and back into province mode again.
		mProvince = null;
		titleview.setText(R.string.choose_area_title);
		mRows.clear();
		List<ProvinceModel> provinces = mHandler.getDataList();
		for (int i = 0; i < provinces.size(); i++) {
			mRows.add(provinces.get(i).getName());
		}
		mAdapter.notifyDataSetChanged();
	}

	private void showCities(String province) {
		mProvince = province;
		titleview.setText(province);
		mRows.clear();
		mRows.addAll(mHandler.getCityList(province));
		mAdapter.notifyDataSetChanged();
	}

	private void returnArea(String province, String city) {
		// The choice is saved in User as well as returned, so it is kept even if the caller
		// ignores the result. For province A and city B, showstr is "A B".
		User.setUserProvince(this, province);
		User.setUserCity(this, city);
		Intent intent = new Intent();
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("showstr", province + " " + city);
		setResult(RESULT_OK, intent);
		finish();
	}

}
