/*
 * Lets the user create either a personal group or a company group, sending the form to the server
 * as JSON. Two tab buttons set mIsCompany and swap the personal and company panels. The company
 * form is filled in two steps: base applicant details first, then group details with a growing
 * list of department fields. Each submit builds a JSONObject, shows a progress dialog that ignores
 * outside touches, and starts a CommonServerPostThread with a success code and a failure code that
 * come back to mHandler. On success the handler broadcasts, opens AddGroupActivity and, if a
 * header image was picked through ChangeHeaderActivity, starts an upload thread that reports to
 * the same handler.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.UploadGroupHeaderPicThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends Activity {

    public static final String TAG = "CreateGroupActivity";
    private Context mContext = null;
    /**
     * Progress dialog of the running create request. While it is showing, a second submit is
     * ignored; the handler dismisses and clears it when a create result arrives.
     */
    private ProgressDialog mLoadingDialog = null;

    private EditText personal_group_name;
    private EditText personal_group_desc;
    private EditText personal_group_target;
    private ImageView is_open_validate;
    private EditText validate_code;
    private LinearLayout validate_code_container;
    /**
     * 1 while the validation switch is on, 0 while it is off. It is sent as need_validate in the
     * personal request and decides whether the validation code field must be filled.
     */
    private int need_validate = 0;
    private EditText company_name_view;
    private EditText applicant_name_view;
    private EditText applicant_phone_view;
    private EditText qq_number_view;
    private TextView company_size_view;
    private LinearLayout company_size_l;
    private TextView applicant_email_view;
    private LinearLayout company_base_info;
    private LinearLayout company_full_info;
    /**
     * Company size sent as company_size_type: the picked list index plus one, so the default 1
     * matches the first item, which the size dialog preselects.
     */
    private int company_size = 1;
    private LinearLayout add_department;
    private EditText first_department;
    private EditText second_department;
    private LinearLayout department_container;
    /**
     * Department fields inflated by the add button, in the order they were added; each non-empty
     * one becomes an entry of the department array in the company request.
     */
    private ArrayList<EditText> mDepartmentArray = new ArrayList<EditText>();
    private EditText company_group_name;
    private EditText company_group_description;
    private EditText company_group_target;
    private EditText company_group_code;
    private TextView create_company_group;
    private LinearLayout group_l;
    private ImageView company_group_header_image;
    private ImageView personal_group_header_image;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_CAMERA = 1004;
    public static final int REQUEST_CODE_ATTACH_IMAGE = 1005;
    /**
     * Local path and picture name of the chosen header image from ChangeHeaderActivity. An empty
     * path means no image was picked, which skips the header upload after creation.
     */
    private String mHeaderPath = "";
    private String mPicName = "";
    /**
     * True while the company tab is selected; decides which header view previews a picked image.
     */
    private boolean mIsCompany = false;
    private TextView create_group_left_btn;
    private TextView create_group_right_btn;
    private LinearLayout personal_container;
    private ScrollView company_container;

    private ImageLoader imageLoader = null;

    /**
     * Numerals one to fifteen used to label added department rows; index 0 labels the first
     * department.
     */
    private String[] digitarray = new String[]{
            "一","二","三","四","五","六","七","八","九","十","十一","十二","十三","十四","十五"
    };

    /**
     * Created on the activity's thread without an explicit Looper, so messages posted from the
     * worker threads are handled on the UI thread, where views, dialogs and toasts may be touched.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // 100 is the personal success code given to CommonServerPostThread below. msg.obj must
            // carry the new group id as a Long for this cast to work.
            if(msg.what == 100){
                long groupId = (Long)msg.obj;
                Intent intent = new Intent();
                intent.setClass(CreateGroupActivity.this, AddGroupActivity.class);
                startActivity(intent);
                // These broadcasts let other screens react and reload the group list; this branch
                // starts AddGroupActivity but does not call finish on this activity.
                Intent intentbroadcast = new Intent("com.fendaza.watchassistant.FINISH_ACTIVITY");
                sendBroadcast(intentbroadcast);
                //发送刷新群列表广播
                Intent refresh_intent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
                sendBroadcast(refresh_intent);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                Toast.makeText(CreateGroupActivity.this, "创建群组成功", Toast.LENGTH_LONG).show();


                // The upload request needs the bound user id and the new group id, so the header
                // can only be sent after the server has returned the id.
                String person_url = "http://api.watchgroup.example/group.do?method=upheadertoken&ffuserid=" + User.getBindFFUserId(mContext)+"&groupid="+groupId;
                // mHeaderPath stays empty unless an image came back from ChangeHeaderActivity. The
                // upload thread gets this handler, and the result codes 169 and 170 are handled
                // further down.
                if (!mHeaderPath.isEmpty()) {
                    new UploadGroupHeaderPicThread(mContext, mHandler, person_url,
                            mHeaderPath, mPicName, groupId).start();
                }
            }else if(msg.what == 101){
                // 101 is the personal failure code: the screen closes, so the entered form data is
                // not kept.
                finish();
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                Toast.makeText(CreateGroupActivity.this, "创建群组失败", Toast.LENGTH_LONG).show();
            }else if(msg.what == 102){
                // 102 is the company success code from the company submit; it follows the personal
                // success path but uses the company header upload method.
                long groupId = (Long)msg.obj;
                Intent intent = new Intent();
                intent.setClass(CreateGroupActivity.this, AddGroupActivity.class);
                startActivity(intent);
                Intent intentbroadcast = new Intent("com.fendaza.watchassistant.FINISH_ACTIVITY");
                sendBroadcast(intentbroadcast);
                //发送刷新群列表广播
                Intent refresh_intent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
                sendBroadcast(refresh_intent);
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                Toast.makeText(CreateGroupActivity.this, "创建公司群组成功", Toast.LENGTH_LONG).show();
                String person_url = "http://api.watchgroup.example/group.do?method=upcompanyheadertoken&ffuserid=" + User.getBindFFUserId(mContext)+"&groupid="+groupId;
                if (!mHeaderPath.isEmpty()) {
                    new UploadGroupHeaderPicThread(mContext, mHandler, person_url,
                            mHeaderPath, mPicName, groupId).start();
                }


            }else if(msg.what == 103){
                // 103 is the company failure code and, like 101, closes the screen.
                finish();
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                Toast.makeText(CreateGroupActivity.this, "创建群组失败", Toast.LENGTH_LONG).show();
            }else if(msg.what == 169){
                Toast.makeText(mContext, "上传头像成功", Toast.LENGTH_SHORT).show();
                //发送刷新群列表广播
                Intent refresh_intent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
                sendBroadcast(refresh_intent);
            }else if(msg.what == 170){
                Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group);
        // Pans the window instead of resizing it, so the focused field stays above the soft
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        group_l = (LinearLayout)findViewById(R.id.group_l);

        TranslucentBarsMethod.initSystemBar(this, group_l, R.color.titlebgcolor);

        mContext = this;
        imageLoader = ImageLoader.getInstance();

        personal_group_name = (EditText)findViewById(R.id.personal_group_name);
        personal_group_desc = (EditText)findViewById(R.id.personal_group_desc);
        personal_group_target = (EditText)findViewById(R.id.personal_group_target);
        is_open_validate = (ImageView)findViewById(R.id.is_open_validate);
        validate_code = (EditText)findViewById(R.id.validate_code);
        validate_code_container = (LinearLayout)findViewById(R.id.validate_code_container);
        // Hidden until the validation switch is turned on.
        validate_code_container.setVisibility(View.GONE);
        company_name_view = (EditText)findViewById(R.id.company_name);
        applicant_name_view = (EditText)findViewById(R.id.applicant_name);
        applicant_phone_view = (EditText)findViewById(R.id.applicant_phone);
        qq_number_view = (EditText)findViewById(R.id.qq_number);
        company_size_view = (TextView) findViewById(R.id.company_size);
        company_size_l = (LinearLayout)findViewById(R.id.company_size_l);
        applicant_email_view = (TextView)findViewById(R.id.applicant_email);
        company_base_info = (LinearLayout)findViewById(R.id.company_base_info);
        company_full_info = (LinearLayout)findViewById(R.id.company_full_info);
        company_group_header_image = (ImageView)findViewById(R.id.company_group_header_image);
        personal_group_header_image = (ImageView)findViewById(R.id.personal_group_header_image);
        // The company form starts at step one: the base applicant panel is shown and the group
        // details stay hidden until next_step passes its check.
        company_full_info.setVisibility(View.INVISIBLE);
        company_base_info.setVisibility(View.VISIBLE);
        department_container = (LinearLayout)findViewById(R.id.department_container);
        add_department = (LinearLayout)findViewById(R.id.add_department);
        first_department = (EditText)findViewById(R.id.first_department);
        second_department = (EditText)findViewById(R.id.second_department);
        company_group_name = (EditText)findViewById(R.id.company_group_name);
        company_group_description = (EditText)findViewById(R.id.company_group_description);
        company_group_target = (EditText)findViewById(R.id.company_group_target);
        company_group_code = (EditText)findViewById(R.id.company_group_code);
        first_department = (EditText)findViewById(R.id.first_department);
        second_department = (EditText)findViewById(R.id.second_department);

        // Both header views open ChangeHeaderActivity with the same request code; which view shows
        // the result is decided by mIsCompany when the result returns.
        personal_group_header_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChangeHeaderActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        });

        company_group_header_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateGroupActivity.this, ChangeHeaderActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        });


        create_company_group = (TextView)findViewById(R.id.create_company_group);
        create_company_group.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Base info is checked again here because it is part of this payload, even though
                // next_step already checked it before showing this panel.
                String company_name = company_name_view.getText().toString();
                String applicant_name = applicant_name_view.getText().toString();
                String applicant_phone = applicant_phone_view.getText().toString();
                String qq_number = qq_number_view.getText().toString();
                String applicant_email = applicant_email_view.getText().toString();
                // Every one of these fields must be non-empty; one empty field stops the submit
                // with a toast and sends nothing.
                if(company_name == null || company_name.isEmpty()
                        || applicant_name == null || applicant_name.isEmpty()
                        || applicant_phone == null || applicant_phone.isEmpty()
                        || qq_number == null || qq_number.isEmpty()
                        || applicant_email == null || applicant_email.isEmpty()){
                    Toast.makeText(CreateGroupActivity.this, "输入有错", Toast.LENGTH_LONG).show();
                    return;
                }
                String name = company_group_name.getText().toString();
                String discription = company_group_description.getText().toString();
                String target = company_group_target.getText().toString();
                String code = company_group_code.getText().toString();
                String first = first_department.getText().toString();
                String second = second_department.getText().toString();
                // The second department may be left empty; the first one is required and is sent
                // as applicant_department rather than inside the department array.
                if(name == null || name.isEmpty()
                        || discription == null || discription.isEmpty()
                        || target == null || target.isEmpty()
                        || code == null || code.isEmpty()
                        || first == null || first.isEmpty()
                        ){
                    Toast.makeText(CreateGroupActivity.this, "输入有错", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put("company_name", company_name);
                    obj.put("company_size_type", company_size);
                    obj.put("applicant_name", applicant_name);
                    obj.put("applicant_phone", applicant_phone);
                    obj.put("applicant_qq", qq_number);
                    obj.put("applicant_email", applicant_email);
                    // groupHeader carries the local path at this point; the image itself is
                    // uploaded separately once the server returns the group id.
                    obj.put("groupHeader", mHeaderPath);

                    obj.put("group_name", name);
                    obj.put("group_description", discription);
                    // The target field text is parsed and sent as a number, e.g. "50" is sent as
                    // 50.
                    obj.put("group_target", Integer.parseInt(target));
                    obj.put("validate_code", code);

                    obj.put("applicant_department", first);

                    // Department array example: second "Sales" and added rows "", "R&D" give
                    // [{"name":"Sales"},{"name":"R&D"}]; empty rows are skipped.
                    JSONArray array = new JSONArray();
                    if(second != null && !second.isEmpty()){
                        JSONObject objnew = new JSONObject();
                        objnew.put("name", second);
                        array.put(objnew);
                    }
                    for(int i = 0; i < mDepartmentArray.size();i ++){
                        String val = mDepartmentArray.get(i).getText().toString();
                        if(val != null && !val.isEmpty()){
                            JSONObject objnew = new JSONObject();
                            objnew.put("name", val);
                            array.put(objnew);
                        }
                    }
                    obj.put("department", array);
                    String url = "http://api.watchgroup.example/group.do?method=addcompanygroup&ffuserid=" + User.getBindFFUserId(CreateGroupActivity.this);
                    String postData = String.valueOf(obj);
                    Log.d("group", "company: postData:" + postData);
                    // A showing dialog means a request is still running, so the repeated tap is
                    // ignored; this check comes after the payload is built, so only that work is
                    // thrown away.
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        return;
                    }
                    mLoadingDialog = new ProgressDialog(CreateGroupActivity.this);
                    mLoadingDialog.setMessage("正在创建公司组");
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                    mLoadingDialog.show();
                    // Result codes 102 and 103 route the server reply to the company branches of
                    // mHandler.
                    CommonServerPostThread thread = new CommonServerPostThread(url, postData, mHandler, 102, 103);
                    thread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CreateGroupActivity.this, "输入参数有错", Toast.LENGTH_LONG).show();
                }
            }});

        // Each tap inflates one more department row, appends it to the container and keeps its
        // EditText so the submit can read it.
        add_department.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.department_item, null);
                department_container.addView(v);
                EditText dd = (EditText) v.findViewById(R.id.department_id);
                TextView department_indi = (TextView)v.findViewById(R.id.department_indi);
                // The two fixed fields in the layout are departments one and two, so a new row
                // gets index size+2: the first added row uses digitarray[2], the third numeral.
                // From index 15 on, digits are used instead, e.g. with 14 rows already added the
                // index is 16 and the label number is 17.
                int indiIndex = mDepartmentArray.size()+2;
                department_indi.setText("部门"+(indiIndex < digitarray.length ? digitarray[indiIndex] : String.valueOf(indiIndex+1)));
                mDepartmentArray.add(dd);
            }});


        company_size_l.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Display labels whose positions map to company_size values 1 to 5.
                final String[] items = new String[]{"100人以下", "500人以下", "2000人以下", "5000人以下", "5000人以上"};

                //创建一个AlertDialog.Builder对象，并将该对话框与对象联系起来
                //创建一个事件监听器对象，将其作为对话框中条目单击事件的监听器
                //创建单选式按钮列表需要调用checkedItem参数
                //设置对话框的标题
                //将单选按钮条目添加到对话框中
                //添加一个按钮，用于关闭对话框

                AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on the first pick, so the OK button below only
                        // dismisses it.
                        dialog.dismiss();
                        company_size_view.setText(items[which]);
                        // Stores the position plus one, e.g. picking the third item gives
                        // company_size 3.
                        company_size = which+1;
                    }
                };
                builder.setTitle("请选择公司规模");
                // The preselected item is always the first one, not the size chosen earlier.
                builder.setSingleChoiceItems(items, 0, listener);
                DialogInterface.OnClickListener listClick = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton("确定", listClick);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        is_open_validate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Toggles need_validate between 0 and 1 and updates the switch icon and the code
                // field to match.
                if(need_validate == 0){
                    need_validate = 1;
                    is_open_validate.setImageResource(R.drawable.call_on);
                    validate_code_container.setVisibility(View.VISIBLE);

                }else{
                    need_validate = 0;
                    is_open_validate.setImageResource(R.drawable.call_off);
                    validate_code_container.setVisibility(View.INVISIBLE);

                }
            }
        });


        create_group_left_btn = (TextView)findViewById(R.id.create_group_left_btn);
        create_group_right_btn = (TextView)findViewById(R.id.create_group_right_btn);
        create_group_right_btn.setSelected(false);
        create_group_left_btn.setSelected(true);
        personal_container = (LinearLayout)findViewById(R.id.personal_container);
        company_container = (ScrollView)findViewById(R.id.company_container);

        create_group_left_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Personal tab: clears mIsCompany so a header picked now is previewed in the
                // personal view.
                mIsCompany = false;
                personal_container.setVisibility(View.VISIBLE);
                company_container.setVisibility(View.INVISIBLE);
                create_group_left_btn.setSelected(true);
                create_group_right_btn.setSelected(false);
            }

        });

        create_group_right_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Company tab: sets mIsCompany so a header picked now is previewed in the company
                // view.
                mIsCompany = true;
                personal_container.setVisibility(View.INVISIBLE);
                company_container.setVisibility(View.VISIBLE);
                create_group_left_btn.setSelected(false);
                create_group_right_btn.setSelected(true);
            }

        });



        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView apply_personal_group = (TextView)findViewById(R.id.apply_personal_group);
        apply_personal_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The personal group is created under the currently bound user id.
                String url = "http://api.watchgroup.example/group.do?method=addpersonalgroup&ffuserid=" + User.getBindFFUserId(CreateGroupActivity.this);
                String groupname = personal_group_name.getText().toString();
                String description = personal_group_desc.getText().toString();
                String validatecode = validate_code.getText().toString();
                String target = personal_group_target.getText().toString();

                // The validation code is required only while the switch is on; the other three
                // fields are always required.
                if(groupname == null || groupname.isEmpty()
                        || description == null || description.isEmpty()
                        || (need_validate == 1 && (validatecode == null || validatecode.isEmpty()))
                        || target == null || target.isEmpty()
                        ){
                    Toast.makeText(CreateGroupActivity.this, "输入参数有错", Toast.LENGTH_LONG).show();
                    return;
                }
                // Same double-submit guard as the company form, but here it runs before the dialog
                // is created and the JSON is built.
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    return;
                }
                mLoadingDialog = new ProgressDialog(CreateGroupActivity.this);
                mLoadingDialog.setMessage("正在创建");
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("group_name", groupname);
                    obj.put("description", description);
                    if(validatecode == null){
                        validatecode = "";
                    }
                    obj.put("validatecode", validatecode);
                    // need_validate is sent as 0 or 1 alongside the code, which may be empty when
                    // the switch is off.
                    obj.put("need_validate", need_validate);
                    // The target field text is parsed and sent as a number.
                    obj.put("target", Integer.parseInt(target));
                    obj.put("groupHeader", mHeaderPath);
                    String postData = String.valueOf(obj);
                    Log.d("group", "postData:"+postData);
                    // Result codes 100 and 101 route the server reply to the personal branches of
                    // mHandler.
                    CommonServerPostThread thread = new CommonServerPostThread(url, postData, mHandler, 100,101);
                    thread.start();
                } catch (JSONException e) {
                    Log.d(TAG, "json error,msg:"+e.getMessage());
                    Toast.makeText(CreateGroupActivity.this, "输入参数有错", Toast.LENGTH_LONG).show();
                }
            }
        });


        TextView next_step = (TextView)findViewById(R.id.next_step);
        // First step of the company form: it checks the same five base fields as the company
        // submit before revealing the group details.
        next_step.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                String company_name = company_name_view.getText().toString();
                String applicant_name = applicant_name_view.getText().toString();
                String applicant_phone = applicant_phone_view.getText().toString();
                String qq_number = qq_number_view.getText().toString();
                String applicant_email = applicant_email_view.getText().toString();
                if(company_name == null || company_name.isEmpty()
                        || applicant_name == null || applicant_name.isEmpty()
                        || applicant_phone == null || applicant_phone.isEmpty()
                        || qq_number == null || qq_number.isEmpty()
                        || applicant_email == null || applicant_email.isEmpty()){
                    Toast.makeText(CreateGroupActivity.this, "输入有错", Toast.LENGTH_LONG).show();
                    return;
                }
                // Switches to step two; requestLayout makes the scroll view measure the newly
                // visible panel.
                company_full_info.setVisibility(View.VISIBLE);
                company_base_info.setVisibility(View.INVISIBLE);
                company_container.requestLayout();

            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes store the returned path and picture name, then preview the image in
        // the header view of the current tab; resultCode is not consulted.
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // A null data intent leaves the previous header choice unchanged.
                if (data != null) {
                    // Both extras are read together, so mHeaderPath and mPicName always come from
                    // the same result.
                    mHeaderPath = data.getStringExtra("imagepath");
                    mPicName = data.getStringExtra("picname");

                    Log.d(TAG, "REQUEST_CODE_CAMERA mHeaderPath:"+mHeaderPath);
                    if(imageLoader != null){
                        // Each tab has its own placeholder drawable, shown while loading, on
                        // failure or for an empty path.
                        if(mIsCompany){
                            DisplayImageOptions options_personal = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .showImageForEmptyUri(R.drawable.company_group_type)
                                    .showImageOnFail(R.drawable.company_group_type)
                                    .showImageOnLoading(R.drawable.company_group_type)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            imageLoader.displayImage("file://" + mHeaderPath, company_group_header_image, options_personal);
                        }else{
                            DisplayImageOptions options_company = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .showImageForEmptyUri(R.drawable.personal_group_type)
                                    .showImageOnFail(R.drawable.personal_group_type)
                                    .showImageOnLoading(R.drawable.personal_group_type)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            imageLoader.displayImage("file://" + mHeaderPath, personal_group_header_image, options_company);
                        }

                    }

                }
                break;
            // Same handling as the camera result, except the path is not prefixed with a scheme.
            case REQUEST_CODE_ATTACH_IMAGE:
                if (data != null) {
                    mHeaderPath = data.getStringExtra("imagepath");
                    mPicName = data.getStringExtra("picname");

                    Log.d(TAG, "REQUEST_CODE_ATTACH_IMAGE mHeaderPath:"+mHeaderPath);
                    if(imageLoader != null){
                        if(mIsCompany){
                            DisplayImageOptions options_personal = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .showImageForEmptyUri(R.drawable.company_group_type)
                                    .showImageOnFail(R.drawable.company_group_type)
                                    .showImageOnLoading(R.drawable.company_group_type)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            imageLoader.displayImage(mHeaderPath, company_group_header_image, options_personal);
                        }else{
                            DisplayImageOptions options_company = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .showImageForEmptyUri(R.drawable.personal_group_type)
                                    .showImageOnFail(R.drawable.personal_group_type)
                                    .showImageOnLoading(R.drawable.personal_group_type)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            imageLoader.displayImage(mHeaderPath, personal_group_header_image, options_company);
                        }

                    }
                }
                break;
        }
    }

    //更新群组头像显示
    private void updateHeader(){
        if(imageLoader != null){
            if(mIsCompany){
                DisplayImageOptions options_personal = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageForEmptyUri(R.drawable.company_group_type)
                        .showImageOnFail(R.drawable.company_group_type)
                        .showImageOnLoading(R.drawable.company_group_type)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                imageLoader.displayImage(mHeaderPath, company_group_header_image, options_personal);
            }else{
                DisplayImageOptions options_company = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageForEmptyUri(R.drawable.personal_group_type)
                        .showImageOnFail(R.drawable.personal_group_type)
                        .showImageOnLoading(R.drawable.personal_group_type)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                imageLoader.displayImage(mHeaderPath, personal_group_header_image, options_company);
            }

        }
    }
}
