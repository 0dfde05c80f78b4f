/*
 * Shows weights from 25 kg to 204 kg in 1 kg steps; tapping a row saves the weight through
 * User.setWeight, returns it in the "weight" extra with RESULT_OK and closes, while the back image
 * closes with no result set.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendaza.myview.TranslucentBarsMethod;

import java.util.ArrayList;

public class ChooseWeightActivity extends Activity{
	private LinearLayout choose_weight_l;
	private ImageView choose_weight_reback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_weight);
		
		choose_weight_l= (LinearLayout)findViewById(R.id.choose_weight_l);
		TranslucentBarsMethod.initSystemBar(this,choose_weight_l,R.color.titlebgcolor);
		choose_weight_reback=(ImageView) findViewById(R.id.choose_weight_reback);
		choose_weight_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		ListView list=(ListView)findViewById(R.id.weight_list);
		ArrayList<String> strlist=new ArrayList<String>();
		// 180 rows, row i labelled 25 + i kg.
		for (int i = 0; i < 180; i++)
		{
			String str= (25+i)+" kg";	
			strlist.add(str);
		}
		StrListAdapter adapter=new StrListAdapter(this, strlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				// Takes the row id as the row index and adds back the 25 kg offset, so row 0 gives
				// 25 kg and row 175 gives 200 kg.
				int weight = (int) id + 25;
				User.setWeight(ChooseWeightActivity.this, weight);

				Intent intent = new Intent();
				intent.putExtra("weight", weight);
				setResult(RESULT_OK, intent);
				finish();
			}

		});
	}

}
