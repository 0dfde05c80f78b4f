/*
 * Collects a verification code and a password typed twice, builds a GET request URL and sends it
 * on a background AsyncTask while a progress dialog shows. The URL is for a new account, or for a
 * password change when the launching intent's "startType" extra is "forgetpswd". The phone number
 * comes from the "phone" extra. The reply's RetCode decides the outcome. On 0 after registering,
 * the returned profile is stored through User, devices in "data" go to DeviceFacade, three
 * broadcasts are sent and TabMainActivity starts. On 0 after a password change, the activity
 * returns RESULT_OK and finishes.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.fendaza.until.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private LinearLayout register;
	private ImageView regist_reback;
	private EditText verifycode1;
	private EditText registerpw1;
	private EditText registerpw2;
	private Button register_next;
	private TextView title;
	private String phone;
	private String code;
	private String password;
	private String password2;
	private ProgressDialog mLoadingDialog = null;
	/**
	 * onCreate overwrites this default with the "startType" extra, which onCreate, the click
	 * handler and the task all compare with "forgetpswd".
	 */
	String startType = "13800000000" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		register = (LinearLayout) findViewById(R.id.register);
		TranslucentBarsMethod.initSystemBar(RegisterActivity.this, register,
				R.color.titlebgcolor);
		phone = getIntent().getStringExtra("phone");
		startType = getIntent().getStringExtra("startType") ;
		register = (LinearLayout) findViewById(R.id.register);
		regist_reback = (ImageView) findViewById(R.id.regist_reback);
		verifycode1 = (EditText) findViewById(R.id.verify_code);
		registerpw1 = (EditText) findViewById(R.id.registerpw1);
		registerpw2 = (EditText) findViewById(R.id.registerpw2);
		register_next = (Button) findViewById(R.id.register_next);
		title = (TextView) findViewById(R.id.title);
		regist_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Password-change mode only relabels the button and title; it reads the same input fields
		// as registration.
		if(startType.equals("forgetpswd")){
			register_next.setText("修改密码");
			title.setText("修改密码");
		}

		register_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				code = verifycode1.getEditableText().toString();
				password = registerpw1.getEditableText().toString();
				password2 = registerpw2.getEditableText().toString();
				// Every condition must hold before anything is sent; phone is null only when the
				// intent carried no "phone" extra. Otherwise the else branch shows one toast, for
				// the first failing check, in this same order.
				if (phone != null && !password.isEmpty() && password2 != null
						&& password.equals(password2) && !code.isEmpty() ) {
					password.length();
					// Only the two passwords pass through Uri.encode; the phone, the nickname
					// resource string and the code are appended as they stand.
					String url = "http://fastfox.example/register.do?method=appphonenew&phoneNumber="
									+ phone
									+ "&password1="
									+ Uri.encode(password)
									+ "&password2="
									+ Uri.encode(password2)
									+ "&nickname="
									+ getResources().getString(R.string.fastfox_user)
									+ "&phoneCode=" + code;
						String showinprogress = "正在注册...";
						if(startType.equals("forgetpswd")){
							// The password-change request uses another method value and sends no
							// nickname.
							url = "http://fastfox.example/register.do?method=appchangepass&phoneNumber=" + phone + "&password1="
							+ Uri.encode(password)
							+ "&password2="
							+ Uri.encode(password2)
							+ "&phoneCode=" + code;
						showinprogress = "正在修改密码...";
						}
						// The URL is masked first so the typed passwords never reach the log.
						LogUtil.logsync("register url:" + maskPasswords(url));
						// Kept in a field so onPostExecute can dismiss it once the reply is
						// handled; touching outside the dialog does not close it.
						mLoadingDialog = new ProgressDialog(RegisterActivity.this);
						mLoadingDialog.setMessage(showinprogress);
						mLoadingDialog.setCanceledOnTouchOutside(false);
						mLoadingDialog.show();
						
						register(url);
				} else {
					if(phone == null){
					Toast.makeText(RegisterActivity.this, "请输入您的手机号码", Toast.LENGTH_SHORT)
							.show();
					}else if(password.isEmpty()){
						Toast.makeText(RegisterActivity.this, "请输入您的密码", Toast.LENGTH_SHORT)
						.show();
					}else if(password2 == null){
						Toast.makeText(RegisterActivity.this, "请再次确认您的密码", Toast.LENGTH_SHORT)
						.show();
					}else if(!password.equals(password2)){
						Toast.makeText(RegisterActivity.this, "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT)
						.show();
					}else if(code == null || code.isEmpty()){
						Toast.makeText(RegisterActivity.this, "请输入您的验证码", Toast.LENGTH_SHORT)
						.show();
					}
				}
			}
		});

	}

	// Hides the password parameters so they do not end up in the log.
	private static String maskPasswords(String url) {
		if (url == null) {
			return null;
		}
		// Each password1 or password2 value, up to the next '&' or the end, becomes "***", and $1
		// keeps the name. For example, "&password1=a%20b&password2=a%20b&nickname=x" becomes
		// "&password1=***&password2=***&nickname=x".
		return url.replaceAll("(password[12])=[^&]*", "$1=***");
	}

	/**
	 * Carries the result from the background thread to onPostExecute: res is the server RetCode,
	 * or -1 when there is no usable reply; fu is set only after a successful registration.
	 */
	private class FuRes{
		Integer res;
		FFUser fu;
	}
	/**
	 * The network call runs in doInBackground, and the toasts, dialog and navigation run in
	 * onPostExecute on the main thread.
	 */
	private void register(String url){
		
		new AsyncTask<Void, Void, FuRes>() {

			@Override
			protected FuRes doInBackground(Void... params) {

				HttpChannel httpChannel = HttpChannel.getInstance();

				String result = httpChannel.get(url,null);
				LogUtil.logsync(" FASTFOX_PHONECODE: url "+maskPasswords(url)+" result " + result);
				FuRes res = new FuRes();
				// -1 stays when the reply is null or empty, or when it has no RetCode key.
				res.res = -1;
				if (result != null && !result.isEmpty()) {
					try {
						JSONObject jobj = new JSONObject(result);
						if(jobj.has("RetCode")){
							res.res = jobj.getInt("RetCode");
							// The profile is parsed only for registrations, and every key is read
							// with a throwing getter. A missing field jumps to the catch below, so
							// a RetCode of 0 still ends as -1.
							if (res.res == 0 && !startType.equals("forgetpswd")) {//修改密码不需要保存用户信息
								res.fu = new FFUser();
								res.fu.id = jobj.getLong("UserId");
								res.fu.phonenumber = jobj.getString("PhoneNumber");
								res.fu.nickname = jobj.getString("Nickname");
								res.fu.sex = jobj.getInt("Sex");
								res.fu.height = jobj.getInt("Height");
								res.fu.weight = jobj.getInt("Weight");
								res.fu.stepsTarget = jobj.getInt("stepsTarget");
								res.fu.sleepTarget = jobj.getInt("sleepTarget");
								res.fu.headImgUrl = jobj.getString("headImgUrl");
								res.fu.healthpoint = jobj.getInt("healthPoints");
								res.fu.medalcount = jobj.getInt("medalcount");
								res.fu.province = jobj.getString("province");
								res.fu.city = jobj.getString("city");
								res.fu.totalSteps = jobj.getLong("totalSteps");
								res.fu.level = jobj.getInt("level");
								
								if(jobj.has("data")){
									JSONArray jsonArray  = jobj.getJSONArray("data") ;
									if(jsonArray != null && jsonArray.length() > 0){
										for (int i = 0 ; i < jsonArray.length() ; i++){
											JSONObject deviceObj  = jsonArray.getJSONObject(i) ;
											String DeviceId = deviceObj.getString("DeviceId");
											String mac = deviceObj.getString("Mac");
											String deviceGroup = deviceObj.getString("DeviceGroup");
											String ver = deviceObj.getString("FirmVer");
											int battery = deviceObj.getInt("CurrentBattery");
											// One device is added per array element, from the
											// background thread, with "UNKNOWN" as the fourth
											// argument.
											DeviceFacade.addDevice(RegisterActivity.this, DeviceId , "UNKNOWN", mac, ver, battery, deviceGroup);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any JSON error, including a missing profile key after a RetCode of 0, is
						// reported as a generic failure.
						res.res = -1;
					}
				}
				return res;
			}

			@Override
			protected void onPostExecute(FuRes res) {
				if(mLoadingDialog != null){
					mLoadingDialog.dismiss();
					mLoadingDialog = null ;
				}
				
				// In registration mode res.fu is set whenever res is 0, because a RetCode of 0
				// either builds it fully or the catch resets res to -1.
				if (res.res == 0) {
					if(startType.equals("forgetpswd")){
						Toast.makeText(RegisterActivity.this, "修改密码成功", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}else{
						Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
								.show();
						// The profile is copied into local storage through User; sex is stored as
						// the string that User.sexintToString returns for the int code.
						User.setBindFFUserId(RegisterActivity.this, res.fu.id);
						User.setBindPhoneNumber(RegisterActivity.this, res.fu.phonenumber);
						User.setBindNickname(RegisterActivity.this, res.fu.nickname);
						User.setSex(RegisterActivity.this,User.sexintToString(res.fu.sex)) ;
						User.setHeight(RegisterActivity.this,res.fu.height) ;
						User.setWeight(RegisterActivity.this,res.fu.weight) ;
						User.setStepTarget(RegisterActivity.this,res.fu.stepsTarget) ;
						User.setSleepTarget(RegisterActivity.this,res.fu.sleepTarget) ;
						User.setHeadImgUrl(RegisterActivity.this,res.fu.headImgUrl) ;
						User.setHealthPoint(RegisterActivity.this,res.fu.healthpoint) ;
						User.setMedalCount(RegisterActivity.this,res.fu.medalcount) ;
						User.setUserProvince(RegisterActivity.this,res.fu.province) ;
						User.setUserCity(RegisterActivity.this,res.fu.city) ;
						User.setTotalSteps(RegisterActivity.this,res.fu.totalSteps) ;
						User.setUserLevel(RegisterActivity.this,res.fu.level) ;
						
						// Three broadcasts with these action strings are sent before
						// TabMainActivity starts.
						Intent finish_intent1 = new Intent(
								"com.fendaza.watchassistant.FINISH_LOGIN_FIRST_ACTIVITY");
						RegisterActivity.this.sendBroadcast(finish_intent1);
						
						Intent finish_intent2 = new Intent(
								"com.fendaza.watchassistant.FINISH_GET_CODE_ACTIVITY");
						RegisterActivity.this.sendBroadcast(finish_intent2);
						
						Intent finish_intent3 = new Intent(
								"com.fendaza.watchassistant.FINISH_LOGIN_ACTIVITY");
						RegisterActivity.this.sendBroadcast(finish_intent3);
						
						Intent intent = new Intent();
	    				intent.setClass(RegisterActivity.this, TabMainActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					if(startType.equals("forgetpswd")){
						Toast.makeText(RegisterActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
					}else{
						// A RetCode of 4 gets its own toast only in registration mode; every other
						// nonzero code, including -1, gets the generic failure toast.
						if(res.res == 4){
							Toast.makeText(RegisterActivity.this, "手机号码已存在", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
						}
					}
						
				}			}
			
		}.execute();
	}
}
