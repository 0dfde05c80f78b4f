/*
 * Robolectric tests of the 我 tab. Each test first calls meTab, which registers Ann with a KS2
 * watch, signs her in and builds TabMainActivity on its "me" tab; that call also sets the user and
 * tabs fields. Screens are reached by clicking a row; WatchTests.open builds the started activity
 * and back returns to the screen below it. Server-side results are checked in the server store
 * under its lock. Refusals are simulated with refuse, which answers a call path with RetCode 3 and
 * counts the calls in a locked one-element array. waitForCalls polls that count, and settle runs
 * the looper for half a second when a reply changes nothing on screen.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.back;
import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitFinished;
import static com.fendaza.watchassistant.WatchTests.waitForText;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.host.AppCall;
import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.HomeApi;
import com.fendaza.host.Session;
import com.fendaza.model.FastFoxDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 我 tab: editing one's profile, medals, about us and feedback, log out. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends AppTest {

	/**
	 * The registered account, set by meTab; tests read its fields to check what the server stored.
	 */
	private AppStore.User user;
	/**
	 * The main screen built by meTab; a test switches its tabs to make the 我 tab show new data.
	 */
	private TabMainActivity tabs;

	@Test
	public void editProfileFromOwnPage() throws Exception {
		MySettingActivity me = meTab();
		me.findViewById(R.id.my_header_ll).performClick();
		// Built through a controller, not through open, so the test can later pause and resume it.
		ActivityController<OthersHomeActivity> page = Robolectric.buildActivity(OthersHomeActivity.class,
				WatchTests.started(me)).setup();
		final OthersHomeActivity home = page.get();
		// The own page fills asynchronously from the server, so the nickname is awaited.
		waitForText(home, R.id.others_nick_name, "Ann");
		home.findViewById(R.id.change_info).performClick();
		final ChangeImformationActivity edit = open(home, ChangeImformationActivity.class);
		// The editor is used only once its profile has loaded.
		waitForProfile(edit);

		edit.findViewById(R.id.change_imformation_nickname_ll).performClick();
		Activity name = open(edit, ChangeNameActivity.class);
		((EditText) name.findViewById(R.id.user_name)).setText("Bea");
		name.findViewById(R.id.save).performClick();
		back(edit, name);

		edit.findViewById(R.id.change_imformation__sex_ll).performClick();
		// The second choice of the sex dialog gives "女" on screen and sex 2 on the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.select_second).performClick();

		edit.findViewById(R.id.change_imformation_height_ll).performClick();
		// The assertions below show that height row 115 gives 175 cm ("1.75 m") and weight row 45
		// gives 70 kg.
		pickRow(edit, open(edit, ChooseHeightActivity.class), R.id.height_list, 115);
		edit.findViewById(R.id.change_imformation_weight_ll).performClick();
		pickRow(edit, open(edit, ChooseWeightActivity.class), R.id.weight_list, 45);
		edit.findViewById(R.id.change_imformation_area_ll).performClick();
		Activity area = open(edit, ChooseAreaActivity.class);
		ListView areas = (ListView) area.findViewById(R.id.area_list);
		// The name is read before the click, because the same list then switches to that
		// province's cities and position 2 is read from the new contents.
		String province = (String) areas.getItemAtPosition(0);
		areas.performItemClick(null, 0, 0);
		String city = (String) areas.getItemAtPosition(2);
		areas.performItemClick(null, 2, 2);
		back(edit, area);

		edit.findViewById(R.id.change_imformation_sign_ll).performClick();
		typeAndSave(edit, open(edit, SignEditActivity.class), "每天一万步");
		edit.findViewById(R.id.change_imformation_hobby_ll).performClick();
		typeAndSave(edit, open(edit, HobbyEditActivity.class), "跑步 swim");

		changeAvatar(edit);
		// The avatar upload ends in a toast, which also shows that the earlier edits' replies have
		// had time to arrive.
		waitForToast("上传头像成功");

		assertEquals("Bea", text(edit, R.id.change_imformation_nickname));
		assertEquals("女", text(edit, R.id.change_imformation_sex));
		assertEquals("1.75 m", text(edit, R.id.change_imformation_height));
		assertEquals("70 kg", text(edit, R.id.change_imformation_weight));
		assertEquals(province + " " + city, text(edit, R.id.change_imformation_area));
		assertEquals("每天一万步", text(edit, R.id.change_imformation_sign));
		assertEquals("跑步 swim", text(edit, R.id.change_imformation_hobby));
		// Every field edited above must now be stored on the server.
		synchronized (server.store()) {
			assertEquals("Bea", user.nickname);
			assertEquals(2, user.sex);
			assertEquals(175, user.height);
			assertEquals(70, user.weight);
			assertEquals(province, user.province);
			assertEquals(city, user.city);
			assertEquals("每天一万步", user.signText);
			assertEquals("跑步 swim", user.hobby);
			// The avatar URL points to the test server and matches the copy saved on the phone.
			assertTrue(user.headImgUrl.startsWith(server.url()));
			assertEquals(user.headImgUrl, User.getHeadImgUrl(edit));
		}

		// back on the own page, which reads the profile again from the server
		edit.findViewById(R.id.change_imformation_reback).performClick();
		back(home, edit);
		// Pausing and resuming the controller makes the own page fetch the profile again.
		page.pause().resume();
		waitForText(home, R.id.others_nick_name, "Bea");
		assertEquals("跑步 swim", text(home, R.id.others_hobby));
		assertEquals("女", text(home, R.id.others_sex_text));
		assertEquals(R.drawable.femal_icon, Shadows.shadowOf(((ImageView) home.findViewById(R.id.others_sex_icon))
				.getDrawable()).getCreatedFromResId());
		assertEquals("每天一万步", text(home, R.id.others_sign_text));
		// The own page separates province and city with two spaces; the editor uses one.
		assertEquals(province + "  " + city, text(home, R.id.others_local));
		// and the Me tab shows the new nickname
		tabs.getTabHost().setCurrentTabByTag("home");
		tabs.getTabHost().setCurrentTabByTag("me");
		assertEquals("Bea", text(me, R.id.nick_name));
	}

	@Test
	public void profileEditFailuresKeepTheScreen() throws Exception {
		MySettingActivity me = meTab();
		synchronized (server.store()) {
			// The hobby is set on the server before the page opens, so the editor shows "chess"
			// without any typing.
			user.hobby = "chess";
		}
		me.findViewById(R.id.my_header_ll).performClick();
		OthersHomeActivity home = open(me, OthersHomeActivity.class);
		waitForText(home, R.id.others_nick_name, "Ann");
		// leaving the editor without a change keeps the own page
		home.findViewById(R.id.change_info).performClick();
		ChangeImformationActivity edit = open(home, ChangeImformationActivity.class);
		waitForProfile(edit);
		// Leaving the editor without a change keeps the own page's default sex, "男".
		edit.onBackPressed();
		back(home, edit);
		assertEquals("男", text(home, R.id.others_sex_text));

		home.findViewById(R.id.change_info).performClick();
		edit = open(home, ChangeImformationActivity.class);
		waitForProfile(edit);
		// the hobby saved unedited stays as it was
		edit.findViewById(R.id.change_imformation_hobby_ll).performClick();
		Activity hobby = open(edit, HobbyEditActivity.class);
		// The hobby editor is saved without any change to its text.
		hobby.findViewById(R.id.sign_edit_save).performClick();
		back(edit, hobby);
		assertEquals("chess", text(edit, R.id.change_imformation_hobby));
		synchronized (server.store()) {
			assertEquals("chess", user.hobby);
		}

		// a sign or hobby the server refuses keeps its editor open with the text typed
		refuse("/app.do?method=changesigntext");
		refuse("/app.do?method=changehobby");
		edit.findViewById(R.id.change_imformation_sign_ll).performClick();
		refusedSave(edit, open(edit, SignEditActivity.class));
		edit.findViewById(R.id.change_imformation_hobby_ll).performClick();
		refusedSave(edit, open(edit, HobbyEditActivity.class));

		// an empty nickname is refused on the phone
		edit.findViewById(R.id.change_imformation_nickname_ll).performClick();
		Activity name = open(edit, ChangeNameActivity.class);
		((EditText) name.findViewById(R.id.user_name)).setText("");
		name.findViewById(R.id.save).performClick();
		assertFalse(name.isFinishing());
		assertEquals(name.getString(R.string.nickname_not_null), ShadowToast.getTextOfLatestToast());

		// the server refuses the sex change: the profile stays on screen
		final int[] sexCalls = refuse("/app.do?method=changesex");
		edit.findViewById(R.id.change_imformation__sex_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_second).performClick();
		// The sex change sends exactly one call. settle then lets its reply be handled before the
		// views are checked.
		waitForCalls(sexCalls, 1);
		settle();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.change_scrollview).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.change_error_network).getVisibility());

		// an avatar picked offline is not sent; one the server refuses is not kept
		final int[] tokenCalls = refuse("/app.do?method=upheadertoken");
		ConnectivityManager net = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// A null active network makes the phone look offline.
		Shadows.shadowOf(net).setActiveNetworkInfo(null);
		// Toasts are reset so that the count below covers only this attempt.
		ShadowToast.reset();
		changeAvatar(edit);
		waitForToast("上传头像失败");
		settle();
		// Exactly one failure toast and zero token calls while offline.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, tokenCalls[0]);
		// Back online, the token call is made once, the server refuses it, and the avatar URL
		// stays empty.
		Shadows.shadowOf(net).setActiveNetworkInfo(online);
		ShadowToast.reset();
		changeAvatar(edit);
		waitForCalls(tokenCalls, 1);
		waitForToast("上传头像失败");
		assertEquals("", User.getHeadImgUrl(edit));
	}

	@Test
	public void medalWall() throws Exception {
		meTab();
		synchronized (server.store()) {
			// The medal is added under the store lock, because the server reads it on another
			// thread.
			AppStore.Medal medal = new AppStore.Medal();
			medal.createTime = System.currentTimeMillis();
			medal.name = "万步达人";
			medal.iconUrl = "pic/medal.png";
			user.medals.add(medal);
		}
		// opened from the profile screen (MyInfoActivity)
		Activity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		info.findViewById(R.id.view_medal).performClick();
		ViewMedalActivity wall = open(info, ViewMedalActivity.class);
		final GridView grid = (GridView) wall.findViewById(R.id.grid_view);
		// The grid's adapter is set only when the medal reply arrives.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return grid.getAdapter() != null;
			}
		});
		assertEquals("Ann 的荣誉墙", text(wall, R.id.title));
		assertEquals(1, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("万步达人", ((TextView) item.findViewById(R.id.name)).getText().toString());
		// Once the wall is loaded, the spinner container is invisible.
		assertEquals(View.INVISIBLE, wall.findViewById(R.id.progress_container).getVisibility());

		// the server refuses: an empty wall, no spinner
		synchronized (server.store()) {
			// Removing Ann from the store makes the next medal request fail.
			server.store().users.remove(user.id);
		}
		info.findViewById(R.id.view_medal).performClick();
		ViewMedalActivity empty = open(info, ViewMedalActivity.class);
		final GridView emptyGrid = (GridView) empty.findViewById(R.id.grid_view);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return emptyGrid.getAdapter() != null;
			}
		});
		// The failed load still sets an adapter, with no items, and hides the spinner.
		assertEquals(0, emptyGrid.getAdapter().getCount());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.progress_container).getVisibility());
	}

	@Test
	public void aboutUsHelpAndFeedback() throws Exception {
		MySettingActivity me = meTab();
		me.findViewById(R.id.help_ll).performClick();
		Intent help = Shadows.shadowOf(me).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("使用说明", help.getStringExtra("title"));
		// The help URL carries the model of the watch that meTab put in use.
		assertTrue(help.getStringExtra("url").endsWith("h5-help.jsp?deviceType=KS2"));

		me.findViewById(R.id.about_fastfox_ll).performClick();
		Activity about = open(me, AboutUsActivity.class);
		// The expected version comes from the package info, so the test needs no fixed version.
		String version = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionName;
		assertEquals("版本号: " + version, text(about, R.id.app_version));
		about.findViewById(R.id.feedback_tv).performClick();
		Activity feedback = open(about, UserFeedBackActivity.class);
		((EditText) feedback.findViewById(R.id.userfeedback_edit)).setText("同步太慢");
		feedback.findViewById(R.id.userfeedback_save).performClick();
		// The feedback screen closes once its reply is handled, and the toast is checked after
		// that.
		waitFinished(feedback);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			assertEquals(1, server.store().feedback.size());
			assertEquals("同步太慢", server.store().feedback.get(0).text);
			assertEquals(user.id, server.store().feedback.get(0).userId);
		}
	}

	@Test
	public void feedbackRules() throws Exception {
		meTab();
		// an empty text is sent and refused
		Activity feedback = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.userfeedback_save).performClick();
		waitFinished(feedback);
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		// the text is cut to 100 units: an ASCII character counts half
		feedback = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
		EditText edit = (EditText) feedback.findViewById(R.id.userfeedback_edit);
		StringBuilder text = new StringBuilder();
		// Typing 210 ASCII characters: at half a unit each, 200 of them fill the 100 units, and
		// the rest are cut off.
		for (int i = 0; i < 210; i++) {
			text.append('a');
		}
		edit.append(text);
		assertEquals(200, edit.length());
		// The counter shows the units left, which are none.
		assertEquals("0", text(feedback, R.id.userfeedback_count));
		// Neither the refused empty text nor the unsent long text has been stored.
		synchronized (server.store()) {
			assertEquals(0, server.store().feedback.size());
		}
	}

	@Test
	public void logOutUploadsStepsAndShowsLogin() throws Exception {
		MySettingActivity me = meTab();
		// One step record on Ann's watch; it is uploaded under the MAC without colons, as the next
		// check reads it.
		StepFacade.addStep(me, "AA:BB:CC:DD:EE:01", 1000L, 61000L, 1, 88);
		me.findViewById(R.id.my_info).performClick();
		final Activity settings = open(me, MyDeviceSettingActivity.class);

		// cancelled: nothing happens
		settings.findViewById(R.id.logout_bt).performClick();
		// This control of the logout dialog cancels it, so the binding stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.alter_devicesname).performClick();
		assertFalse(settings.isFinishing());
		assertTrue(User.getBindFFUserId(me) != 0);

		settings.findViewById(R.id.logout_bt).performClick();
		// This control confirms the logout; the settings screen then uploads the steps and
		// finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.unblind_devices).performClick();
		waitFinished(settings);
		List<JSONObject> uploaded = HomeApi.of(server).steps("AABBCCDDEE01");
		assertEquals(1, uploaded.size());
		assertEquals(88, uploaded.get(0).getInt("steps"));
		// The logout clears the bound user, the MAC, the stored steps and the device rows.
		assertEquals(0, User.getBindFFUserId(me));
		assertEquals("", User.getBindMac(me));
		assertEquals(0, StepFacade.getAllStepsList(me).size());
		assertEquals(0, DataSupport.findAll(FastFoxDevice.class).size());
		// the Me tab finishes, and with it its host: Activity.finish goes on to the parent, which
		// Robolectric's ShadowActivity.finish skips, so here the host is only checked to be the parent
		assertTrue(me.isFinishing());
		// The 我 tab's parent must be the main screen built in meTab.
		assertSame(tabs, ReflectionHelpers.getField(me, "mParent"));
		boolean loggedOut = false;
		// The loop scans every broadcast sent so far, because the logout broadcast is not known to
		// be the last.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			loggedOut |= "com.fendaza.watchassistant.LOGIN_OUT_INTENT".equals(sent.getAction());
		}
		assertTrue(loggedOut);

		// The settings screen starts the entry screen, which stays open, shows its login button
		// and starts nothing further.
		Activity first = open(settings, LoginFirstActivity.class);
		assertFalse(first.isFinishing());
		assertTrue(first.findViewById(R.id.login_btn).isShown());
		assertNull(Shadows.shadowOf(first).getNextStartedActivity());
	}

	/** Ann (with a KS2 watch in use) signed in; the main screen on its 我 tab. */
	private MySettingActivity meTab() {
		user = Session.register(server, "13800000001", "Ann");
		// The watch is added under the store lock and made the current device, so the 我 tab treats
		// it as the watch in use.
		synchronized (server.store()) {
			AppStore.Device watch = new AppStore.Device();
			watch.mac = "AA:BB:CC:DD:EE:01";
			watch.model = "KS2";
			user.devices.add(watch);
			user.currentMac = watch.mac;
		}
		Activity login = Session.logIn("13800000001", "123456");
		Intent main = WatchTests.started(login);
		tabs = Robolectric.buildActivity(TabMainActivity.class, main).setup().get();
		tabs.getTabHost().setCurrentTabByTag("me");
		// The 我 tab runs as an embedded activity, found by its tab tag.
		MySettingActivity me = (MySettingActivity) tabs.getLocalActivityManager().getActivity("me");
		assertEquals("Ann", text(me, R.id.nick_name));
		// A new account starts at level 1 with 0 of 10000 toward the next level.
		assertEquals("1", text(me, R.id.txt_level));
		assertEquals("0/10000", text(me, R.id.my_level_distance));
		return me;
	}

	private static void pickRow(Activity from, Activity screen, int list, int position) {
		ListView rows = (ListView) screen.findViewById(list);
		// The item is clicked with a null view but the row's own id, then the test returns to the
		// screen below.
		rows.performItemClick(null, position, rows.getItemIdAtPosition(position));
		back(from, screen);
	}

	private static void typeAndSave(Activity from, Activity editor, String text) {
		((EditText) editor.findViewById(R.id.sign_edit)).setText(text);
		editor.findViewById(R.id.sign_edit_save).performClick();
		back(from, editor);
	}

	private static void refusedSave(Activity from, Activity editor) {
		((EditText) editor.findViewById(R.id.sign_edit)).setText("不保存");
		editor.findViewById(R.id.sign_edit_save).performClick();
		waitForToast("提交失败");
		// The refused save keeps the editor open with the typed text; the test then finishes it
		// itself so that back can return.
		assertFalse(editor.isFinishing());
		assertEquals("不保存", text(editor, R.id.sign_edit));
		editor.finish();
		back(from, editor);
	}

	/** Picks a picture from the gallery on the avatar row. */
	private static void changeAvatar(ChangeImformationActivity edit) throws Exception {
		edit.findViewById(R.id.change_imformation_header_ll).performClick();
		Activity header = open(edit, ChangeHeaderActivity.class);
		// Item 1 of the avatar dialog is the gallery, which starts a pick for a result.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = Shadows.shadowOf(header).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick's result is the picture file's URI, delivered as the gallery would deliver it.
		Shadows.shadowOf(header).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		back(edit, header);
	}

	private static void waitForProfile(final ChangeImformationActivity edit) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// An adapter on this list shows that the profile has loaded into the editor.
				return ((AdapterView<?>) edit.findViewById(R.id.changeimfor_horizon_listview)).getAdapter() != null;
			}
		});
	}

	private static void waitForCalls(final int[] calls, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The count is read under the same lock that the server thread holds while it
				// increments the count.
				synchronized (calls) {
					return calls[0] == count;
				}
			}
		});
	}

	/** Runs the main looper for half a second, for replies that change nothing on screen. */
	private static void settle() {
		// The end time is fixed once; polling runs the looper until it has passed.
		final long end = System.currentTimeMillis() + 500;
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** Answers call with RetCode 3 (no such user), counting the calls. */
	private int[] refuse(String call) {
		// A one-element array, so that the anonymous handler can raise a count the test also
		// reads.
		final int[] calls = new int[1];
		// The handler answers only the given call path and returns the same refusal each time.
		server.on(new AppServer.Api() {
			@Override
			public String answer(AppCall c) {
				synchronized (calls) {
					calls[0]++;
				}
				return "{\"RetCode\":3}";
			}
		}, call);
		return calls;
	}

	/** A 400×300 picture in a file, as the gallery gives it. */
	private static File picture() throws Exception {
		// The file is deleted when the JVM exits; the picture itself is a blank 400×300 RGB image.
		File file = File.createTempFile("gallery", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
