/*
 * Builds a full-width bottom sheet from the share_list layout, and its three buttons all report to
 * the one click listener the caller passes in. The sheet closes in two ways: a touch released
 * above the pop_layout panel, or the back key while share_relative has focus. Both paths call
 * dismiss() and then finish() on the stored Activity, so closing the sheet this way also ends the
 * Activity that created it.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * 自定义PopupWindow
 */
public class SelectPicPopupWindow extends PopupWindow {

    private Button btn_weixin, btn_weixin_friend, btn_photos;
    private RelativeLayout share_relative;
    private View mMenuView;
    /**
     * Kept as an Activity rather than a plain Context because both close paths call finish() on
     * it.
     */
    private Activity mContext;

    @SuppressLint("ClickableViewAccessibility")
    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.share_list, null);
        btn_weixin = (Button) mMenuView.findViewById(R.id.btn_weixin);
        btn_weixin_friend = (Button) mMenuView
                .findViewById(R.id.btn_weixin_friend);
        btn_photos = (Button) mMenuView.findViewById(R.id.btn_photos);
        share_relative = (RelativeLayout) mMenuView
                .findViewById(R.id.share_relative);
        // Lets the panel hold focus in touch mode. A View only gets key events through its
        // OnKeyListener while it is focused, so the back-key handler below depends on this.
        share_relative.setFocusableInTouchMode(true);
        // 设置按钮监听
        btn_weixin.setOnClickListener(itemsOnClick);
        btn_weixin_friend.setOnClickListener(itemsOnClick);
        btn_photos.setOnClickListener(itemsOnClick);
        // 设置SelectPicPopupWindow的View
        this.setContentView(mMenuView);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true); // 设置SelectPicPopupWindow弹出窗体可点击
        this.setAnimationStyle(R.style.AnimBottom);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the touch's y within mMenuView with the top edge of pop_layout. For
                // example, with that top at 600 px, releasing at y = 300 closes the sheet and the
                // Activity, while y = 700 does nothing. Only ACTION_UP is acted on, so the release
                // position decides.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                        mContext.finish();
                    }
                }
                // Returning true for ACTION_DOWN is what makes this view receive the later
                // ACTION_UP. Touches that land inside the panel are consumed too, with no effect.
                return true;
            }
        });
        share_relative.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 按下返回键时关闭弹出框并结束页面
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Log.d("debug11", "---KEYCODE_BACK---");
                            dismiss();
                            mContext.finish();
                            break;
                        default:
                            break;
                    }
                }
                // Every key event is consumed, so keys other than back do nothing here.
                return true;
            }
        });

    }

}
