/*
 * Requests a verification code for the phone number the user enters and, on success, opens
 * RegisterActivity with that number. The same screen serves both registration and password reset:
 * the startType extra picks the server method and is passed on to RegisterActivity. A 30-second
 * CountDownTimer keeps the button disabled between requests. The activity finishes when
 * RegisterActivity returns RESULT_OK or when a broadcast with the finish action arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.json.JSONObject;

public class GetCodeActivity extends Activity {

    private EditText userID;
    private ImageView get_code_reback;
    private Button getCode;
    private String userName;
    /**
     * Request code for RegisterActivity. onActivityResult does not check it and looks only at the
     * result code.
     */
    public static final int REQUEST_REGISTER = 1001;
    private LinearLayout get_code_l;
    private TextView agree;
    /**
     * The empty default is replaced by the intent extra in onCreate. The value forgetpswd switches
     * the request to the change-password code method.
     */
    private String startType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_code);

        get_code_l = (LinearLayout) findViewById(R.id.get_code_l);
        TranslucentBarsMethod.initSystemBar(this, get_code_l, R.color.titlebgcolor);
        startType = getIntent().getStringExtra("startType");
        agree = (TextView) findViewById(R.id.user_agree);
        get_code_reback = (ImageView) findViewById(R.id.get_code_reback);
        userID = (EditText) findViewById(R.id.userID);
        getCode = (Button) findViewById(R.id.get_code);

        get_code_reback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetCodeActivity.this, UserAgreeActivity.class);
                intent.putExtra("startType", "ddd");
                startActivity(intent);
            }
        });

        getCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                userName = userID.getEditableText().toString();
                // An empty number stops here, before the button is disabled or any request is
                // sent.
                if (userName == null || userName.isEmpty()) {
                    Toast.makeText(GetCodeActivity.this,
                            getString(R.string.getcode_psword), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button is disabled before the request, so repeated taps cannot send more
                // codes. Only MyCount.onFinish enables it again, 30 seconds later, whatever the
                // server answered.
                getCode.setEnabled(false);
                GetCodeActivity.MyCount mc = new GetCodeActivity.MyCount(30000, 1000);
                mc.start();
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // -1 stands for no reply or an unparseable reply. Any result other than 0
                        // or 4 ends in the failure toast.
                        int res = -1;
                        HttpChannel httpChannel = HttpChannel.getInstance();
                        String url;
                        // Uri.encode escapes characters such as + or spaces, so the number stays a
                        // single query value.
                        String phoneParam = Uri.encode(userName);
                        url = "http://wx.service.example/register.do?method=appphonecode&phoneNumber=" + phoneParam;
                        if (startType.equals("forgetpswd")) {
                            url = "http://wx.service.example/register.do?method=appphonecodechange&phoneNumber=" + phoneParam;
                        }

                        String sres = httpChannel.get(url, null);
                        LogUtil.logsync("forgetpswd url:" + url + "  result:"+sres);
                        if (sres == null || sres.isEmpty()) {
                            return res;
                        }

                        JSONObject json;
                        try {
                            json = new JSONObject(sres);
                            if (json.has("RetCode")) {
                                res = json.getInt("RetCode");
                            }
                        } catch (Exception e) {
                            return res;
                        }
                        return res;
                    }

                    @Override
                    protected void onPostExecute(Integer res) {
                        if (res == 0) {//验证码已发送
                            Toast.makeText(
                                    GetCodeActivity.this,
                                    getResources().getString(
                                            R.string.send_code_success),
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(
                                    GetCodeActivity.this,
                                    RegisterActivity.class);
                            intent.putExtra("phone", userName);
                            intent.putExtra("startType", startType);
                            // Started for a result, so that a successful registration can also
                            // close this screen through onActivityResult.
                            startActivityForResult(intent, REQUEST_REGISTER);
                        } else if (res == 4) {//手机号已注册
                            Toast.makeText(
                                    GetCodeActivity.this,
                                    getResources().getString(
                                            R.string.phone_already_exist),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    GetCodeActivity.this,
                                    getResources().getString(
                                            R.string.send_code_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });

        // Other screens can close this one by broadcasting this action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendaza.watchassistant.FINISH_GET_CODE_ACTIVITY");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logsync("BroadcastReceiver onReceive action:"+action);
            if (action.equalsIgnoreCase("com.fendaza.watchassistant.FINISH_GET_CODE_ACTIVITY")) {
                Activity activity = (Activity) context;
                activity.finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as coming back from registration without finishing it, keeps this
        // screen open so the user can request a new code.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Updates the button label once per second on the main thread. Its 30000 ms total and 1000 ms
     * step come from the click handler.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Enables the button again and restores its original colour and label once the wait
            // ends.
            getCode.setEnabled(true);
            ColorStateList textColors = getResources().getColorStateList(R.color.black);
            getCode.setTextColor(textColors);
            getCode.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {

            ColorStateList textColors = getResources().getColorStateList(R.color.group_add_verify_line_color);
            getCode.setTextColor(textColors);
            // Integer division truncates the remaining time, so 29500 ms left shows 29.
            getCode.setText("获取验证码，还剩(" + millisUntilFinished / 1000 + ")秒");
        }
    }
}
