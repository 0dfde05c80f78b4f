/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) trade side (the class
 * BusinessManager.getCardAppTrade returns): only the members this app calls.
 * - Card reads (balance, application number, face id, transaction records) go to the card through
 *   the APDU channel (CardManager).
 * - The card issuer's service (users, login, recharge orders, recharge, settlement, invoice) is a
 *   remote server; here it is a plain in-memory stand-in. A recharge commands the card to load the
 *   order's amount. Payment (creating and paying orders, refunds) is the billing service's: the
 *   stand-in creates no order of its own and nothing here puts one in; only test code does. Calls
 *   that no job of the app reaches and that are not the stand-in's work answer
 *   business_not_supported.
 */
package cn.com.melrevik.tsm.business;

import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;
import cn.com.melrevik.tsm.business.bean.Activity;
import cn.com.melrevik.tsm.business.bean.BusinessOrder;
import cn.com.melrevik.tsm.business.bean.CardAppInfo;
import cn.com.melrevik.tsm.business.bean.CardAppRecord;
import cn.com.melrevik.tsm.business.bean.LoginInfo;
import cn.com.melrevik.tsm.business.bean.MainOrder;
import cn.com.melrevik.tsm.business.bean.Notice;
import cn.com.melrevik.tsm.business.bean.PayOrder;
import cn.com.melrevik.tsm.business.bean.TerminalBackInfo;
import cn.com.melrevik.tsm.business.bean.UserInfo;
import cn.com.melrevik.tsm.business.bean.VersionInfo;
import cn.com.melrevik.tsm.business.card.CardManagerFactory;
import cn.com.melrevik.tsm.business.card.base.CardManager;
import cn.com.melrevik.tsm.business.enums.EnumBusinessOrderType;
import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;
import cn.com.melrevik.tsm.business.enums.EnumRechargeMode;
import cn.com.melrevik.tsm.business.exception.BusinessException;
import cn.com.melrevik.util.FM_Bytes;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardAppTrade {

	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_NO_USER = 1000;
	public static final int RESULT_WRONG_PASSWORD = 1001;
	public static final int RESULT_USER_EXISTS = 1002;
	public static final int RESULT_USER_INVALID = 1003;

	// The terminal number the service loads the card with
	private static final byte[] TERMINAL_ID = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

	private volatile ApduExternalHandler apduHandler = null;

	private final Map<String, UserInfo> users = new HashMap<String, UserInfo>();
	private final List<BusinessOrder> orders = new ArrayList<BusinessOrder>();
	private String loginUser = null;
	private final SecureRandom random = new SecureRandom();

	void setApduHandler(ApduExternalHandler apduHandler) {
		this.apduHandler = apduHandler;
	}

	// ---- card reads ----

	public byte[] getAppNo(EnumCardAppType cardAppType) throws BusinessException {
		return cardManager(cardAppType).getAppNo();
	}

	public Integer getBalance(EnumCardAppType cardAppType) throws BusinessException {
		return cardManager(cardAppType).getBalance();
	}

	public List<CardAppRecord> getCardAppRecords(EnumCardAppType cardAppType) throws BusinessException {
		return cardManager(cardAppType).getRecords();
	}

	public String getFaceID(EnumCardAppType cardAppType) throws BusinessException {
		return cardManager(cardAppType).getFaceID();
	}

	public CardAppInfo getCardAppInfo(int infoType, EnumCardAppType cardAppType) throws BusinessException {
		throw notSupported("卡应用信息");
	}

	// ---- the card issuer's service ----

	/**
	 * Result 0 logs the user in; 1000 for an unknown user, 1001 for a wrong password.
	 */
	public synchronized LoginInfo loginVer2(String userName, String password) throws BusinessException {
		UserInfo user = users.get(userName);
		if (user == null) {
			return new LoginInfo(RESULT_NO_USER);
		}
		if (!user.getPassword().equals(password)) {
			return new LoginInfo(RESULT_WRONG_PASSWORD);
		}
		loginUser = userName;
		return new LoginInfo(RESULT_OK);
	}

	/**
	 * 0 when the user is registered; 1002 when the name is taken, 1003 without name or password.
	 */
	public synchronized int registerVer2(UserInfo userInfo) throws BusinessException {
		if (userInfo.getUserName() == null || userInfo.getUserName().length() == 0 || userInfo.getPassword() == null) {
			return RESULT_USER_INVALID;
		}
		if (users.containsKey(userInfo.getUserName())) {
			return RESULT_USER_EXISTS;
		}
		users.put(userInfo.getUserName(), userInfo);
		return RESULT_OK;
	}

	public synchronized int logout() throws BusinessException {
		loginUser = null;
		return RESULT_OK;
	}

	/**
	 * The logged-in user's orders (the user name is the card's SEID in hex), newest first, from
	 * start, at most count; orderStatus unknown means any state.
	 */
	public synchronized List<BusinessOrder> queryBusinessOrders(int start, int count, EnumCardAppType cardAppType,
			EnumBusinessOrderType businessOrderType, EnumOrderStatus orderStatus) throws BusinessException {
		requireLogin();
		List<BusinessOrder> matching = new ArrayList<BusinessOrder>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			BusinessOrder order = orders.get(i);
			if (isOwn(order) && order.getBusinessOrderType() == businessOrderType
					&& (orderStatus == EnumOrderStatus.unknown || order.getTradeState() == orderStatus)) {
				matching.add(order);
			}
		}
		List<BusinessOrder> page = new ArrayList<BusinessOrder>();
		for (int i = Math.max(start, 0); i < matching.size() && page.size() < count; i++) {
			page.add(matching.get(i));
		}
		return page;
	}

	/**
	 * Loads a paid (or earlier failed) order of the logged-in user onto the card. True when the card
	 * was loaded (the order is then success). False when the order cannot be recharged, when the card
	 * refused (failure) or when the load's outcome is unknown (unsettled). Throws, leaving the order
	 * as it was, when the card could not be reached. The application number is not checked.
	 */
	public boolean remoteRecharge(byte[] orderNo, byte[] appNo) throws BusinessException {
		BusinessOrder order;
		synchronized (this) {
			requireLogin();
			order = findOrder(orderNo, false);
			if (order == null || (order.getTradeState() != EnumOrderStatus.hasPaid
					&& order.getTradeState() != EnumOrderStatus.failure)) {
				return false;
			}
		}
		EnumOrderStatus state = EnumOrderStatus.success;
		try {
			cardManager(EnumCardAppType.CARD_APP_TYPE_SH).load(order.getAmount(), TERMINAL_ID, new Date());
		} catch (BusinessException e) {
			if (e.getErrorMsg() == BusinessException.ErrorMessage.local_load_result_unknown) {
				state = EnumOrderStatus.unsettled;
			} else if (e.getErrorMsg() == BusinessException.ErrorMessage.local_apdu_reponse_invalid) {
				state = EnumOrderStatus.failure;
			} else {
				throw e;
			}
		}
		synchronized (this) {
			order.setTradeState(state);
		}
		return state == EnumOrderStatus.success;
	}

	/**
	 * Settles an unsettled order of the logged-in user as done: 0, or 1 when there is no such order.
	 */
	public synchronized int doUnsolvedOrder(byte[] orderNo, byte[] appNo) throws BusinessException {
		requireLogin();
		BusinessOrder order = findOrder(orderNo, false);
		if (order == null || order.getTradeState() != EnumOrderStatus.unsettled) {
			return RESULT_FAILED;
		}
		order.setTradeState(EnumOrderStatus.success);
		return RESULT_OK;
	}

	/**
	 * A new eight-digit code for collecting the invoice of a completed order (by main order number);
	 * the order's invoice then counts as taken.
	 */
	public synchronized String getInvoiceToken(byte[] mainOrder) throws BusinessException {
		requireLogin();
		BusinessOrder order = findOrder(mainOrder, true);
		if (order == null || order.getTradeState() != EnumOrderStatus.success) {
			throw new BusinessException("订单未完成", BusinessException.ErrorMessage.business_order_invalid);
		}
		if (order.getInvoiceStatus() != 0) {
			throw new BusinessException("发票已领取", BusinessException.ErrorMessage.business_order_invalid);
		}
		String token = String.format("%08d", random.nextInt(100000000));
		order.setInvoiceStatus(1);
		return token;
	}

	// ---- not the stand-in's work ----

	public MainOrder applyAct4Pay(byte[] orderNo, EnumCardAppType cardAppType, byte[] commData) throws BusinessException {
		throw notSupported("支付");
	}

	public MainOrder apply4Pay(int amount, EnumRechargeMode rechargeMode, byte[] phoneNo, EnumCardAppType cardAppType)
			throws BusinessException {
		throw notSupported("支付");
	}

	public int doRefund(byte[] mainOrder) throws BusinessException {
		throw notSupported("退款");
	}

	public List<Notice> getNotices() throws BusinessException {
		throw notSupported("公告");
	}

	public int modifyPassword(String userName, String newPassword) throws BusinessException {
		throw notSupported("修改密码");
	}

	public int modifyUserInfo(UserInfo userInfo) throws BusinessException {
		throw notSupported("修改用户信息");
	}

	public List<Activity> queryActivities(EnumCardAppType cardAppType, String activityType) throws BusinessException {
		throw notSupported("活动");
	}

	public BusinessOrder queryBusinessOrder(byte[] orderNo) throws BusinessException {
		throw notSupported("订单查询");
	}

	public List<BusinessOrder> queryConfirmDoubtOrder(EnumCardAppType cardAppType) throws BusinessException {
		throw notSupported("可疑订单");
	}

	public MainOrder queryMainOrder(byte[] orderNo) throws BusinessException {
		throw notSupported("主订单");
	}

	public List<MainOrder> queryMainOrders(int start, int count, EnumOrderStatus orderStatus, EnumCardAppType cardAppType)
			throws BusinessException {
		throw notSupported("主订单");
	}

	public PayOrder queryPayOrder(byte[] orderNo) throws BusinessException {
		throw notSupported("支付订单");
	}

	public List<PayOrder> queryPayOrders(int start, int count, EnumCardAppType cardAppType) throws BusinessException {
		throw notSupported("支付订单");
	}

	public List<BusinessOrder> queryUnsolvedOrder(EnumCardAppType cardAppType) throws BusinessException {
		throw notSupported("未决订单查询");
	}

	public UserInfo queryUserInfo(String userName) throws BusinessException {
		throw notSupported("用户信息");
	}

	public VersionInfo queryVersion() throws BusinessException {
		throw notSupported("版本");
	}

	public int terminalInfoBack(TerminalBackInfo terminalBackInfo) throws BusinessException {
		throw notSupported("终端反馈");
	}

	// ---- helpers ----

	private CardManager cardManager(EnumCardAppType cardAppType) {
		CardManager cardManager = CardManagerFactory.instance().getCardManager(cardAppType);
		cardManager.setApduHandler(apduHandler);
		return cardManager;
	}

	private void requireLogin() throws BusinessException {
		if (loginUser == null) {
			throw new BusinessException("请先登录", BusinessException.ErrorMessage.business_user_not_login);
		}
	}

	private boolean isOwn(BusinessOrder order) {
		return FM_Bytes.bytesToHexString(order.getSeid()).equalsIgnoreCase(loginUser);
	}

	/**
	 * The logged-in user's order with this order number (or main order number).
	 */
	private BusinessOrder findOrder(byte[] number, boolean main) {
		for (BusinessOrder order : orders) {
			if (isOwn(order) && Arrays.equals(main ? order.getMainOrder() : order.getOrder(), number)) {
				return order;
			}
		}
		return null;
	}

	private static BusinessException notSupported(String what) {
		return new BusinessException(what, BusinessException.ErrorMessage.business_not_supported);
	}
}
