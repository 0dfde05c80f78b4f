/*
 * Edits the stored nickname: the field is prefilled from User, and Save writes a non-empty value
 * back through User and returns RESULT_OK. The back button closes the screen without a result.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;

public class ChangeNameActivity extends Activity {

	private EditText mNameEdit;
	/**修改名字返回按钮**/
	private ImageView change_name_reback;
	/**root页面**/
	private LinearLayout change_name_l;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name);
		// 自定义状态栏
		change_name_l = (LinearLayout) findViewById(R.id.change_name_l);
		// Sets up the system bar with the title colour, using the root layout looked up just
		// before.
		TranslucentBarsMethod.initSystemBar(this, change_name_l,
				R.color.titlebgcolor);
		
		change_name_reback = (ImageView) findViewById(R.id.change_name_reback);
		change_name_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView save = (TextView) findViewById(R.id.save);
        mNameEdit = (EditText)findViewById(R.id.user_name);
		mNameEdit.setText(User.getBindNickname(this));
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String nickName = mNameEdit.getText().toString();
				// Only empty input is rejected, so a name made of spaces is saved as typed.
				if (nickName == null || nickName.isEmpty()) {
					Toast.makeText(ChangeNameActivity.this, ChangeNameActivity.this.getString(R.string.nickname_not_null),Toast.LENGTH_SHORT).show();
					return;
				}
				User.setBindNickname(ChangeNameActivity.this, nickName);
				Intent intent = new Intent();
				// The result carries no extras; the caller must read the new name back from User.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	

}
