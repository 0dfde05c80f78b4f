package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cn.com.melrevik.tsm.business.BusinessManagerFactory;
import cn.com.melrevik.tsm.business.CardAppTrade;
import cn.com.melrevik.tsm.business.bean.BusinessOrder;
import cn.com.melrevik.tsm.business.enums.EnumBusinessOrderType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.host.TransitCard;
import com.fendaza.host.WatchStandIn;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The transit card in the watch (我 tab, 交通卡): balance, recharge orders from the card issuer's
 * service, card records. Each test uses its own card (SEID): the issuer's stand-in service lives
 * as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficCardTest extends AppTest {

	/**
	 * Issuer application number given to every TransitCard here; it only has to match across the
	 * tests.
	 */
	private static final String APP_NO = "31041234567890123456";

	private WatchStandIn watch;
	/**
	 * The card currently in the watch; later asserts read its balance after loads.
	 */
	private TransitCard card;
	/**
	 * Controller of the screen started by startCard, kept so a test can drive its pause, stop and
	 * destroy.
	 */
	private ActivityController<TrafficCardActivity> entry;

	@Before
	public void setUp() throws Exception {
		watch = WatchStandIn.start(WatchTests.MAC);
		AppStore.User user = Session.register(server, "13800000001", "Ann");
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
	}

	@Test
	public void openTheCardShowsTheBalance() {
		TrafficCardActivity screen = openCard("1122334455660001", 1234);
		assertTrue(screen.findViewById(R.id.traffic_card_recharge_ll).isShown());
		assertTrue(screen.findViewById(R.id.traffic_card_trade_ll).isShown());
		// The screen must have sent this command to the watch on opening; the test below waits for
		// the same command ending in 0 on leaving.
		assertTrue(hasCommand(0, 33, 1));

		// leaving the screen takes the watch out of card mode
		screen.findViewById(R.id.traffic_card_reback).performClick();
		// The command is only checked after destroy, so the screen is taken through its full
		// teardown here.
		entry.pause().stop().destroy();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return hasCommand(0, 33, 0);
			}
		});
	}

	@Test
	public void watchOutOfRangeEndsTheWait() {
		// With advertising off, the phone's scan can never find the watch.
		watch.advertising = false;
		TrafficCardActivity screen = startCard();
		// Runs the main looper's clock ahead 16 seconds so the scan can run out without real
		// waiting.
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		waitForToast(screen.getString(R.string.device_scan_none));
		assertFalse(screen.findViewById(R.id.traffic_card_progress_container).isShown());
	}

	@Test
	public void screenRefusedTheWatchLeavesItToTheFirst() {
		card = new TransitCard("1122334455660008", 500, APP_NO);
		card.addRecord(0x02, 500, "20240103", "101500");
		watch.setApduResponder(card);
		Intent intent = cardIntent();
		ActivityController<TrafficCardActivity> first = Robolectric.buildActivity(TrafficCardActivity.class, intent).create();
		// the first screen is still connecting (the phone scans for the watch) when the row is tapped again
		while (!ReflectionHelpers.<Boolean>getField(BluetoothLeManager.getInstance(), "mScaning")) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ActivityController<TrafficCardActivity> second = Robolectric.buildActivity(TrafficCardActivity.class, intent).create();
		// Creating the second screen alone is enough to refuse it; neither screen has been started
		// yet.
		assertEquals("手表正忙，请稍后再试", ShadowToast.getTextOfLatestToast());
		first.start().resume().visible();
		second.start().resume().visible();
		// 500 fen, shown as 5.00元, proves the first screen read the card despite the refused
		// second one.
		WatchTests.waitForText(first.get(), "5.00元");
		assertFalse(second.get().findViewById(R.id.traffic_card_rows).isShown());
		assertFalse(second.get().findViewById(R.id.traffic_card_progress_container).isShown());

		// leaving the refused screen keeps the watch in card mode for the first
		second.pause().stop().destroy();
		// The first screen can still read the card's one record after the refused screen is gone.
		waitForRows(open(first.get(), R.id.traffic_card_trade_ll), 1);
		// No leave-card-mode command may have been sent by the refused screen's teardown.
		assertFalse(hasCommand(0, 33, 0));
	}

	@Test
	public void rechargeRecordsRegisterTheCardAndPage() {
		String seid = "1122334455660002";
		TrafficCardActivity screen = openCard(seid, 0);
		// the first time the card's user is registered; no order yet: an empty list, no more to load
		TrafficCardSeachActivity records = open(screen, R.id.traffic_card_recharge_ll);
		waitForList(records);
		assertEquals("充值记录", WatchTests.text(records, R.id.traffic_card_title));
		// Zero rows in the wrapped adapter: the pull-to-refresh header and footer are not counted.
		assertEquals(0, rows(records).getCount());
		pull(records);
		waitForToast("没有更多记录");
		records.findViewById(R.id.traffic_card_search_reback).performClick();
		WatchTests.back(screen, records);

		// 25 paid orders later: pages of ten, each order once, then no more
		for (int i = 1; i <= 25; i++) {
			// Amounts are 100*i fen, so order 25 is 2500 fen, shown as 25.00元 in the first row.
			addOrder(seid, i, 100 * i, EnumOrderStatus.success);
		}
		records = open(screen, R.id.traffic_card_recharge_ll);
		waitForRows(records, 10);
		assertEquals("充值:25.00元", text(records, 0, R.id.recharge_money));
		pull(records);
		waitForRows(records, 20);
		pull(records);
		waitForRows(records, 25);
		// Distinct order ids across all 25 rows prove no order was shown twice across the three
		// pages.
		HashSet<String> shown = new HashSet<String>();
		for (int i = 0; i < 25; i++) {
			shown.add(text(records, i, R.id.recharge_id));
		}
		assertEquals(25, shown.size());
		// The same toast text was shown earlier in this test, so recorded toasts are cleared
		// before waiting for it again.
		ShadowToast.reset();
		pull(records);
		waitForToast("没有更多记录");
		assertEquals(25, rows(records).getCount());
	}

	@Test
	public void paidRechargeIsLoadedOntoTheCardUpToTheCap() {
		String seid = "1122334455660003";
		// Two paid orders: 5000 and 94000 fen, on a card holding 2000 fen.
		addOrder(seid, 1, 5000, EnumOrderStatus.hasPaid);
		addOrder(seid, 2, 94000, EnumOrderStatus.hasPaid);
		TrafficCardActivity screen = openCard(seid, 2000);
		final TrafficCardSeachActivity records = open(screen, R.id.traffic_card_recharge_ll);
		waitForRows(records, 2);
		int small = row(records, "充值:50.00元");
		assertEquals("已支付,待充值", text(records, small, R.id.recharge_state));

		rowView(records, small).findViewById(R.id.click_area).performClick();
		waitForToast("充值成功");
		// 2000 + 5000 = 7000 fen after the load.
		assertEquals(7000, card.balance());
		// the list is loaded again: the order is done
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "充值成功".equals(text(records, row(records, "充值:50.00元"), R.id.recharge_state));
			}
		});

		// 70.00 on the card now: 940.00 more would pass 1000
		rowView(records, row(records, "充值:940.00元")).findViewById(R.id.click_area).performClick();
		// 7000 + 94000 = 101000 fen, over the 100000 fen (1000元) cap, so the load is refused
		// before the card is touched.
		assertEquals("充值金额加上卡内余额不能超过1000元", ShadowToast.getTextOfLatestToast());
		assertEquals(7000, card.balance());

		// back on the card screen the balance is read again
		records.findViewById(R.id.traffic_card_search_reback).performClick();
		WatchTests.back(screen, records);
		WatchTests.waitForText(screen, "70.00元");
	}

	@Test
	public void unsettledOrderIsSettledAndInvoiceCodeGivenOnce() {
		String seid = "1122334455660004";
		addOrder(seid, 1, 2000, EnumOrderStatus.success);
		addOrder(seid, 2, 3000, EnumOrderStatus.unsettled);
		TrafficCardActivity screen = openCard(seid, 1000);
		final TrafficCardSeachActivity records = open(screen, R.id.traffic_card_recharge_ll);
		waitForRows(records, 2);
		int unsettled = row(records, "充值:30.00元");
		assertEquals("未决", text(records, unsettled, R.id.recharge_state));
		// The invoice link is only expected on a completed order, not on one still unsettled.
		assertFalse(rowView(records, unsettled).findViewById(R.id.recharge_ticket_state).getVisibility() == View.VISIBLE);

		rowView(records, unsettled).findViewById(R.id.click_area).performClick();
		waitForToast("订单处理成功");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "充值成功".equals(text(records, row(records, "充值:30.00元"), R.id.recharge_state));
			}
		});

		// the invoice of the completed order: a code, once
		View done = rowView(records, row(records, "充值:20.00元"));
		assertEquals("(领取发票)", WatchTests.text(done, R.id.recharge_ticket_state));
		done.findViewById(R.id.recharge_ticket_state).performClick();
		// Accepts the 提示 dialog that asks before the invoice request is sent.
		confirm();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return "发票领取申请成功".equals(Shadows.shadowOf(dialog).getTitle().toString());
			}
		});
		String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The reply must hold the order number's last six digits and an eight-digit code, each in
		// angle brackets.
		assertTrue(message, message.matches(".*订单号（后六位）：<\\d{6}>，验证码：<\\d{8}>。"));
		// Order 1's number is 20240105000001, so its last six digits are 000001.
		assertTrue(message, message.contains("<" + lastSix(1) + ">"));

		done = rowView(records, row(records, "充值:20.00元"));
		// The row is built again so its text reflects the state after the invoice was taken.
		assertEquals("(发票已领取)", WatchTests.text(done, R.id.recharge_ticket_state));
		done.findViewById(R.id.recharge_ticket_state).performClick();
		confirm();
		assertEquals("您发票已领取", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardRecordsListRechargesAndSpendings() {
		// Balance 4500 fen after one 5000 fen recharge and two spendings of 300 and 200: 5000 −
		// 300 = 4700, 4700 − 200 = 4500.
		card = new TransitCard("1122334455660005", 4500, APP_NO);
		card.addRecord(0x02, 5000, "20240103", "101500");
		card.addRecord(0x05, 300, "20240104", "083000");
		card.addRecord(0x03, 200, "20240104", "180500");
		TrafficCardActivity screen = openCard(card, "45.00元");
		TrafficCardSeachActivity records = open(screen, R.id.traffic_card_trade_ll);
		waitForRows(records, 3);
		assertEquals("交易查询", WatchTests.text(records, R.id.traffic_card_title));
		// Rows are newest first; each row's balance is the one after that record, worked back from
		// 4500 as above.
		assertEquals(Arrays.asList("消费2.00元", "(公交)", "余额:45.00元", "2024-01-04 18:05:00"), rowTexts(records, 0));
		assertEquals(Arrays.asList("消费3.00元", "(轨道交通)", "余额:47.00元", "2024-01-04 08:30:00"), rowTexts(records, 1));
		assertEquals(Arrays.asList("充值50.00元", "(线下充值)", "余额:50.00元", "2024-01-03 10:15:00"), rowTexts(records, 2));
	}

	@Test
	public void cardRecordThatReadsShortEndsTheWait() {
		card = new TransitCard("1122334455660008", 4500, APP_NO);
		card.addRecord(0x02, 5000, "20240103", "101500");
		TrafficCardActivity screen = openCard(card, "45.00元");
		// Installed after the balance was read, so only the records screen meets the cut-short
		// record.
		watch.setApduResponder(new WatchStandIn.ApduResponder() {
			@Override
			public byte[] reply(byte[] apdu) {
				// READ RECORD answered with a record cut short
				return apdu.length > 1 && apdu[1] == (byte) 0xB2 ? new byte[] { 0x02, (byte) 0x90, 0x00 } : card.reply(apdu);
			}
		});
		TrafficCardSeachActivity records = open(screen, R.id.traffic_card_trade_ll);
		waitForToast("9003:卡片应答无效>>交易记录长度错误:02");
		assertFalse(records.findViewById(R.id.traffic_card_search_progress_container).isShown());
	}

	@Test
	public void cardWithoutTheTransitApplicationIsReported() {
		// The chip still answers every other command through the card.
		final TransitCard chip = new TransitCard("1122334455660006", 1000, APP_NO);
		watch.setApduResponder(new WatchStandIn.ApduResponder() {
			@Override
			public byte[] reply(byte[] apdu) {
				// the chip answers, but holds no transit application
				return apdu.length > 1 && apdu[1] == (byte) 0xA4 ? new byte[] { 0x6A, (byte) 0x82 } : chip.reply(apdu);
			}
		});
		TrafficCardActivity screen = startCard();
		waitForToast("9003:卡片应答无效>>SELECT A00000000386980701 应答:6A82");
		assertFalse(screen.findViewById(R.id.traffic_card_rows).isShown());
		assertFalse(screen.findViewById(R.id.traffic_card_progress_container).isShown());
	}

	@Test
	public void refusedLoadFailsTheOrderUntilTriedAgain() {
		String seid = "1122334455660007";
		addOrder(seid, 1, 5000, EnumOrderStatus.hasPaid);
		card = new TransitCard(seid, 1000, APP_NO);
		// Array so the anonymous responder can see the flag change later in the test.
		final boolean[] refuse = { true };
		watch.setApduResponder(new WatchStandIn.ApduResponder() {
			@Override
			public byte[] reply(byte[] apdu) {
				// INITIALIZE FOR LOAD refused while the card is not ready for a load
				return refuse[0] && apdu.length > 1 && apdu[1] == 0x50 ? new byte[] { 0x69, (byte) 0x85 } : card.reply(apdu);
			}
		});
		TrafficCardActivity screen = startCard();
		WatchTests.waitForText(screen, "10.00元");
		TrafficCardSeachActivity records = open(screen, R.id.traffic_card_recharge_ll);
		waitForRows(records, 1);

		rowView(records, 0).findViewById(R.id.click_area).performClick();
		waitForToast("充值失败，请尝试继续充值或者联系我们客服解决");
		// A refused load leaves the balance at 1000 fen and marks the order failed.
		assertEquals(1000, card.balance());
		assertEquals("充值失败", text(records, 0, R.id.recharge_state));

		refuse[0] = false;
		rowView(records, 0).findViewById(R.id.click_area).performClick();
		waitForToast("充值成功");
		// Once the refusal is lifted the same order loads: 1000 + 5000 = 6000 fen.
		assertEquals(6000, card.balance());
	}

	// ---- helpers ----

	/** A card with this SEID and balance (fen) in the watch; its screen opened, the balance shown. */
	private TrafficCardActivity openCard(String seid, int balance) {
		// Balance is in fen; 1234 gives "12.34元", 0 gives "0.00元", which is the text the screen
		// must show.
		card = new TransitCard(seid, balance, APP_NO);
		return openCard(card, new DecimalFormat("0.00").format(balance / 100.0) + "元");
	}

	private TrafficCardActivity openCard(TransitCard card, String balance) {
		// The card must be in the watch before the screen starts, since opening reads the balance.
		watch.setApduResponder(card);
		TrafficCardActivity screen = startCard();
		WatchTests.waitForText(screen, balance);
		return screen;
	}

	/** Signs in and opens 交通卡 from the 我 tab. */
	private TrafficCardActivity startCard() {
		// setup() runs create, start, resume and visible, so the screen starts connecting at once.
		entry = Robolectric.buildActivity(TrafficCardActivity.class, cardIntent()).setup();
		return entry.get();
	}

	private static Intent cardIntent() {
		// Signs in again and taps the 交通卡 row, so the intent is the one the app itself builds; the
		// assert checks it targets the card screen.
		MySettingActivity me = WatchTests.tab(WatchTests.logIn("13800000001"), "me");
		me.findViewById(R.id.traffic_card_ll).performClick();
		Intent intent = WatchTests.started(me);
		assertEquals(TrafficCardActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private TrafficCardSeachActivity open(TrafficCardActivity screen, int row) {
		screen.findViewById(row).performClick();
		return WatchTests.open(screen, TrafficCardSeachActivity.class);
	}

	/** Orders the billing service took payment for, dated now, put in the issuer's store by the test. */
	private static void addOrder(String seid, int n, int amount, EnumOrderStatus state) {
		// Locked on the trade object while adding, since the app may read the same list from
		// another thread.
		CardAppTrade trade = BusinessManagerFactory.getBusinessManager().getCardAppTrade();
		Date now = new Date();
		synchronized (trade) {
			// Order fields are SEID bytes, an order number, a second number offset by 5000000, and
			// the current date and time.
			ReflectionHelpers.<List<BusinessOrder>> getField(trade, "orders").add(new BusinessOrder(
					EnumBusinessOrderType.ORDER_TYPE_RECHARGE, state, amount, hex(seid), number(n), number(5000000 + n),
					new SimpleDateFormat("yyyyMMdd").format(now), new SimpleDateFormat("HHmmss").format(now)));
		}
	}

	/** Order numbers as the service gives them: eight bytes, read as a decimal number. */
	private static byte[] number(int n) {
		// Eight big-endian bytes of 20240105000000 + n; n = 1 gives the number whose last six
		// digits lastSix returns.
		return ByteBuffer.allocate(8).putLong(20240105000000L + n).array();
	}

	private static String lastSix(int n) {
		String digits = Long.toString(20240105000000L + n);
		return digits.substring(digits.length() - 6);
	}

	/**
	 * Two hex digits per byte: "1122334455660004" gives eight bytes 0x11, 0x22 … 0x04; an odd
	 * trailing digit is dropped.
	 */
	private static byte[] hex(String digits) {
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * True when any command the watch received equals these bytes exactly, length included.
	 */
	private boolean hasCommand(int... bytes) {
		byte[] command = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			command[i] = (byte) bytes[i];
		}
		for (byte[] got : watch.commands()) {
			if (Arrays.equals(command, got)) {
				return true;
			}
		}
		return false;
	}

	private static ListView list(TrafficCardSeachActivity records) {
		// The pull-to-refresh view wraps the real ListView, which holds the adapter.
		return ((PullToRefreshListView) records.findViewById(R.id.traffic_card_search_list)).getRefreshableView();
	}

	private static Adapter rows(TrafficCardSeachActivity records) {
		Adapter adapter = list(records).getAdapter();
		// Unwraps the header/footer adapter so positions and counts cover only the data rows.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View rowView(TrafficCardSeachActivity records, int position) {
		// Builds a new row view from the adapter without reusing one, so text is read even for
		// rows not on screen, and clicks reach the listeners getView attached.
		return rows(records).getView(position, null, list(records));
	}

	private static String text(TrafficCardSeachActivity records, int position, int id) {
		return WatchTests.text(rowView(records, position), id);
	}

	private static List<String> rowTexts(TrafficCardSeachActivity records, int position) {
		View row = rowView(records, position);
		List<String> texts = new ArrayList<String>();
		for (int id : new int[] { R.id.trade_money, R.id.trade_tip, R.id.card_balance, R.id.trade_time }) {
			texts.add(WatchTests.text(row, id));
		}
		return texts;
	}

	/** The row showing this amount. */
	private static int row(TrafficCardSeachActivity records, String money) {
		// Searches every data row by its amount text, so a test finds an order regardless of list
		// order.
		for (int i = 0; i < rows(records).getCount(); i++) {
			if (money.equals(text(records, i, R.id.recharge_money))) {
				return i;
			}
		}
		throw new AssertionError("no row " + money);
	}

	/** Scrolls to the end of the list and pulls it up. */
	private static void pull(TrafficCardSeachActivity records) {
		PullToRefreshListView view = (PullToRefreshListView) records.findViewById(R.id.traffic_card_search_list);
		ListView list = view.getRefreshableView();
		// Selects the last data row so the list is at its end and the upward pull is taken as
		// loading more.
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		float x = view.getWidth() / 2f;
		float y = view.getHeight() - 10;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Moves from 10px above the bottom up 1000px in 20px steps, enough to pass the pull
		// threshold.
		for (int up = 0; up <= 1000; up += 20) {
			touch(view, MotionEvent.ACTION_MOVE, x, y - up);
		}
		touch(view, MotionEvent.ACTION_UP, x, y - 1000);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and move times are equal; the listener only sees positions.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void waitForList(final TrafficCardSeachActivity records) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return records.findViewById(R.id.traffic_card_search_list).isShown() && list(records).getAdapter() != null;
			}
		});
	}

	private static void waitForRows(final TrafficCardSeachActivity records, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Waits for the exact count, so a page that loaded too many rows never satisfies
				// it.
				return list(records).getAdapter() != null && rows(records).getCount() == count;
			}
		});
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the 提示 confirmation is accepted; any other dialog fails the test.
		assertEquals("提示", Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button before the test checks results.
		ShadowLooper.idleMainLooper();
	}
}
