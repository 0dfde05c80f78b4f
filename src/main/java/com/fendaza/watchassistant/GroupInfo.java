/*
 * Mutable bean for one group as the app shows it: header image, name, description, type, member
 * count and limit, whether validation is needed, whether the current user owns the group, id,
 * validate code and company flag. Each field has a plain getter and setter with no checks, so
 * callers decide every range and default.
 */
package com.fendaza.watchassistant;

public class GroupInfo {
	private String groupHeader;// 群组头像
	private String groupname;// 群组名称
	private String groupdesc = null;// 群组描述
	/**
	 * Reads 0 until a setter is called.
	 */
	private int groupType = 0;// 群组类型
	private int count;// 群组人数
	private int target;// 人数限制
	private int needValidate; // 是否需要验证 0不要验证 1需要验证
	private boolean admin;// 是否是群主
	private long groupid;
	/**
	 * Null until set; it is stored separately from the needValidate flag.
	 */
	private String validate_code = null;
	private boolean is_company;

	public String getGroupHeader() {
		return groupHeader;
	}

	public void setGroupHeader(String groupHeader) {
		this.groupHeader = groupHeader;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getGroupdesc() {
		return groupdesc;
	}

	public void setGroupdesc(String groupdesc) {
		this.groupdesc = groupdesc;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public int getNeedValidate() {
		return needValidate;
	}

	public void setNeedValidate(int needValidate) {
		this.needValidate = needValidate;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	public String getValidate_code() {
		return validate_code;
	}

	public void setValidate_code(String validate_code) {
		this.validate_code = validate_code;
	}

	/**
	 * Bean-style getter name for the boolean field is_company, which gives the doubled prefix.
	 */
	public boolean isIs_company() {
		return is_company;
	}

	public void setIs_company(boolean is_company) {
		this.is_company = is_company;
	}

}
