package com.fendaza.myview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.fendaza.watchassistant.R;

/**
 * 自定义的弹出框: the tools menu of the friends and relative screens. Every button gets the
 * caller's listener, which tells them apart by view id.
 * Type 0 (MyFriends): btn_take_photo 扫一扫, btn_pick_photo 我的二维码, btn_news 消息.
 * Type 1 (relative pages): btn_take_photo 修改备注, btn_pick_photo 取消关注; no btn_news.
 */
public class SelectPicPopupWindow extends PopupWindow {

	private Button btn_take_photo, btn_pick_photo, btn_news;
	private View mMenuView;

	public SelectPicPopupWindow(Activity context, int type, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_pic_popup_window, null);
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
		btn_news = (Button) mMenuView.findViewById(R.id.btn_news);
		if (type == 0) {
			btn_take_photo.setText(R.string.select_pic_popup_scan);
			btn_pick_photo.setText(R.string.select_pic_popup_my_qr);
			btn_news.setText(R.string.select_pic_popup_news);
		} else {
			btn_take_photo.setText(R.string.select_pic_popup_remark);
			btn_pick_photo.setText(R.string.select_pic_popup_unfollow);
			btn_news.setVisibility(View.GONE);
		}
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_pick_photo.setOnClickListener(itemsOnClick);
		btn_news.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// A touch outside the menu closes it; this needs a background.
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable(0));
	}

}
