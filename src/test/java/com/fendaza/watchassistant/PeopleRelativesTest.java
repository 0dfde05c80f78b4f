/*
 * Tests the relatives features from Ann's side, while the other users act through otherPhone calls
 * to the test server. Those calls seed requests and approvals, upload day summaries, and read back
 * relatives and messages lists to check what the app sent. Screens are reached through myFriends,
 * which opens Ann's Me tab once and keeps it in me, and through news, which opens the requests
 * from the relatives menu. A QR scan is driven by drawing a generated code into one preview frame
 * of the scan screen's camera, and Ann's own code is read back with ZXing's QRCodeReader.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.PeopleScreens.menu;
import static com.fendaza.watchassistant.PeopleScreens.otherPhone;
import static com.fendaza.watchassistant.PeopleScreens.rowOf;
import static com.fendaza.watchassistant.PeopleScreens.tab;
import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.shown;
import static com.fendaza.watchassistant.WatchTests.tapOpen;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.watchassistant.friends.MyFriends;
import com.fendaza.watchassistant.friends.RelativeScanQRImageResultActivity;
import com.fendaza.watchassistant.friends.RelativeSendMessageActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.ui.CaptureActivity;
import com.google.zxing.ui.CreateQRImageTest;
import com.google.zxing.ui.MyQRImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Relatives: the list, a relative's page (remark, care message, cancel) and the requests to answer. */
@RunWith(RobolectricTestRunner.class)
public class PeopleRelativesTest extends AppTest {

	private AppStore.User ann;
	private AppStore.User bob;
	/** Ann's Me tab. */
	private Activity me;

	@Before
	public void setUp() throws Exception {
		ann = Session.register(server, "13900002001", "Ann");
		bob = Session.register(server, "13900002002", "Bob");
	}

	@Test
	public void relativePageShowsDaysAndTakesRemark() throws Exception {
		// Ann asks and Bob approves, so Bob appears in Ann's list.
		becomeRelative(ann, bob);
		// Bob's watch uploads two days: today with 6543 steps and three days ago with 4000. The
		// list shows today's values.
		otherPhone(server, "/summary.do?method=submitdaysummary&devicemac=C0FFEE000001&platform=android&ffuserid="
				+ bob.id, "{\"data\":[" + day(0, 6543) + "," + day(-3, 4000) + "]}");
		MyFriends friends = myFriends();
		ListView list = listOf(friends, R.id.my_add_friends);
		View bobRow = rowOf(list, 0);
		assertEquals("Bob", text(bobRow, R.id.my_friends_list_nickname));
		assertEquals("6543步", text(bobRow, R.id.relative_steps_count));
		// 8小时 comes from the sleep_duration of 8.0 that day() sends.
		assertEquals("8小时", text(bobRow, R.id.relative_sleep_count));

		// The item position counts the list's header views, as the list's click listener receives
		// it.
		list.performItemClick(bobRow, list.getHeaderViewsCount(), 0);
		RelativeHistoryActivity page = open(friends, RelativeHistoryActivity.class);
		// The progress container turns GONE once the page has its data.
		Session.waitFor(goneCondition(page.findViewById(R.id.relative_imformation_progress_container)));
		assertEquals("Bob", text(page, R.id.relative_imformation_nickname));
		assertEquals("6543步", text(page, R.id.relative_imformation_steps_count));

		page.findViewById(R.id.relative_imformation_tools).performClick();
		// On this screen the menu item with id btn_take_photo is the one that opens
		// ChangeRemarkActivity for a result.
		menu(R.id.btn_take_photo);
		// The request is peeked, not taken, so that open() can still find it; its intent is needed
		// to deliver the result.
		Intent remarkIntent = Shadows.shadowOf(page).peekNextStartedActivityForResult().intent;
		ChangeRemarkActivity remark = open(page, ChangeRemarkActivity.class);
		((EditText) remark.findViewById(R.id.sign_edit)).setText("老爸");
		remark.findViewById(R.id.sign_edit_save).performClick();
		waitForToast(remark.getString(R.string.alter_remark_success));
		assertTrue(remark.isFinishing());
		// Robolectric does not deliver activity results on its own, so the remark screen's result
		// code and intent are passed back by hand.
		Shadows.shadowOf(page).receiveResult(remarkIntent, Shadows.shadowOf(remark).getResultCode(),
				Shadows.shadowOf(remark).getResultIntent());
		assertEquals("老爸", text(page, R.id.relative_imformation_nickname));
		// The remark is also stored on the server, in Ann's relatives list.
		assertEquals("老爸", relativesOf(ann).getJSONObject(0).getString("Remark"));
	}

	@Test
	public void careMessageAndCancel() throws Exception {
		becomeRelative(ann, bob);
		MyFriends friends = myFriends();
		ListView list = listOf(friends, R.id.my_add_friends);
		list.performItemClick(rowOf(list, 0), list.getHeaderViewsCount(), 0);
		RelativeHistoryActivity page = open(friends, RelativeHistoryActivity.class);

		RelativeSendMessageActivity empty = tapOpen(page, R.id.relatvie_care, RelativeSendMessageActivity.class);
		// Saving empty text shows 发送失败; a new send screen is opened for the real message.
		empty.findViewById(R.id.sign_edit_save).performClick();
		waitForToast("发送失败");
		RelativeSendMessageActivity care = tapOpen(page, R.id.relatvie_care, RelativeSendMessageActivity.class);
		((EditText) care.findViewById(R.id.sign_edit)).setText("早点睡");
		care.findViewById(R.id.sign_edit_save).performClick();
		waitForToast("发送成功");
		assertTrue(care.isFinishing());
		JSONArray bobs = messagesOf(bob);
		// The newest of Bob's messages is Ann's care message, with MessageType 0.
		JSONObject message = bobs.getJSONObject(bobs.length() - 1);
		assertEquals(ann.id, message.getLong("UserId"));
		assertEquals(0, message.getInt("MessageType"));
		assertEquals("早点睡", message.getString("MessageText"));

		page.findViewById(R.id.relative_imformation_tools).performClick();
		// The item with id btn_pick_photo opens a dialog whose unblind_devices button cancels the
		// relation.
		menu(R.id.btn_pick_photo);
		ShadowDialog.getLatestDialog().findViewById(R.id.unblind_devices).performClick();
		waitForToast("取消关注成功");
		assertTrue(page.isFinishing());
		assertEquals(0, relativesOf(ann).length());
		// Cancelling leaves Bob a new last message, of MessageType 4.
		assertEquals(4, messagesOf(bob).getJSONObject(messagesOf(bob).length() - 1).getInt("MessageType"));
		// Reopening the list shows the no-relatives view.
		shown(myFriends().findViewById(R.id.no_friends_ll));
	}

	@Test
	public void requestsAreApprovedOrRejected() throws Exception {
		AppStore.User cid = Session.register(server, "13900002003", "Cid");
		// Both Bob and Cid send requests made from Ann's code.
		String annCode = "{\"signtext\":\"1\",\"uid\":" + ann.id + "}";
		otherPhone(server, "/relative.do?method=addrelative&ffuserid=" + bob.id, annCode);
		otherPhone(server, "/relative.do?method=addrelative&ffuserid=" + cid.id, annCode);
		MyFriends friends = myFriends();

		RelatvieNewsActivity news = news(friends);
		ListView list = listOf(news, R.id.relatvie_list);
		// Cid's request, sent later, is listed first.
		View cidRow = rowOf(list, 0);
		View bobRow = rowOf(list, 1);
		assertEquals("Cid", text(cidRow, R.id.relative_list_nickname));
		assertEquals("Bob", text(bobRow, R.id.relative_list_nickname));
		assertEquals("申请关注你", text(bobRow, R.id.relative_list_newstype));
		assertTrue(bobRow.findViewById(R.id.relative_list_agree).isShown());
		bobRow.findViewById(R.id.relative_list_agree).performClick();
		// Approving Bob and refusing Cid; one success toast is checked, and the news screen then
		// finishes.
		cidRow.findViewById(R.id.relative_list_refuse).performClick();
		waitForToast("发送成功");
		assertTrue(news.isFinishing());
		assertEquals(ann.id, relativesOf(bob).getJSONObject(0).getLong("UserId"));
		// Approval gives Bob Ann as a relative and a message of type 2; refusing sends Cid
		// nothing.
		assertEquals(2, messagesOf(bob).getJSONObject(0).getInt("MessageType"));
		assertEquals(0, messagesOf(cid).length());

		news = news(friends);
		list = listOf(news, R.id.relatvie_list);
		bobRow = rowOf(list, 1);
		assertEquals("已同意", text(bobRow, R.id.relative_list_newsresult));
		assertFalse(bobRow.findViewById(R.id.relative_list_agree).isShown());
		// Cid's request is rejected on the server first, so tapping agree on his old row fails,
		// the screen stays open, and Cid receives the reject call's type-3 message.
		otherPhone(server, "/relative.do?method=reject&ffuserid=" + ann.id + "&requestuserid=" + cid.id, null);
		rowOf(list, 0).findViewById(R.id.relative_list_agree).performClick();
		waitForToast("发送失败");
		assertFalse(news.isFinishing());
		assertEquals(3, messagesOf(cid).getJSONObject(0).getInt("MessageType"));
		assertEquals(0, relativesOf(cid).length());
	}

	/** 消息 in the relatives' menu. */
	private static RelatvieNewsActivity news(MyFriends friends) {
		// The tools button opens the relatives menu, and menu taps its 消息 item.
		friends.findViewById(R.id.my_friends_tools).performClick();
		menu(R.id.btn_news);
		return open(friends, RelatvieNewsActivity.class);
	}

	@Test
	public void myQrCodeCarriesMyIdAndSharesToWechat() throws Exception {
		MyQRImageActivity qr = tapOpen(myFriends(), R.id.my_zxing_image, MyQRImageActivity.class);
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.my_qr_image)).getDrawable()).getBitmap();
		// The code decodes to JSON whose uid is Ann's id.
		assertEquals(ann.id, new JSONObject(decode(code)).getLong("uid"));

		qr.findViewById(R.id.my_qrimage_share).performClick();
		waitForToast(qr.getString(R.string.share_friend_succeed));
	}

	@Test
	public void scanningACodeAsksToBecomeThatUsersRelative() throws Exception {
		MyFriends friends = myFriends();
		CaptureActivity scan = tapOpen(friends, R.id.add_friends, CaptureActivity.class);
		// A code carrying Bob's uid; recognising it finishes the scan screen and opens the result
		// screen.
		showToCamera(scan, "{\"signtext\":\"1500000000000\",\"uid\":" + bob.id + "}");
		RelativeScanQRImageResultActivity result = open(scan, RelativeScanQRImageResultActivity.class);
		assertTrue(scan.isFinishing());
		final TextView nickname = (TextView) result.findViewById(R.id.scan_qr_image_result_nickname);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The nickname is filled in after the server lookup.
				return nickname.getText().toString().equals("Bob");
			}
		});
		Button add = (Button) result.findViewById(R.id.scan_qr_image_result_addfriens);
		assertEquals("添加亲友", add.getText().toString());
		add.performClick();
		waitForToast("发送成功");
		assertTrue(result.isFinishing());
		JSONObject request = messagesOf(bob).getJSONObject(0);
		assertEquals(ann.id, request.getLong("UserId"));
		// Adding sends Bob a message of type 1 from Ann.
		assertEquals(1, request.getInt("MessageType"));
	}

	@Test
	public void scanRules() throws Exception {
		CaptureActivity scan = tapOpen(myFriends(), R.id.add_friends, CaptureActivity.class);
		// Text that is not such a code gives the unknown-code toast and keeps the scan open.
		showToCamera(scan, "http://example.com/not-ours");
		waitForToast(scan.getString(R.string.capture_unknown_code));
		assertFalse(scan.isFinishing());
		showToCamera(scan, "{\"signtext\":\"1\",\"uid\":" + ann.id + "}");
		RelativeScanQRImageResultActivity own = open(scan, RelativeScanQRImageResultActivity.class);
		// Adding oneself is refused at once: the toast is read without waiting.
		own.findViewById(R.id.scan_qr_image_result_addfriens).performClick();
		assertEquals("您不能添加自己", ShadowToast.getTextOfLatestToast());

		String bobCode = "{\"signtext\":\"1\",\"uid\":" + bob.id + "}";
		// Ann's phone has already sent a request made from Bob's code, so scanning it again
		// reports 你已发送请求 and the screen stays open.
		otherPhone(server, "/relative.do?method=addrelative&ffuserid=" + ann.id, bobCode);
		RelativeScanQRImageResultActivity again = scanned(bobCode);
		again.findViewById(R.id.scan_qr_image_result_addfriens).performClick();
		waitForToast("你已发送请求");
		assertFalse(again.isFinishing());

		// After Bob approves, the result screen shows 已添加 with a disabled button.
		otherPhone(server, "/relative.do?method=approve&ffuserid=" + bob.id + "&requestuserid=" + ann.id, null);
		final Button added = (Button) scanned(bobCode).findViewById(R.id.scan_qr_image_result_addfriens);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return added.getText().toString().equals("已添加");
			}
		});
		assertFalse(added.isEnabled());
	}

	/** The result screen as the scan opens it for this code. */
	private static RelativeScanQRImageResultActivity scanned(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelativeScanQRImageResultActivity.class);
		intent.putExtra("scan_result", code);
		return Robolectric.buildActivity(RelativeScanQRImageResultActivity.class, intent).setup().get();
	}

	/** Holds a QR code of text before the scan screen's camera: one preview frame (NV21, grey plane first). */
	private static void showToCamera(CaptureActivity scan, String text) throws Exception {
		// The scan screen keeps its camera in a private field, read here through reflection so
		// that its shadow can be fed a frame.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap code = CreateQRImageTest.createQRImage(new ImageView(scan), 200, 200, text);
		// An NV21 frame is a full grey plane plus a chroma plane half its size; for example, a
		// 640×480 preview needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0x80 in the chroma bytes means no colour.
		Arrays.fill(frame, (byte) 0x80);
		// The grey plane is white before the code is drawn.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
		// Centres the 200×200 code in the preview, for example at offset (220, 140) in a 640×480
		// frame.
		int left = (size.width - 200) / 2;
		int top = (size.height - 200) / 2;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				if (code.getPixel(x, y) == Color.BLACK) {
					// Each black module of the code becomes a zero-brightness pixel.
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		Shadows.shadowOf(camera).invokePreviewCallback(frame);
		// Runs the main-thread work that follows the frame, such as opening the result screen.
		ShadowLooper.idleMainLooper();
	}

	private static String decode(Bitmap bitmap) throws Exception {
		// Turns the ARGB pixels into a luminance source and binarises them for QRCodeReader, which
		// throws if it finds no code.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	private static Session.Condition goneCondition(final View view) {
		return new Session.Condition() {
			@Override
			public boolean met() {
				return view.getVisibility() == View.GONE;
			}
		};
	}

	/** The Me tab's 亲友 row (Ann signs in first). */
	private MyFriends myFriends() {
		// Reuses one Me tab per test, so Ann signs in only once.
		if (me == null) {
			me = tab("13900002001", "me");
		}
		return tapOpen(me, R.id.relative_ll, MyFriends.class);
	}

	private static ListView listOf(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** owner asks (from user's QR code) to see user's days, and user approves, on their phones. */
	private void becomeRelative(AppStore.User owner, AppStore.User user) throws Exception {
		// The owner's phone sends a request made from the user's code, and the user's phone
		// approves it.
		otherPhone(server, "/relative.do?method=addrelative&ffuserid=" + owner.id,
				"{\"signtext\":\"1\",\"uid\":" + user.id + "}");
		otherPhone(server, "/relative.do?method=approve&ffuserid=" + user.id + "&requestuserid=" + owner.id, null);
	}

	private JSONArray relativesOf(AppStore.User user) throws Exception {
		return new JSONObject(otherPhone(server, "/relative.do?method=getrelatives&ffuserid=" + user.id, null))
				.getJSONArray("relatives");
	}

	private JSONArray messagesOf(AppStore.User user) throws Exception {
		return new JSONObject(otherPhone(server, "/relative.do?method=getmessages&ffuserid=" + user.id, null))
				.getJSONArray("messages");
	}

	/** The start of the day daysFromToday days from today. */
	private static long dayStart(int daysFromToday) {
		// The calendar uses the default time zone, so "today" follows the local midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, daysFromToday);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** A day summary as the watch app uploads it: these steps and a night from 23:00 to 7:00. */
	private static String day(int daysFromToday, int steps) throws Exception {
		long day = dayStart(daysFromToday);
		return new JSONObject().put("summary_date", day).put("day_steps", steps).put("sleep_duration", 8.0)
				.put("deep_sleep_duration", 3.0).put("walk_sleep_duration", 5.0)
				.put("sleep_begin_time", day - 3600000).put("sleep_end_time", day + 7 * 3600000).toString();
	}
}
