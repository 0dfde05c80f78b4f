/*
 * The group calls of the replacement app server (host glue, not part of the app): personal and
 * company groups with their members and departments, joining by code, group settings, the
 * members' group profiles, group header upload tokens, and the group rankings, computed from each
 * member's steps for the day, week or month asked (the day summaries uploaded to HomeApi). Each answer holds exactly the keys that its
 * caller in the app reads (named beside each method). Success is code 0 in "RetCode".
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing or wrong, or the user may not do this. */
	static final int FAILED = 1;
	/** The group's validation code is not the one given. */
	static final int WRONG_CODE = 2;
	/** The user is in the group already (JoinGroupThread shows "您已经在群组里" for 3). */
	static final int IN_GROUP = 3;
	/** No such group, department or user. */
	static final int NOT_FOUND = 4;

	/** rank_type of the week and month rankings. */
	static final int RANK_MONTH = 11;
	static final int RANK_WEEK = 12;

	/** A personal or company group. */
	public static class Group {
		public final long id;
		public final boolean company;
		public String name;
		public String description;
		/** Daily steps target. */
		public int target;
		/** 1 when joining needs the code (always for a company group). */
		public int needValidate;
		public String code;
		/** Url of the uploaded header picture, "" for none. */
		public String header = "";
		public final long adminId;
		/** Company groups: the company and the applicant as given at creation. */
		public String companyName;
		public int companySize;
		public String applicantName;
		public String applicantPhone;
		public String applicantQq;
		public String applicantEmail;
		/** By user id, in the order joined. */
		public final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
		public final List<Department> departments = new ArrayList<Department>();

		Group(long id, boolean company, long adminId) {
			this.id = id;
			this.company = company;
			this.adminId = adminId;
		}

		public Department department(long id) {
			for (Department department : departments) {
				if (department.id == id) {
					return department;
				}
			}
			return null;
		}

		Department department(String name) {
			for (Department department : departments) {
				if (department.name.equalsIgnoreCase(name)) {
					return department;
				}
			}
			return null;
		}
	}

	/** A user in a group. */
	public static class Member {
		public final long userId;
		/** The name shown in this group; null shows the user's nickname. */
		public String nickname;
		/** Company groups: the member's department, 0 for none. */
		public long departmentId;

		Member(long userId) {
			this.userId = userId;
		}
	}

	public static class Department {
		public final long id;
		public String name;

		Department(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private static final String[] CALLS = {
		"/group.do?method=getmygroup",
		"/group.do?method=addpersonalgroup",
		"/group.do?method=addcompanygroup",
		"/group.do?method=upheadertoken",
		"/group.do?method=upcompanyheadertoken",
		"/group.do?method=joingroup",
		"/group.do?method=getdepartment",
		"/group.do?method=joincompanygroup",
		"/group.do?method=adddepartment",
		"/group.do?method=changedptname",
		"/group.do?method=getrank",
		"/group.do?method=getcompanyrank",
		"/group.do?method=getrankdefined",
		"/group.do?method=getrankdefinedcompany",
		"/group.do?method=getdepartmentrank",
		"/group.do?method=getdepartmentrankdefined",
		"/group.do?method=getdepartmentusers",
		"/group.do?method=getdepartmentusersdefined",
		"/group.do?method=getmember",
		"/group.do?method=getcompanymember",
		"/group.do?method=rmmember",
		"/group.do?method=companyrmmember",
		"/group.do?method=updategroup",
		"/group.do?method=removepersonalgroup",
		"/group.do?method=removecompanygroup",
		"/group.do?method=quitpersonalgroup",
		"/group.do?method=quitcompanygroup",
		"/group.do?method=getuserinfo",
		"/group.do?method=getpersonalinfo",
		"/group.do?method=updateuserinfo",
		"/group.do?method=updatepersonalinfo",
	};

	private final AppServer server;
	private final AppStore store;
	/** By id, in the order created. */
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private long nextGroupId = 501;
	private long nextDepartmentId = 9001;

	GroupApi(AppServer server) {
		this.server = server;
		this.store = server.store();
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
	}

	@Override
	public String answer(AppCall call) throws Exception {
		switch (call.method) {
		case "getmygroup":
			return myGroups(call);
		case "addpersonalgroup":
			return addPersonalGroup(call);
		case "addcompanygroup":
			return addCompanyGroup(call);
		case "upheadertoken":
		case "upcompanyheadertoken":
			return headerToken(call);
		case "joingroup":
			return join(call);
		case "getdepartment":
			return departments(call);
		case "joincompanygroup":
			return joinCompany(call);
		case "adddepartment":
			return addDepartment(call);
		case "changedptname":
			return renameDepartment(call);
		case "getrank":
		case "getcompanyrank":
		case "getrankdefined":
		case "getrankdefinedcompany":
		case "getdepartmentusers":
		case "getdepartmentusersdefined":
			return rank(call);
		case "getdepartmentrank":
		case "getdepartmentrankdefined":
			return departmentRank(call);
		case "getmember":
		case "getcompanymember":
			return members(call);
		case "rmmember":
		case "companyrmmember":
			return removeMember(call);
		case "updategroup":
			return update(call);
		case "removepersonalgroup":
		case "removecompanygroup":
			return dissolve(call);
		case "quitpersonalgroup":
		case "quitcompanygroup":
			return quit(call);
		case "getuserinfo":
		case "getpersonalinfo":
			return memberInfo(call);
		case "updateuserinfo":
		case "updatepersonalinfo":
			return updateMemberInfo(call);
		default:
			throw new IllegalStateException("not a group call: " + call.name());
		}
	}

	/** A new group of admin, who is its first member. */
	public Group addGroup(AppStore.User admin, boolean company, String name, String description, int target,
			int needValidate, String code) {
		Group group = new Group(nextGroupId++, company, admin.id);
		group.name = name;
		group.description = description;
		group.target = target;
		group.needValidate = company ? 1 : needValidate;
		group.code = code == null ? "" : code;
		group.members.put(admin.id, new Member(admin.id));
		groups.put(group.id, group);
		return group;
	}

	public Department addDepartment(Group group, String name) {
		Department department = new Department(nextDepartmentId++, name);
		group.departments.add(department);
		return department;
	}

	/** Puts the user in the group (and department, for a company group). */
	public Member addMember(Group group, AppStore.User user, long departmentId) {
		Member member = new Member(user.id);
		member.departmentId = departmentId;
		group.members.put(user.id, member);
		return member;
	}

	/** The group, or null. */
	public Group group(long id) {
		return groups.get(id);
	}

	/*
	 * getmygroup (GetGroupThread, GroupEntryActivity): ffuserid. RetCode 0 with data[] (personal
	 * groups) and companydata[] (company groups) the user is in, each {groupName, description,
	 * target, needValidate (personal only), groupHeader, userCount, admin (boolean), id, groupCode
	 * (to the admin only)}; 4 no such user.
	 */
	private String myGroups(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NOT_FOUND);
		}
		JSONArray personal = new JSONArray();
		JSONArray company = new JSONArray();
		for (Group group : groups.values()) {
			if (!group.members.containsKey(user.id)) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("groupName", group.name);
			item.put("description", group.description);
			item.put("target", group.target);
			if (!group.company) {
				item.put("needValidate", group.needValidate);
			}
			item.put("groupHeader", group.header);
			item.put("userCount", group.members.size());
			item.put("admin", group.adminId == user.id);
			item.put("id", group.id);
			if (group.adminId == user.id) {
				item.put("groupCode", group.code);
			}
			(group.company ? company : personal).put(item);
		}
		return new JSONObject().put("RetCode", OK).put("data", personal).put("companydata", company).toString();
	}

	/*
	 * POST addpersonalgroup (CreateGroupActivity): ffuserid; body {group_name, description,
	 * validatecode, need_validate, target, groupHeader (a path on the phone, not used: the picture
	 * comes through upheadertoken)}. RetCode 0 with groupId; 1 missing name or target, or no code
	 * when validation is on; 4 no such user.
	 */
	private String addPersonalGroup(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NOT_FOUND);
		}
		JSONObject body = new JSONObject(call.bodyText());
		String name = body.optString("group_name");
		int needValidate = body.optInt("need_validate");
		String code = body.optString("validatecode");
		if (name.isEmpty() || !body.has("target") || (needValidate == 1 && code.isEmpty())) {
			return ret(FAILED);
		}
		Group group = addGroup(user, false, name, body.optString("description"), body.getInt("target"),
				needValidate, code);
		return new JSONObject().put("RetCode", OK).put("groupId", group.id).toString();
	}

	/*
	 * POST addcompanygroup (CreateGroupActivity): ffuserid; body {company_name, company_size_type
	 * 1..5, applicant_name, applicant_phone, applicant_qq, applicant_email, groupHeader (not used),
	 * group_name, group_description, group_target, validate_code, applicant_department (the
	 * applicant's, first department), department[{name}] (the others)}. The applicant becomes the
	 * admin, in the first department. RetCode 0 with groupId; 1 a missing value; 4 no such user.
	 */
	private String addCompanyGroup(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NOT_FOUND);
		}
		JSONObject body = new JSONObject(call.bodyText());
		String name = body.optString("group_name");
		String code = body.optString("validate_code");
		String first = body.optString("applicant_department");
		if (name.isEmpty() || code.isEmpty() || first.isEmpty() || body.optString("company_name").isEmpty()
				|| !body.has("group_target")) {
			return ret(FAILED);
		}
		Group group = addGroup(user, true, name, body.optString("group_description"), body.getInt("group_target"),
				1, code);
		group.companyName = body.getString("company_name");
		group.companySize = body.optInt("company_size_type");
		group.applicantName = body.optString("applicant_name");
		group.applicantPhone = body.optString("applicant_phone");
		group.applicantQq = body.optString("applicant_qq");
		group.applicantEmail = body.optString("applicant_email");
		group.members.get(user.id).departmentId = addDepartment(group, first).id;
		JSONArray others = body.optJSONArray("department");
		for (int i = 0; others != null && i < others.length(); i++) {
			String department = others.getJSONObject(i).optString("name");
			if (!department.isEmpty() && group.department(department) == null) {
				addDepartment(group, department);
			}
		}
		return new JSONObject().put("RetCode", OK).put("groupId", group.id).toString();
	}

	/*
	 * upheadertoken / upcompanyheadertoken (UploadGroupHeaderPicThread): ffuserid, groupid. RetCode
	 * 0 with Uptoken; the picture uploaded with it becomes the group's header. 1 not the admin or
	 * not that kind of group; 4 no such group.
	 */
	private String headerToken(AppCall call) throws Exception {
		final Group group = groups.get(call.number("groupid"));
		if (group == null) {
			return ret(NOT_FOUND);
		}
		if (group.adminId != call.number("ffuserid") || group.company != "upcompanyheadertoken".equals(call.method)) {
			return ret(FAILED);
		}
		String token = server.uploads().token("group", new AppStore.UploadTarget() {
			@Override
			public void stored(AppStore.StoredFile file) {
				group.header = file.url;
			}
		});
		return new JSONObject().put("RetCode", OK).put("Uptoken", token).toString();
	}

	/*
	 * joingroup (JoinGroupThread): ffuserid, groupid, validatecode (any text when the group needs
	 * no code). RetCode 0 joined; 3 in the group already; 2 wrong code; 1 a company group (they
	 * take joincompanygroup); 4 no such group or user.
	 */
	private String join(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		Group group = groups.get(call.number("groupid"));
		if (user == null || group == null) {
			return ret(NOT_FOUND);
		}
		if (group.company) {
			return ret(FAILED);
		}
		if (group.members.containsKey(user.id)) {
			return ret(IN_GROUP);
		}
		if (group.needValidate == 1 && !group.code.equals(call.param("validatecode"))) {
			return ret(WRONG_CODE);
		}
		addMember(group, user, 0);
		return ret(OK);
	}

	/*
	 * getdepartment (GetDepartmentThread: joining, the admin's department screens, the group
	 * profile): ffuserid, groupid. RetCode 0 with data[{id, departmentName, companyId (the group
	 * id)}]; 4 no such group.
	 */
	private String departments(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null) {
			return ret(NOT_FOUND);
		}
		JSONArray list = new JSONArray();
		for (Department department : group.departments) {
			list.put(new JSONObject().put("id", department.id).put("departmentName", department.name)
					.put("companyId", group.id));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * POST joincompanygroup (JoinCompanyPostTask): ffuserid; body {nick_name, department_id,
	 * validate_code, group_id}. RetCode 0 joined under that name in that department; 3 in the
	 * group already; 2 wrong code; 1 no name or no such department; 4 no such group or user.
	 */
	private String joinCompany(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		JSONObject body = new JSONObject(call.bodyText());
		Group group = groups.get(body.optLong("group_id"));
		if (user == null || group == null || !group.company) {
			return ret(NOT_FOUND);
		}
		if (group.members.containsKey(user.id)) {
			return ret(IN_GROUP);
		}
		if (!group.code.equals(body.optString("validate_code"))) {
			return ret(WRONG_CODE);
		}
		Department department = group.department(body.optLong("department_id"));
		String nickname = body.optString("nick_name");
		if (department == null || nickname.isEmpty()) {
			return ret(FAILED);
		}
		addMember(group, user, department.id).nickname = nickname;
		return ret(OK);
	}

	/*
	 * POST adddepartment (AddDepartmentPostThread): groupid, ffuserid; the body is the name.
	 * RetCode 0 added; 1 not the admin, or the name is empty or taken; 4 no such group.
	 */
	private String addDepartment(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null || !group.company) {
			return ret(NOT_FOUND);
		}
		String name = call.bodyText().trim();
		if (group.adminId != call.number("ffuserid") || name.isEmpty() || group.department(name) != null) {
			return ret(FAILED);
		}
		addDepartment(group, name);
		return ret(OK);
	}

	/*
	 * POST changedptname (ChangeDepartmentPostThread): groupid, ffuserid, departmentid; the body is
	 * the new name. RetCode 0 renamed; 1 not the admin, or the name is empty or taken; 4 no such
	 * group or department.
	 */
	private String renameDepartment(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		Department department = group == null ? null : group.department(call.number("departmentid"));
		if (department == null) {
			return ret(NOT_FOUND);
		}
		String name = call.bodyText().trim();
		if (group.adminId != call.number("ffuserid") || name.isEmpty() || group.department(name) != null) {
			return ret(FAILED);
		}
		department.name = name;
		return ret(OK);
	}

	/*
	 * The member rankings (GetGroupRankThread, GetDepartmentMemberThread): getrank /
	 * getcompanyrank (day: begintime, endtime), getrankdefined / getrankdefinedcompany (time,
	 * rank_type 12 week, 11 month) and, for one department (departmentid), getdepartmentusers /
	 * getdepartmentusersdefined; all with ffuserid, groupid. RetCode 0 with data[{headImgUrl,
	 * nickname (the group's), steps (the member's steps in that span), level, admin (1 for the
	 * group's admin)}], in the order joined (the app sorts them); 1 the asker is not in the
	 * group, or a bad span; 4 no such group or department.
	 */
	private String rank(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null) {
			return ret(NOT_FOUND);
		}
		long department = call.method.startsWith("getdepartmentusers") ? call.number("departmentid") : -1;
		if (department != -1 && group.department(department) == null) {
			return ret(NOT_FOUND);
		}
		long[] span = span(call);
		if (span == null || !group.members.containsKey(call.number("ffuserid"))) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (Member member : group.members.values()) {
			if (department != -1 && member.departmentId != department) {
				continue;
			}
			AppStore.User user = store.user(member.userId);
			list.put(new JSONObject()
					.put("headImgUrl", user.headImgUrl)
					.put("nickname", member.nickname == null ? user.nickname : member.nickname)
					.put("steps", steps(user.id, span))
					.put("level", user.level())
					.put("admin", group.adminId == user.id ? 1 : 0));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * getdepartmentrank (day: begintime, endtime) / getdepartmentrankdefined (time, rank_type)
	 * (GetDepartmentRankThread): ffuserid, groupid. RetCode 0 with data[{id, departmentName,
	 * userCount, steps (its members' steps in that span, added up)}]; 1 the asker is not in the
	 * group, or a bad span; 4 no such company group.
	 */
	private String departmentRank(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null || !group.company) {
			return ret(NOT_FOUND);
		}
		long[] span = span(call);
		if (span == null || !group.members.containsKey(call.number("ffuserid"))) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (Department department : group.departments) {
			int count = 0;
			long steps = 0;
			for (Member member : group.members.values()) {
				if (member.departmentId == department.id) {
					count++;
					steps += steps(member.userId, span);
				}
			}
			list.put(new JSONObject().put("id", department.id).put("departmentName", department.name)
					.put("userCount", count).put("steps", steps));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * getmember / getcompanymember (ManageGroupActivity): groupid, ffuserid. RetCode 0 with
	 * data[{headImgUrl, nickname, level, signText, admin (1 for the admin), id}]; 1 the asker is
	 * not in the group; 4 no such group.
	 */
	private String members(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null) {
			return ret(NOT_FOUND);
		}
		if (!group.members.containsKey(call.number("ffuserid"))) {
			return ret(FAILED);
		}
		JSONArray list = new JSONArray();
		for (Member member : group.members.values()) {
			AppStore.User user = store.user(member.userId);
			list.put(new JSONObject()
					.put("headImgUrl", user.headImgUrl)
					.put("nickname", member.nickname == null ? user.nickname : member.nickname)
					.put("level", user.level())
					.put("signText", user.signText)
					.put("admin", group.adminId == user.id ? 1 : 0)
					.put("id", user.id));
		}
		return new JSONObject().put("RetCode", OK).put("data", list).toString();
	}

	/*
	 * rmmember / companyrmmember (GroupEditAdapter): groupid, ffuserid (the admin), memberid.
	 * RetCode 0 removed; 1 not the admin, or the admin removing himself; 4 no such group or member.
	 */
	private String removeMember(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		long memberId = call.number("memberid");
		if (group == null || !group.members.containsKey(memberId)) {
			return ret(NOT_FOUND);
		}
		if (group.adminId != call.number("ffuserid") || memberId == group.adminId) {
			return ret(FAILED);
		}
		group.members.remove(memberId);
		return ret(OK);
	}

	/*
	 * updategroup (EditGroupActivity): ffuserid, groupid, target, needvalidate 0|1 (personal),
	 * validatecode (when needed). RetCode 0 saved; 1 not the admin, or a bad target or code; 4 no
	 * such group.
	 */
	private String update(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null) {
			return ret(NOT_FOUND);
		}
		long target = call.number("target");
		long needValidate = group.company ? 1 : call.number("needvalidate");
		String code = call.param("validatecode");
		if (group.adminId != call.number("ffuserid") || target < 0 || (needValidate != 0 && needValidate != 1)
				|| (needValidate == 1 && (code == null || code.isEmpty()))) {
			return ret(FAILED);
		}
		group.target = (int) target;
		group.needValidate = (int) needValidate;
		if (needValidate == 1) {
			group.code = code;
		}
		return ret(OK);
	}

	/*
	 * removepersonalgroup / removecompanygroup (GroupImformationActivity): ffuserid, groupid.
	 * RetCode 0 the group is gone; 1 not the admin; 4 no such group.
	 */
	private String dissolve(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		if (group == null || group.company != "removecompanygroup".equals(call.method)) {
			return ret(NOT_FOUND);
		}
		if (group.adminId != call.number("ffuserid")) {
			return ret(FAILED);
		}
		groups.remove(group.id);
		return ret(OK);
	}

	/*
	 * quitpersonalgroup (ffuserid, groupid) / quitcompanygroup (memberid, groupid)
	 * (GroupImformationActivity). RetCode 0 left; 1 the admin (who dissolves instead); 4 no such
	 * group, or not in it.
	 */
	private String quit(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		long userId = call.number("quitcompanygroup".equals(call.method) ? "memberid" : "ffuserid");
		if (group == null || group.company != "quitcompanygroup".equals(call.method)
				|| !group.members.containsKey(userId)) {
			return ret(NOT_FOUND);
		}
		if (group.adminId == userId) {
			return ret(FAILED);
		}
		group.members.remove(userId);
		return ret(OK);
	}

	/*
	 * getuserinfo (company) / getpersonalinfo (PersonalInfoGetThread): groupid, ffuserid. RetCode
	 * 0 with nickname (the name in the group) and, in a company group, department and departmentid;
	 * 4 no such group, or not in it.
	 */
	private String memberInfo(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		Member member = group == null ? null : group.members.get(call.number("ffuserid"));
		if (member == null) {
			return ret(NOT_FOUND);
		}
		JSONObject json = new JSONObject().put("RetCode", OK);
		json.put("nickname", member.nickname == null ? store.user(member.userId).nickname : member.nickname);
		Department department = group.department(member.departmentId);
		if (group.company && department != null) {
			json.put("department", department.name).put("departmentid", department.id);
		}
		return json.toString();
	}

	/*
	 * POST updateuserinfo (company; body {nickname, department, departmentid}) /
	 * updatepersonalinfo (the body is the nickname) (ChangeGroupImformationPostThread): groupid,
	 * ffuserid. RetCode 0 saved; 1 an empty name or no such department; 4 no such group, or not in it.
	 */
	private String updateMemberInfo(AppCall call) throws Exception {
		Group group = groups.get(call.number("groupid"));
		Member member = group == null ? null : group.members.get(call.number("ffuserid"));
		if (member == null || group.company != "updateuserinfo".equals(call.method)) {
			return ret(NOT_FOUND);
		}
		String nickname;
		long departmentId = member.departmentId;
		if (group.company) {
			JSONObject body = new JSONObject(call.bodyText());
			nickname = body.optString("nickname");
			departmentId = body.optLong("departmentid");
			if (group.department(departmentId) == null) {
				return ret(FAILED);
			}
		} else {
			nickname = call.bodyText();
		}
		if (nickname.trim().isEmpty()) {
			return ret(FAILED);
		}
		member.nickname = nickname;
		member.departmentId = departmentId;
		return ret(OK);
	}

	/**
	 * The days asked, as {first day, last day} (local midnights, ms): begintime..endtime, or the
	 * week (Sunday to Saturday, as the app counts weeks) or month holding time; null when missing.
	 */
	private static long[] span(AppCall call) {
		if (call.param("begintime") != null) {
			long begin = call.number("begintime");
			long end = call.number("endtime");
			return begin < 0 || end < begin ? null : new long[] { dayStart(begin), dayStart(end) };
		}
		long time = call.number("time");
		long type = call.number("rank_type");
		if (time < 0 || (type != RANK_WEEK && type != RANK_MONTH)) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayStart(time));
		if (type == RANK_WEEK) {
			cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
			long first = cal.getTimeInMillis();
			cal.add(Calendar.DATE, 6);
			return new long[] { first, cal.getTimeInMillis() };
		}
		cal.set(Calendar.DAY_OF_MONTH, 1);
		long first = cal.getTimeInMillis();
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new long[] { first, cal.getTimeInMillis() };
	}

	/** The day_steps of the user's uploaded day summaries on the days of span, added up. */
	private long steps(long userId, long[] span) {
		HomeApi home = HomeApi.of(server);
		long steps = 0;
		Calendar cal = Calendar.getInstance();
		for (cal.setTimeInMillis(span[0]); home != null && cal.getTimeInMillis() <= span[1]; cal.add(Calendar.DATE, 1)) {
			JSONObject summary = home.day(userId, cal.getTimeInMillis());
			if (summary != null) {
				steps += summary.optInt("day_steps");
			}
		}
		return steps;
	}

	/** Local midnight of the day that holds time. */
	private static long dayStart(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}
}
