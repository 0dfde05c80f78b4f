/*
 * Shows a one-day activity card built from Intent extras (time, steps, ca, win) and the bound
 * user's avatar and nickname, and offers three image actions on it. Each action first captures the
 * share_content layout through ViewUtil.getScreenHot. Two of them then hand that image to ShareSDK
 * for the Wechat or WechatMoments platform, with this Activity as the result listener. Completion
 * and error callbacks are packed into a Message whose arg1 marks the outcome and arg2 the action.
 * UIHandler routes that Message back to handleMessage, which picks a string resource and shows it
 * as a Toast.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.myview.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Suppresses the lint warning for the hard-coded /sdcard folder that the share image paths are
 * built from.
 */
@SuppressLint("SdCardPath")
public class ShareActivity extends Activity implements PlatformActionListener,
        Handler.Callback {
    DisplayImageOptions options;
    private FrameLayout share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        share = (FrameLayout) findViewById(R.id.share);
        TranslucentBarsMethod.initSystemBar(ShareActivity.this, share,
                R.color.sharebgcolor);
        // A missing or zero time extra falls back to the current moment, so the card then shows
        // today's date.
        long time = getIntent().getLongExtra("time", 0);
        if (time == 0) {
            time = new Date().getTime();
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Calendar months count from 0, hence the month + 1 below. A time on 5 March gives MONTH =
        // 2 and DATE = 5, shown as "nickname @ 3月5日".
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        // 图片加载配置
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageView header = (ImageView) findViewById(R.id.headerid);
        // The default picture is set first so the view is filled even when no avatar URL is
        // stored. A non-empty URL then has ImageLoader load the avatar into the same view.
        header.setImageResource(R.drawable.default_sex_male);
        String url = User.getHeadImgUrl(ShareActivity.this);
        if (url != null && !url.isEmpty()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, header, options);
        }
        TextView text = (TextView) findViewById(R.id.nicknameandtime);
        String name = User.getBindNickname(ShareActivity.this);
        name = name + " @ " + (month + 1) + "月" + day + "日";
        text.setText(name);
        // 设置今日步数
        AssetManager mgr = getAssets();
        // The numeric font is loaded from assets once and applied to the steps, win and
        // win_percent2 views.
        Typeface tf = Typeface.createFromAsset(mgr, "fonts/numberttf.ttf");
        TextView todaySteps = (TextView) findViewById(R.id.today_steps);
        int steps = getIntent().getIntExtra("steps", 0);
        todaySteps.setTypeface(tf);
        todaySteps.setText(steps + "");
        TextView caview = (TextView) findViewById(R.id.ca_result);
        double ca = getIntent().getDoubleExtra("ca", 0);
        // The calorie value is a double joined into the text as is, so 12.5 shows as 消耗卡路里12.5大卡
        // and a missing extra shows as 0.0.
        caview.setText("消耗卡路里" + ca + "大卡");
        TextView winview = (TextView) findViewById(R.id.win_percent);
        int win = getIntent().getIntExtra("win", 0);
        winview.setTypeface(tf);
        winview.setText(win + "");
        TextView winpercent = (TextView) findViewById(R.id.win_percent2);
        winpercent.setTypeface(tf);

        // Every button below captures this layout at click time, so the image reflects the card as
        // it is currently drawn.
        final LinearLayout shareLayout = (LinearLayout) findViewById(R.id.share_content);
        ImageView pyq = (ImageView) findViewById(R.id.share_pyq);
        pyq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 分享朋友圈
                // 生成bitmap，设置路径
                String fileName = ViewUtil.getScreenHot(shareLayout);
                Platform.ShareParams sp_weixin = new Platform.ShareParams();
                sp_weixin.setTitle("朋友圈分享");
                sp_weixin.setText("示例运动");
                // The image path joins the name returned by getScreenHot onto a fixed folder. The
                // share finds the picture only when getScreenHot writes it into that folder under
                // that name.
                sp_weixin.setImagePath("/sdcard/Boohee/" + fileName);
                sp_weixin.setUrl("http://sportapp.example");
                sp_weixin.setShareType(Platform.SHARE_IMAGE);
                Platform wechatmoments = ShareSDK.getPlatform(WechatMoments.NAME);
                // Registering this Activity routes the share outcome to onComplete, onError or
                // onCancel below.
                wechatmoments.setPlatformActionListener(ShareActivity.this);
                wechatmoments.share(sp_weixin);

            }
        });
        ImageView wx = (ImageView) findViewById(R.id.share_wx);
        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 生成bitmap，设置路径
                String fileName = ViewUtil.getScreenHot(shareLayout);
                Platform.ShareParams sp_friend = new Platform.ShareParams();
                sp_friend.setTitle("朋友分享");
                sp_friend.setText("分享图片");
                sp_friend.setImagePath("/sdcard/Boohee/" + fileName);
                sp_friend.setUrl("http://sportapp.example");
                sp_friend.setShareType(Platform.SHARE_IMAGE);
                // Same steps as the moments button, but sent to the Wechat platform, whose name
                // handleMessage checks to pick the friend-share success text.
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(ShareActivity.this);
                wechat.share(sp_friend);

            }
        });
        ImageView xc = (ImageView) findViewById(R.id.share_xc);
        xc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 保存到相册
                String fileName = ViewUtil.getScreenHot(shareLayout);
                Toast.makeText(ShareActivity.this, "已保存到相册" + fileName,
                        Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Turns a Platform action constant into its name: Platform.ACTION_SHARE gives "ACTION_SHARE",
     * and any value not listed gives "UNKNOWN". handleMessage uses it as the Toast text when arg1
     * matches no case.
     */
    public String actionToString(int action) {
        switch (action) {
            case Platform.ACTION_SHARE:
                return "ACTION_SHARE";
            case Platform.ACTION_AUTHORIZING:
                return "ACTION_AUTHORIZING";
            case Platform.ACTION_GETTING_FRIEND_LIST:
                return "ACTION_GETTING_FRIEND_LIST";
            case Platform.ACTION_FOLLOWING_USER:
                return "ACTION_FOLLOWING_USER";
            case Platform.ACTION_SENDING_DIRECT_MESSAGE:
                return "ACTION_SENDING_DIRECT_MESSAGE";
            case Platform.ACTION_TIMELINE:
                return "ACTION_TIMELINE";
            case Platform.ACTION_USER_INFOR:
                return "ACTION_USER_INFOR";
            default:
                return "UNKNOWN";
        }

    }

    /**
     * Cancellation posts no message, so a cancelled share shows no Toast.
     */
    @Override
    public void onCancel(Platform plat, int action) {
    }

    @Override
    public void onComplete(Platform plat, int action,
                           HashMap<String, Object> res) {
        // arg1 = 1 marks success, and obj carries the Platform, which handleMessage reads by name.
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        // The Toast is shown from handleMessage, after UIHandler delivers this message with this
        // Activity as the Handler.Callback, rather than from inside the platform callback.
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        Message msg = new Message();
        // arg1 = 2 marks failure. Here obj is the Throwable, not the Platform, so the error branch
        // of handleMessage inspects its class instead of casting it.
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = t;
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public boolean handleMessage(Message message) {
        String text = actionToString(message.arg2);
        switch (message.arg1) {
            case 1: {
                // 成功
                Platform plat = (Platform) message.obj;
                // Platform names are compared as literal strings. Any platform other than
                // WechatMoments or Wechat falls through to the photos success text.
                if (plat.getName().equals("WechatMoments")) {
                    text = getResources().getString(
                            R.string.share_weixin_succeed);
                } else if (plat.getName().equals("Wechat")) {
                    text = getResources()
                            .getString(R.string.share_friend_succeed);
                } else {
                    text = getResources()
                            .getString(R.string.share_photos_succeed);
                }
            }
            break;
            case 2: {
                // 失败
                if (message.obj.getClass().getSimpleName()
                        .equals("WechatClientNotExistException")) {
                    text = getResources().getString(R.string.wechat_notexist);

                } else {
                    text = getResources().getString(R.string.share_failed);

                }

            }
            break;
            case 3: {
                // 取消
                Platform plat = (Platform) message.obj;
                if (plat.getName().equals("WechatMoments")) {
                    text = plat.getName()
                            + getResources().getString(
                            R.string.share_weixin_cancel);
                } else if (plat.getName().equals("Wechat")) {
                    text = plat.getName()
                            + getResources().getString(
                            R.string.share_friend_cancel);
                } else {
                    text = plat.getName()
                            + getResources().getString(
                            R.string.share_photos_cancel);
                }
            }
            break;
        }
        Toast.makeText(ShareActivity.this, text, Toast.LENGTH_LONG).show();
        // Returning false lets the Handler's own handleMessage run after this one as well.
        return false;
    }
}
