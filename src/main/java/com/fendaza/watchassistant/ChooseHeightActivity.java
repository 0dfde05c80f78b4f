/*
 * Shows heights from 0.60 m to 2.29 m in 0.01 m steps; tapping a row saves the height in
 * centimetres through User.setHeight, returns it in the "height" extra with RESULT_OK and closes,
 * while the back image closes without setting a result.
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

public class ChooseHeightActivity extends Activity{
	private LinearLayout chose_height_l;
	private ImageView choose_height_reback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_height);
		
	    chose_height_l= (LinearLayout)findViewById(R.id.chose_height_l);
		TranslucentBarsMethod.initSystemBar(this,chose_height_l,R.color.titlebgcolor);
		choose_height_reback=(ImageView) findViewById(R.id.choose_height_reback);
		choose_height_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		ListView list=(ListView)findViewById(R.id.height_list);
		ArrayList<String> strlist=new ArrayList<String>();
		// Each of the 170 rows i shows (60 + i) / 100 metres, so row 0 reads 0.60 m and row 169
		// reads 2.29 m.
		for (int i = 0; i < 170; i++){
			float num=(float)(60+i)/100;
			String str=""+num;
			str=new StringBuilder(str).toString();
			// A value with one decimal, such as 1.7 from i = 110, prints as three characters and
			// gets a trailing zero, giving "1.70 m".
			if (str.length() == 3)
				str = new StringBuilder(str).append("0").toString();
			str=new StringBuilder(str).append(" m").toString();
			strlist.add(str);
		}
		StrListAdapter adapter=new StrListAdapter(this, strlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Takes the row id as the row index and adds back the 60 cm offset, so row 110
				// gives 170 cm, matching its label.
				int height = (int) arg3 + 60;
				User.setHeight(ChooseHeightActivity.this, height);

				Intent intent = new Intent();
				intent.putExtra("height", height);
				setResult(RESULT_OK, intent);
				finish();
			}

		});
	}

}
