/*
 * Drives the 群组 tab under Robolectric against the test server from AppTest. Each test registers
 * users with Session.register, seeds groups, members and daily steps straight into the server
 * (newGroup, join, upload), logs one user in with groupTab and acts through the screens: creating
 * and joining groups, opening rank screens, the group card and its admin pages. Checks look both
 * at the screens and at the server's GroupApi objects, whose reads and writes happen inside
 * synchronized (server.store()). The tab's list always ends with an add row, so a tab with n
 * groups has n + 1 rows and openRank waits for more than row + 1. Helpers feed results between
 * activities by hand (calendar, header picker, QR camera frame), since no real activity stack
 * runs.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.shown;
import static com.fendaza.watchassistant.WatchTests.started;
import static com.fendaza.watchassistant.WatchTests.tapOpen;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitFinished;
import static com.fendaza.watchassistant.WatchTests.waitForText;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bluefay.core.BLHttp;
import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.GroupApi;
import com.fendaza.host.Session;
import com.fendaza.model.Department;
import com.google.zxing.ui.CaptureActivity;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The 群组 tab: creating and joining groups, ranks, the group card and its administration. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTest {

	/**
	 * The server's group store, read for members, codes, headers and departments after each
	 * action.
	 */
	private GroupApi groups;

	@Before
	public void setUp() throws Exception {
		groups = server.groups();
	}

	@Test
	public void createPersonalGroupWithHeader() throws Exception {
		AppStore.User ann = Session.register(server, "13700000001", "Ann");
		final GroupEntryActivity tab = groupTab("13700000001");
		// With no groups yet, the list holds only the add row.
		assertEquals(1, list(tab).getCount());
		Activity add = openRow(tab, 0, R.id.add_group, AddGroupActivity.class);
		Activity create = tapOpen(add, R.id.create_group_btn, CreateGroupActivity.class);
		type(create, R.id.personal_group_name, "Walkers");
		type(create, R.id.personal_group_desc, "we walk");
		type(create, R.id.personal_group_target, "8000");
		// Turns validation on so the code typed next is kept as the group's join code.
		create.findViewById(R.id.is_open_validate).performClick();
		type(create, R.id.validate_code, "2468");
		pickHeader(create, R.id.personal_group_header_image);
		create.findViewById(R.id.apply_personal_group).performClick();

		// This toast comes from the header upload that follows the group's creation.
		waitForToast("上传头像成功");
		assertTrue(add.isFinishing());
		shownGroup(tab, 0, "Walkers", "共1人");
		// the list that the upload's refresh brings down
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The first list after creation may come before the upload finishes, so this waits
				// for the refreshed row that carries the header.
				String header = ((GroupInfo) list(tab).getItem(0)).getGroupHeader();
				return header != null && !header.isEmpty();
			}
		});
		GroupApi.Group group = group(tab, 0);
		assertEquals("Walkers", group.name);
		assertEquals(8000, group.target);
		assertEquals("2468", group.code);
		assertEquals(ann.id, group.adminId);
		// The stored header points at the test server, and the list row shows the same URL.
		assertTrue(group.header.startsWith(server.url()));
		assertEquals(group.header, ((GroupInfo) list(tab).getItem(0)).getGroupHeader());
	}

	@Test
	public void createCompanyGroupWithDepartments() throws Exception {
		Session.register(server, "13700000002", "Bob");
		GroupEntryActivity tab = groupTab("13700000002");
		Activity add = openRow(tab, 0, R.id.add_group, AddGroupActivity.class);
		Activity create = tapOpen(add, R.id.create_group_btn, CreateGroupActivity.class);
		// Switches the form to a company group, whose applicant page comes before the group
		// details.
		create.findViewById(R.id.create_group_right_btn).performClick();
		type(create, R.id.company_name, "Acme");
		type(create, R.id.applicant_name, "Bob");
		type(create, R.id.applicant_phone, "13700000002");
		type(create, R.id.qq_number, "10001");
		type(create, R.id.applicant_email, "bob@acme.example");
		// The next step must reveal the company's group fields before they can be filled.
		create.findViewById(R.id.next_step).performClick();
		assertTrue(create.findViewById(R.id.company_full_info).isShown());
		type(create, R.id.company_group_name, "Acme walkers");
		type(create, R.id.company_group_description, "all of Acme");
		type(create, R.id.company_group_target, "6000");
		type(create, R.id.company_group_code, "acme");
		type(create, R.id.first_department, "Sales");
		type(create, R.id.second_department, "Tech");
		create.findViewById(R.id.add_department).performClick();
		ViewGroup departments = (ViewGroup) create.findViewById(R.id.department_container);
		// The add button appends a department row, so the last child is the new one.
		View added = departments.getChildAt(departments.getChildCount() - 1);
		((EditText) added.findViewById(R.id.department_id)).setText("Stock");
		create.findViewById(R.id.create_company_group).performClick();

		waitForToast("创建公司群组成功");
		shownGroup(tab, 0, "Acme walkers", "共1人");
		GroupApi.Group group = group(tab, 0);
		assertTrue(group.company);
		assertEquals("acme", group.code);
		// Departments keep their order: Sales, Tech, then Stock from the added row.
		assertEquals(3, group.departments.size());
		assertEquals("Sales", group.departments.get(0).name);
		assertEquals("Stock", group.departments.get(2).name);
		// The creator, the only member, is put in the first department.
		assertEquals(group.departments.get(0).id, group.members.values().iterator().next().departmentId);
		// no picture was chosen: nothing is uploaded, and no failure shows
		idle(1000);
		// A second later the latest toast is still the success one, so no failure toast was shown.
		assertEquals("创建公司群组成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", group.header);
	}

	@Test
	public void joinByScanningAMembersQrCode() throws Exception {
		AppStore.User ann = Session.register(server, "13700000003", "Ann");
		AppStore.User bob = Session.register(server, "13700000004", "Bob");
		// needValidate 0 and an empty code let the scan's join button join at once, without a
		// verify screen.
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 0, "");
		// Ann's QR screen stays alive so scan can copy its bitmap into the camera frame.
		Activity qr = showQr(groupTab("13700000003"), 0);

		GroupEntryActivity tab = groupTab("13700000004");
		Activity result = scan(tab, qr);
		assertEquals("Walkers", text(result, R.id.group_name));
		result.findViewById(R.id.add_group_bt).performClick();
		waitForToast("加入成功");
		// The row now counts Ann and Bob.
		shownGroup(tab, 0, "Walkers", "共2人");
		assertTrue(isMember(walkers, bob));

		// the same code again: already in the group
		scan(tab, qr).findViewById(R.id.add_group_bt).performClick();
		waitForToast("您已经在群组里");
	}

	@Test
	public void joinWithCodeAndCompanyWithDepartment() throws Exception {
		AppStore.User ann = Session.register(server, "13700000005", "Ann");
		AppStore.User bob = Session.register(server, "13700000006", "Bob");
		// A personal group that asks for the code 2468, and a company group that asks for acme.
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 1, "2468");
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");
		GroupEntryActivity annTab = groupTab("13700000005");
		Activity walkersQr = showQr(annTab, 0);
		Activity acmeQr = showQr(annTab, 1);

		GroupEntryActivity tab = groupTab("13700000006");
		// A group with validation opens the verify screen instead of joining at once.
		Activity verify = tapOpen(scan(tab, walkersQr), R.id.add_group_bt, AddGroupVerifyActivity.class);
		// A personal group hides the nickname and department fields.
		assertFalse(verify.findViewById(R.id.add_group_iscomany_ll).isShown());
		type(verify, R.id.group_verify_et, "1111");
		verify.findViewById(R.id.add_group_sure_bt).performClick();
		// A wrong code fails, and the server still has no membership for Bob.
		waitForToast("加入失败");
		assertFalse(isMember(walkers, bob));
		type(verify, R.id.group_verify_et, "2468");
		verify.findViewById(R.id.add_group_sure_bt).performClick();
		shownGroup(tab, 0, "Walkers", "共2人");
		assertTrue(isMember(walkers, bob));

		verify = tapOpen(scan(tab, acmeQr), R.id.add_group_bt, AddGroupVerifyActivity.class);
		assertTrue(verify.findViewById(R.id.add_group_iscomany_ll).isShown());
		type(verify, R.id.group_name_et, "Bobby");
		type(verify, R.id.group_verify_et, "acme");
		verify.findViewById(R.id.add_group_sure_bt).performClick();
		// Read without waiting: the screen refuses at once, before any request, while no
		// department is chosen.
		assertEquals("请选择部门", ShadowToast.getTextOfLatestToast());
		final View pulldown = verify.findViewById(R.id.add_group_pulldown_bt);
		// Taps again on every poll until the dialog shows, since the department list arrives from
		// the server after the screen opens.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				pulldown.performClick();
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog departments = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is Tech, the second department newGroup adds.
		Shadows.shadowOf(departments).clickOnItem(1);
		departments.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Tech", text(verify, R.id.group_department));
		verify.findViewById(R.id.add_group_sure_bt).performClick();
		waitForToast("加入群组成功");
		// Acme is the second row, after Walkers.
		shownGroup(tab, 1, "Acme", "共2人");
		synchronized (server.store()) {
			GroupApi.Member member = acme.members.get(bob.id);
			assertEquals("Bobby", member.nickname);
			// The nickname typed and the department picked are what the server stored for Bob.
			assertEquals(acme.departments.get(1).id, member.departmentId);
		}
	}

	@Test
	public void personalRankByDayWeekAndMonth() throws Exception {
		AppStore.User ann = Session.register(server, "13700000007", "Ann");
		AppStore.User bob = Session.register(server, "13700000008", "Bob");
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 0, "");
		join(walkers, bob, 0);
		// Ann: 3/13 3000, 3/11 4000, 3/2 10000 and 2/28 50000; Bob: 3/13 5000, 3/16 1000, 3/31
		// 20000, plus 100 today.
		upload(ann, 2024, 3, 13, 3000);
		upload(ann, 2024, 3, 11, 4000);
		upload(ann, 2024, 3, 2, 10000);
		upload(ann, 2024, 2, 28, 50000);
		upload(bob, 2024, 3, 13, 5000);
		upload(bob, 2024, 3, 16, 1000);
		upload(bob, 2024, 3, 31, 20000);
		Calendar today = Calendar.getInstance();
		upload(bob, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 100);

		// Unless today falls on one of those dates, the opening rank is today's: Bob 100, Ann 0.
		Activity rank = openRank(groupTab("13700000007"), 0);
		ListView list = (ListView) rank.findViewById(R.id.ranklist_view);
		ranked(list, "Bob 100", "Ann 0");
		pickDate(rank, R.id.group_rank_history, 2024, 3, 13);
		// The date label shows the chosen day followed by entry 3 of Contant.WEEK_STR.
		assertEquals("2024年3月13日  " + Contant.WEEK_STR[3], text(rank, R.id.rank_date));
		ranked(list, "Bob 5000", "Ann 3000");
		View first = list.getAdapter().getView(0, null, list);
		// The top row carries the award image.
		assertTrue(first.findViewById(R.id.awardimage).getVisibility() == View.VISIBLE);
		assertEquals("今日步数 5000" + rank.getString(R.string.step), text(first, R.id.steps_or_score));
		rank.findViewById(R.id.week_rank).performClick();
		// The week of 3/13 here runs from 3/11 to 3/17: Ann 3000 + 4000 = 7000, Bob 5000 + 1000 =
		// 6000.
		ranked(list, "Ann 7000", "Bob 6000");
		rank.findViewById(R.id.month_rank).performClick();
		// The month is March only: Bob 5000 + 1000 + 20000 = 26000, Ann 3000 + 4000 + 10000 =
		// 17000; 2/28 is left out.
		ranked(list, "Bob 26000", "Ann 17000");
	}

	@Test
	public void companyRankOfPeopleDepartmentsAndADepartmentsMembers() throws Exception {
		AppStore.User ann = Session.register(server, "13700000009", "Ann");
		AppStore.User bob = Session.register(server, "13700000010", "Bob");
		AppStore.User cid = Session.register(server, "13700000011", "Cid");
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");
		// Ann is in Sales by newGroup; Bob goes to Tech and Cid to Sales.
		join(acme, bob, acme.departments.get(1).id);
		join(acme, cid, acme.departments.get(0).id);
		upload(ann, 2024, 3, 13, 3000);
		upload(bob, 2024, 3, 13, 5000);
		upload(cid, 2024, 3, 13, 4000);
		upload(ann, 2024, 3, 12, 9000);
		upload(cid, 2024, 3, 30, 20000);

		ComanyRankActivity rank = (ComanyRankActivity) openRank(groupTab("13700000009"), 0);
		pickDate(rank, R.id.group_rank_history, 2024, 3, 13);
		ranked((ListView) page(rank, 0).findViewById(R.id.ranklist_view), "Bob 5000", "Cid 4000", "Ann 3000");
		View departmentPage = page(rank, 1);
		ListView departments = (ListView) departmentPage.findViewById(R.id.ranklist_view);
		// On 3/13 Sales has Ann and Cid: 3000 + 4000 = 7000; Tech has Bob's 5000.
		ranked(departments, "Sales 2 7000", "Tech 1 5000");
		departmentPage.findViewById(R.id.week_rank).performClick();
		// The week adds Ann's 3/12 9000 to Sales, giving 16000; Cid's 3/30 falls outside the week.
		ranked(departments, "Sales 2 16000", "Tech 1 5000");

		// Tapping the Sales row opens its member ranking.
		departments.performItemClick(departments.getAdapter().getView(0, null, departments), 0, 0);
		Activity members = open(rank, DepartmentMemberActivity.class);
		assertEquals("Sales", text(members, R.id.title));
		ListView list = (ListView) members.findViewById(R.id.ranklist_view);
		ranked(list, "Cid 4000", "Ann 3000");
		members.findViewById(R.id.week_rank).performClick();
		// The week gives Ann 3000 + 9000 = 12000; the month adds Cid's 3/30, so Cid has 4000 +
		// 20000 = 24000.
		ranked(list, "Ann 12000", "Cid 4000");
		members.findViewById(R.id.month_rank).performClick();
		ranked(list, "Cid 24000", "Ann 12000");
	}

	@Test
	public void companyRankRecreatedShowsTodayAgain() throws Exception {
		AppStore.User ann = Session.register(server, "13700000022", "Ann");
		newGroup(ann, true, "Acme", 1, "acme");
		Calendar today = Calendar.getInstance();
		upload(ann, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 500);
		ComanyRankActivity shown = (ComanyRankActivity) openRank(groupTab("13700000022"), 0);
		// A second instance built from the same intent through an ActivityController, so that it
		// can be recreated.
		ActivityController<ComanyRankActivity> rank = Robolectric.buildActivity(ComanyRankActivity.class,
				shown.getIntent()).setup();
		ranked((ListView) page(rank.get(), 0).findViewById(R.id.ranklist_view), "Ann 500");
		// After recreation the rebuilt activity's people page must again show today's 500 steps.
		rank.recreate();
		ranked((ListView) page(rank.get(), 0).findViewById(R.id.ranklist_view), "Ann 500");
	}

	@Test
	public void emptyDepartmentAndNoServerStopTheSpinner() throws Exception {
		AppStore.User ann = Session.register(server, "13700000012", "Ann");
		newGroup(ann, true, "Acme", 1, "acme");
		Calendar today = Calendar.getInstance();
		upload(ann, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 500);
		ComanyRankActivity rank = (ComanyRankActivity) openRank(groupTab("13700000012"), 0);
		ListView departments = (ListView) page(rank, 1).findViewById(R.id.ranklist_view);
		// Tech has no members, so it lists 0 people and 0 steps.
		ranked(departments, "Sales 1 500", "Tech 0 0");
		departments.performItemClick(departments.getAdapter().getView(1, null, departments), 1, 1);
		Activity members = open(rank, DepartmentMemberActivity.class);
		// An empty department shows the error view and the spinner goes away.
		shown(members.findViewById(R.id.error));
		assertFalse(members.findViewById(R.id.progress_container).isShown());

		// The server stops, but AppServer.SETTING keeps its URL for the requests the app makes
		// next.
		String url = server.url();
		server.stop();
		System.setProperty(AppServer.SETTING, url);
		members.findViewById(R.id.week_rank).performClick();
		// The spinner shows at once on the tap, then gives way to the error view when the request
		// fails.
		assertTrue(members.findViewById(R.id.progress_container).isShown());
		shown(members.findViewById(R.id.error));
		assertFalse(members.findViewById(R.id.progress_container).isShown());
		// Cleared so the setting does not carry over to later tests.
		System.clearProperty(AppServer.SETTING);
	}

	@Test
	public void leaveOrDissolveFromTheGroupCard() throws Exception {
		AppStore.User ann = Session.register(server, "13700000013", "Ann");
		AppStore.User bob = Session.register(server, "13700000014", "Bob");
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 0, "");
		join(walkers, bob, 0);
		// Acme has only Ann, so Bob's tab lists Walkers alone.
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");

		GroupEntryActivity tab = groupTab("13700000014");
		Activity card = tapOpen(openRank(tab, 0), R.id.enter_group_home, GroupImformationActivity.class);
		// A member who is not the admin sees 退出群组; the admin sees 解散群组.
		assertEquals("退出群组", text(card, R.id.group_edit_tv));
		ImageView header = (ImageView) card.findViewById(R.id.group_header_img);
		// With no header stored, the card shows the personal group type drawable.
		assertEquals(R.drawable.personal_group_type, Shadows.shadowOf(header.getDrawable()).getCreatedFromResId());
		Intent back = confirmOut(card, "退出群组成功");
		// Leaving sends Bob back to the personal rank screen with exit set to true.
		assertEquals(PersonalGroupRank.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("exit", false));
		assertFalse(isMember(walkers, bob));
		// Only the add row is left on Bob's tab.
		rows(tab, 1);

		tab = groupTab("13700000013");
		card = tapOpen(openRank(tab, 1), R.id.enter_group_home, GroupImformationActivity.class);
		assertEquals("解散群组", text(card, R.id.group_edit_tv));
		back = confirmOut(card, "解散群组成功");
		// Dissolving from a company group returns to the company rank screen, and the group is
		// gone from the server.
		assertEquals(ComanyRankActivity.class.getName(), back.getComponent().getClassName());
		synchronized (server.store()) {
			assertEquals(null, groups.group(acme.id));
		}
		// Ann's tab keeps Walkers plus the add row.
		rows(tab, 2);
	}

	@Test
	public void adminChangesTheHeaderOnTheGroupCardButNotOffline() throws Exception {
		AppStore.User ann = Session.register(server, "13700000021", "Ann");
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");
		Activity card = tapOpen(openRank(groupTab("13700000021"), 0), R.id.enter_group_home, GroupImformationActivity.class);
		pickHeader(card, R.id.group_header_img);
		waitForToast("上传头像成功");
		String header;
		synchronized (server.store()) {
			header = acme.header;
		}
		// The uploaded header is stored on the test server under a name ending in
		// _group_header.jpg.
		assertTrue(header.startsWith(server.url()) && header.endsWith("_group_header.jpg"));

		ConnectivityManager network = (ConnectivityManager) card.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the second upload fail.
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		pickHeader(card, R.id.group_header_img);
		waitForToast("上传头像失败");
		idle(1000);
		// A second later no success toast has replaced the failure, and the stored header is
		// unchanged.
		assertEquals("上传头像失败", ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			assertEquals(header, acme.header);
		}
	}

	@Test
	public void showTheGroupQrAndShareItToANewMoment() throws Exception {
		AppStore.User ann = Session.register(server, "13700000015", "Ann");
		newGroup(ann, false, "Walkers", 0, "");
		Activity qr = showQr(groupTab("13700000015"), 0);
		assertEquals("Walkers", text(qr, R.id.group_name_tv));
		// tempSelectBitmap is static, so the count is taken first and the share must add exactly
		// one entry after it.
		int queued = Bimp.tempSelectBitmap.size();
		qr.findViewById(R.id.group_share_qr_bt).performClick();
		assertEquals(WriteRecordActivity.class.getName(), started(qr).getComponent().getClassName());
		assertEquals(queued + 1, Bimp.tempSelectBitmap.size());
		ImageItem shot = Bimp.tempSelectBitmap.get(queued);
		// The shared picture is a file of the QR screen that is not empty.
		assertTrue(new File(shot.getImagePath()).length() > 0);
	}

	@Test
	public void editMyNameInAPersonalAndACompanyGroup() throws Exception {
		AppStore.User ann = Session.register(server, "13700000016", "Ann");
		AppStore.User bob = Session.register(server, "13700000017", "Bob");
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 0, "");
		join(walkers, bob, 0);
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");
		join(acme, bob, acme.departments.get(1).id);
		GroupEntryActivity tab = groupTab("13700000017");

		Activity edit = editMyProfile(tab, 0);
		waitForText(edit, R.id.group_name_et, "Bob");
		// A personal group has no department field.
		assertFalse(edit.findViewById(R.id.group_department_ll).isShown());
		type(edit, R.id.group_name_et, "Bobby W");
		edit.findViewById(R.id.group_edit_save_bt).performClick();
		waitFinished(edit);
		assertEquals("保存修改成功", ShadowToast.getTextOfLatestToast());

		edit = editMyProfile(tab, 1);
		// The company group still shows Bob, so nicknames are kept per group.
		waitForText(edit, R.id.group_department, "Tech");
		assertEquals("Bob", text(edit, R.id.group_name_et));
		type(edit, R.id.group_name_et, "Bobby A");
		edit.findViewById(R.id.group_edit_save_bt).performClick();
		waitFinished(edit);
		synchronized (server.store()) {
			assertEquals("Bobby W", walkers.members.get(bob.id).nickname);
			assertEquals("Bobby A", acme.members.get(bob.id).nickname);
			// Saving the nickname leaves Bob's department as it was.
			assertEquals(acme.departments.get(1).id, acme.members.get(bob.id).departmentId);
		}
	}

	@Test
	public void adminRemovesAMemberAndSetsCodeAndTarget() throws Exception {
		AppStore.User ann = Session.register(server, "13700000018", "Ann");
		AppStore.User bob = Session.register(server, "13700000019", "Bob");
		GroupApi.Group walkers = newGroup(ann, false, "Walkers", 0, "");
		join(walkers, bob, 0);
		Activity settings = settings(groupTab("13700000018"), 0);

		Activity manage = tapOpen(settings, R.id.manage_group, ManageGroupActivity.class);
		ListView members = (ListView) manage.findViewById(R.id.ranklist_view);
		shown(members);
		assertEquals(2, members.getAdapter().getCount());
		// Ann's own row, row 0, shows no delete button.
		assertFalse(members.getAdapter().getView(0, null, members).findViewById(R.id.delete_member_btn).isShown());
		View bobRow = members.getAdapter().getView(1, null, members);
		assertEquals("Bob", text(bobRow, R.id.nickname));
		bobRow.findViewById(R.id.delete_member_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功");
		assertEquals(1, members.getAdapter().getCount());
		assertFalse(isMember(walkers, bob));

		// The code field stays hidden until validation is switched on.
		assertFalse(settings.findViewById(R.id.validate_code_container).isShown());
		settings.findViewById(R.id.is_open_validate).performClick();
		assertTrue(settings.findViewById(R.id.validate_code).isShown());
		type(settings, R.id.validate_code, "1357");
		type(settings, R.id.group_target, "9000");
		settings.findViewById(R.id.update_group).performClick();
		waitForToast("保存修改成功");
		assertTrue(settings.isFinishing());
		synchronized (server.store()) {
			// Switching validation on stores needValidate 1 along with the new code and target.
			assertEquals(1, walkers.needValidate);
			assertEquals("1357", walkers.code);
			assertEquals(9000, walkers.target);
		}
	}

	@Test
	public void adminAddsAndRenamesDepartments() throws Exception {
		AppStore.User ann = Session.register(server, "13700000020", "Ann");
		GroupApi.Group acme = newGroup(ann, true, "Acme", 1, "acme");
		Activity settings = settings(groupTab("13700000020"), 0);

		Activity add = tapOpen(settings, R.id.department_add_container, GroupAddDepartmentActivity.class);
		type(add, R.id.first_department, "Ops");
		add.findViewById(R.id.add_department).performClick();
		ViewGroup rows = (ViewGroup) add.findViewById(R.id.department_container);
		((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.department_id)).setText("Legal");
		add.findViewById(R.id.save_edit_department).performClick();
		waitForToast("新增部门成功");
		assertTrue(add.isFinishing());

		Activity rename = tapOpen(settings, R.id.deparment_change_name_container, GroupChangeDepartmentNameActivity.class);
		ListView list = (ListView) rename.findViewById(R.id.group_department_lv);
		shown(list);
		// Sales and Tech from newGroup, then Ops and Legal in the order they were added.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Ops", text(list.getAdapter().getView(2, null, list), R.id.department_name_tv));
		assertEquals("Legal", text(list.getAdapter().getView(3, null, list), R.id.department_name_tv));
		renameDepartment(list, 1, "sales");
		// "sales" is refused as a duplicate of Sales even though the case differs.
		assertEquals("部门名重复", ShadowToast.getTextOfLatestToast());
		renameDepartment(list, 1, "Research");
		final ListView shownList = list;
		// The list is reloaded after the rename, so this waits until row 1 reads Research.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "Research".equals(text(shownList.getAdapter().getView(1, null, shownList), R.id.department_name_tv));
			}
		});
		synchronized (server.store()) {
			assertEquals("Research", acme.departments.get(1).name);
		}
	}

	// ---- what a user does on the screens ----

	/** Taps a department in GroupChangeDepartmentNameActivity and submits a new name for it. */
	private static void renameDepartment(ListView list, int row, String name) {
		// Tapping the row opens a dialog with the name field; positive submits it.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.change_name_et)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog's work and its toast run before the caller checks
		// them.
		ShadowLooper.idleMainLooper();
	}

	/** On the group card: 退出群组 or 解散群组, confirmed; returns the intent back to the rank screen. */
	private static Intent confirmOut(Activity card, String toast) {
		card.findViewById(R.id.group_out_ll).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(toast);
		// The intent the card started after the toast, that is, the screen it goes back to.
		return started(card);
	}

	/** From a row of the 群组 tab: the group card, and there my profile in the group. */
	private static Activity editMyProfile(GroupEntryActivity tab, int row) {
		Activity card = tapOpen(openRank(tab, row), R.id.enter_group_home, GroupImformationActivity.class);
		return tapOpen(card, R.id.group_imformation_edit_ll, GroupImformationEditActivity.class);
	}

	/** From a row of the 群组 tab: the group card, and there the group settings (admin only). */
	private static Activity settings(GroupEntryActivity tab, int row) {
		Activity card = tapOpen(openRank(tab, row), R.id.enter_group_home, GroupImformationActivity.class);
		return tapOpen(card, R.id.group_manager_merber_ll, EditGroupActivity.class);
	}

	/** Waits until the 群组 tab shows this many rows (groups and the add row). */
	private static void rows(final Activity tab, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Counts include the add row, so n groups mean n + 1 rows.
				return list(tab).getCount() == count;
			}
		});
	}


	/** Puts the user in the group (in that department of a company group). */
	private void join(GroupApi.Group group, AppStore.User user, long departmentId) {
		synchronized (server.store()) {
			// Personal groups pass department 0.
			groups.addMember(group, user, departmentId);
		}
	}

	/** The user's phone uploads the day's steps (month 1-based), as after a sync with the watch. */
	private void upload(AppStore.User user, int year, int month, int day, int steps) {
		Calendar cal = Calendar.getInstance();
		// Noon of the day, with month turned 0-based (3 becomes Calendar's March), so the time is
		// well inside that date.
		cal.set(year, month - 1, day, 12, 0, 0);
		String body = "{\"data\":[{\"summary_date\":" + cal.getTimeInMillis() + ",\"day_steps\":" + steps + "}]}";
		// Posts the steps for that user straight to the server, without the app's screens.
		String reply = BLHttp.post1(server.url() + "/summary.do?method=submitdaysummary&platform=android&ffuserid=" + user.id, body);
		assertEquals("{\"RetCode\":0}", reply);
	}

	/** Picks a day (month 1-based) in CalendarActivity, opened by tapping the view. */
	private static void pickDate(Activity screen, int openerId, int year, int month, int day) {
		screen.findViewById(openerId).performClick();
		// The intent the screen started is reused to build CalendarActivity and to deliver its
		// result.
		Intent forDate = started(screen);
		Activity calendar = Robolectric.buildActivity(CalendarActivity.class, forDate).setup().get();
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, 12, 0, 0);
		((CalendarView) calendar.findViewById(R.id.calendar_view)).setDate(cal.getTimeInMillis());
		calendar.findViewById(R.id.calendar_sure).performClick();
		assertTrue(calendar.isFinishing());
		// Hands the calendar's result back as onActivityResult would, so the screen reloads for
		// that day.
		Shadows.shadowOf(screen).receiveResult(forDate, Shadows.shadowOf(calendar).getResultCode(),
				Shadows.shadowOf(calendar).getResultIntent());
	}

	/** A page of the company rank screen (0 people, 1 departments), once shown. */
	private static View page(final ComanyRankActivity rank, final int which) {
		final View[] list = new View[1];
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Each page fragment carries "which" in its arguments; the wait goes on until the
				// wanted one has a view.
				for (Fragment fragment : rank.getSupportFragmentManager().getFragments()) {
					if (fragment.getArguments().getInt("which") == which && fragment.getView() != null) {
						list[0] = fragment.getView();
					}
				}
				return list[0] != null;
			}
		});
		return list[0];
	}

	/** Waits until the rank list shows these rows ("nickname steps", or "department people steps"). */
	private static void ranked(final ListView list, String... rows) {
		// Arrays.toString makes the match depend on both order and count, as in [Bob 5000, Ann
		// 3000].
		final String expected = Arrays.toString(rows);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				ListAdapter adapter = list.getAdapter();
				if (adapter == null || !list.isShown()) {
					return false;
				}
				String[] shown = new String[adapter.getCount()];
				for (int i = 0; i < shown.length; i++) {
					Object item = adapter.getItem(i);
					// People rows are FFUser; every other item is taken to be a Department, shown
					// as "name people steps", e.g. "Sales 2 7000".
					if (item instanceof FFUser) {
						shown[i] = ((FFUser) item).nickname + " " + ((FFUser) item).todaySteps;
					} else {
						Department department = (Department) item;
						shown[i] = department.departmentName + " " + department.userCount + " " + department.steps;
					}
				}
				return expected.equals(Arrays.toString(shown));
			}
		});
	}


	/** A group on the server, made by admin (a company group gets the departments Sales and Tech). */
	private GroupApi.Group newGroup(AppStore.User admin, boolean company, String name, int needValidate, String code) {
		synchronized (server.store()) {
			// The description is the name plus " walk" and the target is 8000 steps.
			GroupApi.Group group = groups.addGroup(admin, company, name, name + " walk", 8000, needValidate, code);
			if (company) {
				groups.addDepartment(group, "Sales");
				groups.addDepartment(group, "Tech");
				// The admin starts in Sales, the first department.
				group.members.get(admin.id).departmentId = group.departments.get(0).id;
			}
			return group;
		}
	}

	private boolean isMember(GroupApi.Group group, AppStore.User user) {
		synchronized (server.store()) {
			return group.members.containsKey(user.id);
		}
	}

	/** Taps a group of the 群组 tab: its rank screen. */
	private static Activity openRank(final GroupEntryActivity tab, final int row) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Waits until the row is present with the add row after it.
				return list(tab).getCount() > row + 1;
			}
		});
		// Type 2 marks a company group, which has its own rank screen.
		if (((GroupInfo) list(tab).getItem(row)).getGroupType() == 2) {
			return openRow(tab, row, R.id.group_data, ComanyRankActivity.class);
		}
		return openRow(tab, row, R.id.group_data, PersonalGroupRank.class);
	}

	/** From a row of the 群组 tab: the rank screen, the group card, and there the group's QR code. */
	private static Activity showQr(GroupEntryActivity tab, int row) {
		Activity rank = openRank(tab, row);
		Activity info = tapOpen(rank, R.id.enter_group_home, GroupImformationActivity.class);
		return tapOpen(info, R.id.group_show_qr_image, GroupShowQRImageActivity.class);
	}

	/**
	 * From the 群组 tab: add group, enter group, and the camera sees the QR code shown on the other
	 * phone (its picture as the grey part of a preview frame); returns the scan result screen.
	 */
	private static Activity scan(GroupEntryActivity tab, Activity qrScreen) {
		// The last row of the tab is always the add row.
		Activity add = openRow(tab, list(tab).getCount() - 1, R.id.add_group, AddGroupActivity.class);
		CaptureActivity capture = tapOpen(add, R.id.enter_group_btn, CaptureActivity.class);
		Bitmap qr = ((BitmapDrawable) ((ImageView) qrScreen.findViewById(R.id.group_qr_image)).getDrawable()).getBitmap();
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame takes width × height × 3/2 bytes; its first width × height
		// bytes are the grey (luminance) plane, all filled white here.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Centers the code: for a 640-wide frame and a 200-wide code, left is (640 − 200) / 2 =
		// 220.
		int left = (size.width - qr.getWidth()) / 2;
		int top = (size.height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				// Pixels with red below 128 become black, all others white, written into the
				// luminance plane only.
				frame[(top + y) * size.width + left + x] = (byte) (Color.red(qr.getPixel(x, y)) < 128 ? 0 : 255);
			}
		}
		// The frame goes straight to the capture screen's preview callback, which decodes it and
		// opens the result screen.
		capture.onPreviewFrame(frame, null);
		return open(capture, GroupScanQRImageResultActivity.class);
	}


	/** Logs in and opens the 群组 tab of the main screen. */
	private GroupEntryActivity groupTab(String phone) {
		// The main screen keeps the 群组 tab under the id "group".
		return WatchTests.tab(WatchTests.logIn(phone), "group");
	}

	private static ListAdapter list(Activity tab) {
		return ((ListView) tab.findViewById(R.id.group_list)).getAdapter();
	}

	/** Waits until the list's row shows this group. */
	private static void shownGroup(final Activity tab, final int row, final String name, final String count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Row must be a group, not the trailing add row.
				if (list(tab).getCount() <= row + 1) {
					return false;
				}
				View view = list(tab).getView(row, null, null);
				return name.equals(text(view, R.id.group_name)) && count.equals(text(view, R.id.group_member_cnt));
			}
		});
	}

	/** Taps a view of a list row of the 群组 tab, and runs the screen it opens. */
	private static <T extends Activity> T openRow(Activity tab, int row, int viewId, Class<T> type) {
		// The row is built fresh from the adapter with no parent; only the tapped view's listener
		// matters.
		list(tab).getView(row, null, null).findViewById(viewId).performClick();
		return open(tab, type);
	}

	/** Picks a header picture from the gallery through ChangeHeaderActivity. */
	private static void pickHeader(Activity screen, int headerId) throws Exception {
		screen.findViewById(headerId).performClick();
		Intent forHeader = started(screen);
		Activity change = Robolectric.buildActivity(ChangeHeaderActivity.class, forHeader).setup().get();
		// Item 1 of the picker's dialog chooses the gallery, which starts an ACTION_PICK intent.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = Shadows.shadowOf(change).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A three-byte file stands as the picked picture and is returned as a file Uri.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Shadows.shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(change.isFinishing());
		// Forwards the picker's result to the screen, which then uploads the header.
		Shadows.shadowOf(screen).receiveResult(forHeader, Shadows.shadowOf(change).getResultCode(),
				Shadows.shadowOf(change).getResultIntent());
	}

	/** The server's group of a list row. */
	private GroupApi.Group group(Activity tab, int row) {
		synchronized (server.store()) {
			// Maps the row's group id to the server's group; null once the group is gone.
			return groups.group(((GroupInfo) list(tab).getItem(row)).getGroupid());
		}
	}

	/** Runs the main looper for a while (for what should not happen). */
	private static void idle(long ms) {
		final long end = System.currentTimeMillis() + ms;
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// True only once the time has passed, so the wait lasts the full ms.
				return System.currentTimeMillis() > end;
			}
		});
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
