/*
 * Holds int constants naming outcomes of login, registration, password reset, rankings, watch
 * binding, following, replies, moments, albums, groups, departments and header uploads, so the
 * code that reports a result and the code that reacts to it compare against shared names. The
 * positive codes form one run from 100 to 176, mostly as a SUCCESS value followed by its FAILED
 * value. The negative codes from -8000 to -8011 are account error results, and their Javadoc gives
 * the message text for each case. Being static final int compile-time constants, their numbers are
 * copied into every class that uses them, so changing a value means recompiling those classes.
 */
package com.fendaza.watchassistant;

public class HandlerMessage {

	/**
	 * Each value from 100 to 176 is used by exactly one name, so a new positive code can take 177
	 * without overlapping an existing one.
	 */
	public static final int LOGING_SUCCESS = 100;
	public static final int LOGING_FAILED = 101;
	public static final int LOGING_EMPTY = 102;
	public static final int INTENT_CONNECT_TIMEOUT = 103;
	public static final int REGISTER_VERIFY_SENDING = 104;
	public static final int REGISTER_PHONE_EXIST = 105;
	public static final int REGISTER_VERIFY_FAILED = 106;
	public static final int FORGET_EMPTY = 107;
	public static final int FORGET_VERIFY_FAILED = 108;
	public static final int FORGET_NEXT = 109;
	public static final int FORGET_VERIFY_SENDING = 110;
	public static final int REGISTER_VERIFY_GETTED = 111;
	public static final int REGISTER_FAILED = 112;
	public static final int FORGET_PASSWORD_NOT_SAME = 113;
	public static final int FORGET_PASSWORD_SAVE = 114;
	public static final int FORGET_VERIFY_LIMIT = 115;
	public static final int SETNICKNAME_SUCCESS = 116;
	public static final int SETNICKNAME_NULL = 117;
	public static final int UNBLIND_SUCCESS = 118;
	public static final int NO_DEVICES = 119;
	public static final int ALTER_USERNAME_SUCCESS = 120;
	public static final int FORGET_VERIFY_NOACCOUNT = 121;
	public static final int FORGET_PHONENUM_EMPTY = 122;
	public static final int FORGET_VERIFYCODE_EMPTY = 123;
	public static final int FORGET_NEWPASSWD_EMPTY = 124;
	public static final int INTENT_JSON_FAILED = 125;
	public static final int GETUSERRANK_SUCCESS = 126;
	public static final int GETUSERRANK_FAILED = 127;
	public static final int GETPROVINCERANK_SUCCESS = 128;
	public static final int GETPROVINCERANK_FAILED = 129;
	public static final int GETTODAYRANK_SUCCESS = 130;
	public static final int GETTODAYRANK_FAILED = 131;
	public static final int BINDDEVICE_SUCCESS = 132;
//	手表已经存在
	public static final int BINDDEVICE_SUCCESS_DUPLICATE = 133;
//	手表已经被其他人绑定
	public static final int BINDDEVICE_FAILED_OTHERUSRER = 134;
	/**
	 * Binding has four distinct results: 132 for a new bind, 133 for a watch already present, 134
	 * for a watch bound by another user and 135 for any other failure.
	 */
	public static final int BINDDEVICE_FAILED = 135;
	public static final int UNBINDDEVICE_SUCCESS = 136;
	public static final int UNBINDDEVICE_FAILED = 137;
	public static final int GETUSERINFO_SUCCESS = 138;
	public static final int GETUSERINFO_FAILED = 139;
	public static final int FOLLOW_SUCCESS = 140;
	public static final int FOLLOW_FAILED = 141;
	public static final int UNFOLLOW_SUCCESS = 142;
	public static final int UNFOLLOW_FAILED = 143;
	public static final int GETLASTREPLY_SUCCESS = 144;
	public static final int GETLASTREPLY_FAILED = 145;
	public static final int GETLASTMOMENTS_SUCCESS = 146;
	public static final int GETLASTMOMENTS_FAILED = 147;
	public static final int DELETEALBUM_SUCCESS = 148;
	public static final int DELETEALBUM_FAILED = 149;
	public static final int BIND_WAIT_TIMEOUT = 150;

	/**
	 * This names a pending action rather than a result, yet shares the same number space, so its
	 * value must stay apart from every result code.
	 */
	public static final int DELAY_DISCONNECT_BLE = 151;
	public static final int IS_BINDED = 152;

	// 排行榜广告位和版本检查请求处理
	public static final int IS_BINDED_FAILED = 153;
	public static final int GET_TOP_SHOW_SUCCESS = 154;
	public static final int GET_TOP_SHOW_FAILED = 155;
	public static final int CHECK_DEVICE_ROM_SUCCESS = 156;
	public static final int CHECK_DEVICE_ROM_FAILED = 157;
	
	
	// 成员资料,群资料,申请入群
	public static final int JOIN_GROUP_SUCCESS = 158;
	public static final int JOIN_GROUP_FAILED = 159;
	public static final int ALREADY_JOIN_GROUP = 160;
	/**
	 * These two carry no operation in their names, so a receiver has to know from context which
	 * request they answer.
	 */
	public static final int SUCCESS = 161;
	public static final int FAILED = 162;
	public static final int GET_GROUP_IMFORMATION_SUCCESS = 163;
	public static final int GET_GROUP_IMFORMATION_FAILED = 164;
	public static final int UPDATE_GROUP_IMFORMATION_SUCCESS = 165;
	public static final int UPDATE_GROUP_IMFORMATION_FAILED = 166;
	
	// 部门排行榜,更换部门
	public static final int GET_DEPARTMENT_RANK_SUCESS = 167;
	public static final int GET_DEPARMENT_RANK_FAILED = 168;
	/**
	 * The group header pair (169, 170) and the UP_LOAD_HEADER pair (175, 176) are separate values,
	 * so a check against one pair never matches the other.
	 */
	public static final int UPLOAD_GROUP_HEADER_SUCESS = 169;
	public static final int UPLOAD_GROUP_HEADER_FAILED = 170;
	public static final int CHANGE_DEPARTMENT_SUCESS = 171;
	public static final int CHANGE_DEPARTMENT_FAILED = 172;
	public static final int ADD_DEPARTMENT_SUCESS = 173;
	public static final int ADD_DEPARTMENT_FAILED = 174;
	public static final int UP_LOAD_HEADER_SUCESS = 175;
	public static final int UP_LOAD_HEADER_FAILED = 176;
	/**
	 * 手机号码已存在
	 */
	public static final int ERROR_PHONENUM_ALREADY_EXIST = -8000;

	/**
	 * 你的手机号码已注册,请等待系统自动激活.
	 */
	public static final int ERROR_PHONENUM_WAIT_ACTIVATE = -8001;

	/**
	 * 你已经拥有bbtree账号，请使用"手机号码"登录bbtree
	 */
	public static final int ERROR_ALREADY_HAVE_BABYTREE_ACCOUNT = -8002;

	/**
	 * 你已经拥有海尔账号，请使用"手机号码"登录海尔（密码为海尔账号密码）
	 */
	public static final int ERROR_ALREADY_HAVE_HAIER_ACCOUNT = -8003;
	
	/**
	 * 登录海尔系统失败，请重试.	登录海尔失败
	 */
	public static final int ERROR_HAIER_LOGIN_FAILED = -8004;
	
	/**
	 * 创建bbtree账号失败，请重试.创建bbtree账号失败
	 */
	public static final int ERROR_CREATE_BBTREE_ACCOUNT_FAILED = -8005;
	
	/**
	 * 登录bbtree系统失败，请重试
	 */
	public static final int ERROR_BBTREE_LOGIN_FAILED = -8006;

	/**
	 * 你已经拥有bbtree账号，两者密码不一致，请以手机号码:二选一登陆
	 */
	public static final int HAIERPASSWORD_NOT_SAME_BABYTREE = -8007;

	/**
	 * 登录bbtree失败，请检查密码
	 */
	public static final int ERROR_BBTREE_LOGIN_FAILED_CHECK_PASSWORD = -8007;
	
	/**
	 * 已经拥有bbtree账号，以手机号码:bbtree密码登录
	 */
	public static final int ERROR_ONKY_BBTREE_LOGIN_FAILED = -8008;
	
	/**
	 * 登录bbtree失败,请重试!
	 */
	public static final int ERROR_BBTREE_LOGIN_FAILED2 = -8009;
	
	/**
	 * 重置bbtree密码失败.
	 */
	public static final int ERROR_BBTREE_RESET_PASSWORD_FAILED = -8010;
	
	/**
	 * Json格式错误
	 */
	public static final int ERROR_HAIER_JSON = -8010;
	
	/**
	 * 海尔注册失败
	 */
	public static final int ERROR_HAIER_REGISTER_FAILED = -8011;
}
