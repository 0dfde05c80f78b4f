/*
 * Builds the app's styled dialogs and fetches ranking, follower and medal data from the web
 * service. The dialog factories inflate a layout, fill its texts, wrap it in a Dialog with the
 * devices_dialog style and return it without showing it, so the caller must call show(). Choice
 * rows report through HelperCallback and confirm buttons through HelperConfirmCallback. The fetch
 * methods call get on the shared HttpChannel instance and use the returned body directly. They
 * treat a JSON object with RetCode 0 as success and map each array entry to an FFUser or
 * UserMedal.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.until.HttpChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	/**
	 * Inflates the given layout with no parent and makes it the whole content of a cancelable
	 * dialog sized to wrap its content. The dialog comes back unshown and with no listeners, so
	 * the caller wires its views and calls show().
	 */
	public static Dialog createCommonDialog(Context context, int layoutid) {
		View v = LayoutInflater.from(context).inflate(layoutid, null);
		Dialog dialog = new Dialog(context, R.style.devices_dialog);

		dialog.setCancelable(true);
		dialog.setContentView(v, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	// 选择项目对话在之中的回调
	public interface HelperCallback {
		public void selected();
	}

	// 确认对话框之中的回调
	public interface HelperConfirmCallback {
		public void clicked();
	}

	/**
	 * Builds a two-row picker with a title, two item labels and a check icon for each row, whose
	 * visibility the three flags decide. Tapping a row runs that row's callback, or nothing if the
	 * callback is null. The tap does not dismiss the dialog, so whoever holds the returned dialog
	 * must dismiss it.
	 */
	public static Dialog createTwoChoiceDialog(Context context, String title,
			String firstitem, String seconditem, boolean showselectflag,
			boolean select1visible, boolean select2visible,
			HelperCallback firstCallback, HelperCallback secondcallback) {
		View v = LayoutInflater.from(context).inflate(R.layout.choose_two,
				null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.alter_usermale_view);
		TextView selectTitle = (TextView) v.findViewById(R.id.select_title);
		selectTitle.setText(title);
		TextView firstview = (TextView) v.findViewById(R.id.first_text);
		TextView secondview = (TextView) v.findViewById(R.id.second_text);
		firstview.setText(firstitem);
		secondview.setText(seconditem);
		final LinearLayout select_first = (LinearLayout) v
				.findViewById(R.id.select_first);
		final LinearLayout select_second = (LinearLayout) v
				.findViewById(R.id.select_second);
		final ImageView select_icon1 = (ImageView) v
				.findViewById(R.id.select_icon1);
		final ImageView select_icon2 = (ImageView) v
				.findViewById(R.id.select_icon2);
		final Dialog dialog = new Dialog(context, R.style.devices_dialog);
		// With showselectflag false, both icons are hidden whatever select1visible and
		// select2visible say. INVISIBLE, unlike GONE, keeps the icon's space, so the rows do not
		// shift when an icon is hidden.
		if (!showselectflag) {
			select_icon1.setVisibility(View.INVISIBLE);
			select_icon2.setVisibility(View.INVISIBLE);
		} else {
			if (select1visible) {
				select_icon1.setVisibility(View.VISIBLE);
			} else {
				select_icon1.setVisibility(View.INVISIBLE);
			}
			if (select2visible) {
				select_icon2.setVisibility(View.VISIBLE);
			} else {
				select_icon2.setVisibility(View.INVISIBLE);
			}
		}

		// The back key cancels the dialog, but a touch outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		select_first.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (firstCallback != null) {
					firstCallback.selected();
				}
			}
		});

		select_second.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (secondcallback != null) {
					secondcallback.selected();
				}
			}
		});

		return dialog;
	}

	// Dialog 的实现
	public static Dialog createThreeChoiceDialog(Context context, String title,
			String firstitem, String seconditem, String thirditem,
			boolean showselectflag, boolean select1visible,
			boolean select2visible, boolean select3visible,
			HelperCallback firstCallback, HelperCallback secondcallback,
			HelperCallback thirdcallback) {
		// Builds the dialog the same way as createTwoChoiceDialog, with a third row. choose_three
		// supplies three_text, select_three and select_icon3, and showselectflag false hides all
		// three icons whatever the per-row flags say. Row taps run the matching callback without
		// dismissing the dialog.
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.choose_three, null);

		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.alter_usermale_view);

		TextView selectTitle = (TextView) v.findViewById(R.id.select_title);
		selectTitle.setText(title);

		TextView firstview = (TextView) v.findViewById(R.id.first_text);
		TextView secondview = (TextView) v.findViewById(R.id.second_text);
		TextView thirdview = (TextView) v.findViewById(R.id.three_text);

		firstview.setText(firstitem);
		secondview.setText(seconditem);
		thirdview.setText(thirditem);

		final LinearLayout select_first = (LinearLayout) v
				.findViewById(R.id.select_first);
		final LinearLayout select_second = (LinearLayout) v
				.findViewById(R.id.select_second);
		final LinearLayout select_third = (LinearLayout) v
				.findViewById(R.id.select_three);

		final ImageView select_icon1 = (ImageView) v
				.findViewById(R.id.select_icon1);
		final ImageView select_icon2 = (ImageView) v
				.findViewById(R.id.select_icon2);
		final ImageView select_icon3 = (ImageView) v
				.findViewById(R.id.select_icon3);

		final Dialog dialog = new Dialog(context, R.style.devices_dialog);
		if (!showselectflag) {
			select_icon1.setVisibility(View.INVISIBLE);
			select_icon2.setVisibility(View.INVISIBLE);
			select_icon3.setVisibility(View.INVISIBLE);
		} else {
			if (select1visible) {
				select_icon1.setVisibility(View.VISIBLE);
			} else {
				select_icon1.setVisibility(View.INVISIBLE);
			}
			if (select2visible) {
				select_icon2.setVisibility(View.VISIBLE);
			} else {
				select_icon2.setVisibility(View.INVISIBLE);
			}
			if (select3visible) {
				select_icon3.setVisibility(View.VISIBLE);
			} else {
				select_icon3.setVisibility(View.INVISIBLE);
			}
		}

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		select_first.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (firstCallback != null) {
					firstCallback.selected();
				}
			}
		});

		select_second.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (secondcallback != null) {
					secondcallback.selected();
				}
			}
		});

		select_third.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (thirdcallback != null) {
					thirdcallback.selected();
				}
			}
		});

		return dialog;
	}

	// 获取在今天 setting 之中的排名信息
	// 参数 :context
	// 返回值 : UserRankResult rankresult
	public static UserRankResult getRank(Context context) {
		// rank, res and missedsteps start at -1. rank and missedsteps stay -1 when the reply is
		// missing, has a non-zero RetCode or lists nobody, and total then keeps its default.
		// ranktime records when the query was made.
		long now = new Date().getTime();
		UserRankResult rankresult = new UserRankResult();
		rankresult.rank = -1;
		rankresult.res = -1;
		rankresult.missedsteps = -1;
		rankresult.ranktime = now;
		HttpChannel httpChannel = HttpChannel.getInstance();
		// The window is today in the device's default time zone, from midnight to 23:59:59.
		// Calendar.set with six fields leaves the millisecond field as it was read from now, so
		// both bounds carry the same sub-second offset.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(now));
		int year = cal.get(Calendar.YEAR); // 年
		int month = cal.get(Calendar.MONTH); // 月
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(year, month, day, 0, 0, 0);
		long starttime = cal.getTimeInMillis();
		cal.set(year, month, day, 23, 59, 59);
		long endtime = cal.getTimeInMillis();
		String url = "http://api.watchservice.example/register.do?method=apprank"
				+ "&ffuserid=" + User.getBindFFUserId(context) + "&begintime="
				+ starttime + "&endtime=" + endtime;
		// A null or empty body skips parsing, and the -1 defaults are returned.
		String result = httpChannel.get(url, null);
		Log.d("rank", " url " + url + " result " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					// res keeps the server's code as sent, so a non-zero code reaches the caller
					// unchanged while rank stays -1.
					rankresult.res = json.getInt("RetCode");
					Log.d("setting", " RetCode tag " + rankresult.res);
					if (rankresult.res == 0) {
						// getJSONArray throws when data is absent or is not an array, and the
						// catch below turns that into res -1. An entry missing any of the four
						// keys read in the loop does the same.
						JSONArray array = json.getJSONArray("data");
						if (array != null) {
							ArrayList<FFUser> ffuserlist = new ArrayList<FFUser>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.get(i);
								long id = obj.getLong("UserId");
								String number = obj.getString("PhoneNumber");
								long todaySteps = obj.getLong("TodaySteps");
								String nickname = obj.getString("Nickname");
								FFUser u = new FFUser();
								u.id = id;
								u.phonenumber = number;
								u.todaySteps = todaySteps;
								u.nickname = nickname;
								ffuserlist.add(u);
							}
							if (ffuserlist != null && ffuserlist.size() > 0) {
								Log.d("setting",
										" user list size " + ffuserlist.size());
								// Entry 0 is taken as the leader. By default a user who is not in
								// the list is ranked one past the last entry and is behind by the
								// leader's full step count. For example, steps 8000, 5000 and 3000
								// without the bound user give rank 4, total 3 and missedsteps
								// 8000.
								rankresult.rank = ffuserlist.size() + 1;
								rankresult.total = ffuserlist.size();
								rankresult.missedsteps = (int) ffuserlist
										.get(0).todaySteps;

								for (int i = 0; i < ffuserlist.size(); i++) {
									FFUser u = ffuserlist.get(i);
									// If the bound user's id matches the entry at index i, rank
									// becomes i+1 and missedsteps the gap to entry 0. With the
									// same list and the user at index 1, that gives rank 2 and
									// missedsteps 8000 - 5000 = 3000. Both step counts are cast to
									// int before subtracting.
									if (u.id == User.getBindFFUserId(context)) {
										rankresult.rank = i + 1;
										rankresult.missedsteps = (int) ffuserlist
												.get(0).todaySteps
												- (int) u.todaySteps;
										break;
									}
								}
								return rankresult;
							}
						}
					}
				} else {
					Log.d("setting", " no RetCode tag");
				}
			} catch (Exception e) {
				Log.d("setting", " e " + e);
				// res is reset to -1 even when RetCode had already been read.
				rankresult.res = -1;
			}
		}
		return rankresult;
	}

	// 获取在今天 setting 之中的所有的 人的排名信息
	// 参数 : context
	// 返回值 : ArrayList<FFUser> ffuserlist
	public static ArrayList<FFUser> getRankList(Context context) {
		// Returns null when the reply is missing, has no RetCode or a non-zero one, or any entry
		// fails to parse. Otherwise it returns a list of today's users, which may be empty.
		// rankresult only holds the parsed RetCode here.
		ArrayList<FFUser> ffuserlist = null;
		UserRankResult rankresult = new UserRankResult();
		rankresult.rank = -1;
		rankresult.res = -1;
		rankresult.missedsteps = -1;
		HttpChannel httpChannel = HttpChannel.getInstance();
		long now = new Date().getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(now));
		int year = cal.get(Calendar.YEAR); // 年
		int month = cal.get(Calendar.MONTH); // 月
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(year, month, day, 0, 0, 0);
		long starttime = cal.getTimeInMillis();
		cal.set(year, month, day, 23, 59, 59);
		long endtime = cal.getTimeInMillis();
		String url = "http://api.watchservice.example/register.do?method=apprank"
				+ "&ffuserid=" + User.getBindFFUserId(context) + "&begintime="
				+ starttime + "&endtime=" + endtime;
		String result = httpChannel.get(url, null);
		Log.d("setting", " url " + url + " result " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					rankresult.res = json.getInt("RetCode");
					Log.d("setting", " RetCode tag " + rankresult.res);
					if (rankresult.res == 0) {
						JSONArray array = json.getJSONArray("data");
						if (array != null) {
							ffuserlist = new ArrayList<FFUser>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.get(i);
								long id = obj.getLong("UserId");
								String number = obj.getString("PhoneNumber");
								// Every entry must have all seven keys read here, or the whole
								// call returns null.
								int todaySteps = obj.getInt("TodaySteps");
								String nickname = obj.getString("Nickname");
								String headurl = obj.getString("headImgUrl");
								int likecount = obj.getInt("LikeCount");
								int liked = obj.getInt("Liked");

								FFUser u = new FFUser();
								u.id = id;
								u.phonenumber = number;
								u.todaySteps = todaySteps;
								u.nickname = nickname;
								u.headImgUrl = headurl;
								u.likecount = likecount;
								u.liked = liked;
								// 只有步数不小于1000 的才会添加
								if (todaySteps >= 1000) {
									ffuserlist.add(u);
								}

							}
						}
					}
				} else {
					Log.d("setting", " no RetCode tag");
				}
			} catch (Exception e) {
				Log.d("setting", " e " + e);
				// A failure on any entry discards the entries already parsed as well.
				ffuserlist = null;
			}
		}
		return ffuserlist;
	}

	// 获取粉丝列表
	// 参数 : context
	// 返回值 : ArrayList<FFUser> ffuserlist
	public static ArrayList<FFUser> getFollowList(Context context, String url,
			long ffuserid) {
		// This list is never null. It starts empty and is emptied again on a JSON error, so an
		// empty result can mean either a failed request or no followers. ffuserid is appended as
		// decimal text directly to the end of url.
		ArrayList<FFUser> ffuserlist = new ArrayList<FFUser>();
		HttpChannel httpChannel = HttpChannel.getInstance();
		String newurl = url + ffuserid;
		String result = httpChannel.get(newurl, null);
		Log.d("setting", "getuserinfo: url" + newurl + " res " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						JSONArray array = json.getJSONArray("userlist");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								FFUser ffuser = new FFUser();
								JSONObject item = array.getJSONObject(i);
								ffuser.id = item.getLong("Id");
								ffuser.headImgUrl = item.getString("headImgUrl");
								ffuser.signtext = item.getString("signText");
								ffuser.nickname = item.getString("nickname");
								ffuserlist.add(ffuser);
								Log.d("setting", "id:" + ffuser.id);
							}
						}
					}
				}
			} catch (JSONException e) {
				// Only JSONException is caught. clear() also removes the entries added before the
				// failing one.
				e.printStackTrace();
				ffuserlist.clear();
			}
		}
		return ffuserlist;
	}

	// 返回值 : ArrayList<UserMedal> usermedallist
	public static ArrayList<UserMedal> getMedalList(Context context) {
		// Returns null unless RetCode is 0, and then a list of the entries that carry createTime.
		// Each kept entry also needs description and a medal object with level, description,
		// iconUrl, disableIconUrl and name.
		ArrayList<UserMedal> medallist = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String url = "http://api.watchservice.example/app.do?method=getmedal&ffUserId="
				+ User.getBindFFUserId(context);
		String result = httpChannel.get(url, null);
		Log.d("setting", " url " + url + " result " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int res = json.getInt("RetCode");
					Log.d("setting", " RetCode tag " + res);
					if (res == 0) {
						medallist = new ArrayList<UserMedal>();
						JSONArray array = json.getJSONArray("UserMedalList");
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							UserMedal userMedal = new UserMedal();
							// Entries without createTime are skipped instead of failing the whole
							// list.
							if (item.has("createTime")) {
								userMedal.createTime = item
										.getLong("createTime");
								userMedal.get_description = item
										.getString("description");
								JSONObject medalobj = item
										.getJSONObject("medal");
								userMedal.level = medalobj.getInt("level");
								userMedal.medal_description = medalobj
										.getString("description");
								userMedal.medal_iconUrl = medalobj
										.getString("iconUrl");
								userMedal.medal_disableIconUrl = medalobj
										.getString("disableIconUrl");
								userMedal.medal_name = medalobj
										.getString("name");
								medallist.add(userMedal);
							}
						}
					}
				} else {
					Log.d("setting", " no RetCode tag");
				}
			} catch (Exception e) {
				// medallist is not reset here. An error part-way through the array returns the
				// medals parsed before it, while an error before the list is created returns null.
				Log.d("setting", " e " + e);
			}
		}
		return medallist;
	}

	/**
	 * Builds a yes/no dialog from devices_dialog. The no text goes on the alter_devicesname view,
	 * the yes text on unblind_devices and the title on devices_name. Each button dismisses the
	 * dialog first and then runs its callback when one was given.
	 */
	public static Dialog createConfirmDialog(Context context,
			final HelperConfirmCallback yesCallback,
			final HelperConfirmCallback noCallback, String title,
			String content, String yes, String no) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.devices_dialog, null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.devices_dialog_view);

		TextView cancel = (TextView) v.findViewById(R.id.alter_devicesname);
		TextView unblind_devices = (TextView) v
				.findViewById(R.id.unblind_devices);
		cancel.setText(no);
		unblind_devices.setText(yes);

		TextView titleview = (TextView) v.findViewById(R.id.devices_name);
		titleview.setText(title);

		final Dialog devicesgDialog = new Dialog(context, R.style.devices_dialog);

		devicesgDialog.setCancelable(true);
		devicesgDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("Login", "---alter_devicesname---");
				devicesgDialog.dismiss();
				if (noCallback != null) {
					noCallback.clicked();
				}
			}
		});

		unblind_devices.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("SdCardPath")
			public void onClick(View arg0) {
				devicesgDialog.dismiss();
				if (yesCallback != null) {
					yesCallback.clicked();
				}
			}

		});
		return devicesgDialog;
	}
}
