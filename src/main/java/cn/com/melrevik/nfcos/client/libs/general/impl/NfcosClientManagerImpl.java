/*
 * Wraps one BusinessManager behind the NfcosClientManager interface: order, account, query and
 * install calls are handed to its trade or install helper, and card reads first point the shared
 * APDU handler at an application. The same ApduExternalHandler is held here and given to the
 * BusinessManager by setApduExternalHandler, so that call must come before any card access.
 * getCardAppState and getSeid4FmshChip drive the handler directly: connect, send SELECT or fixed
 * commands, check for a 9000 status word, and always close in a finally block. The constructor
 * wires local storage, terminal info and a process-wide logger before any business call.
 */
package cn.com.melrevik.nfcos.client.libs.general.impl;

import cn.com.melrevik.FM_Exception;
import cn.com.melrevik.nfcos.client.libs.general.NfcosClientManager;
import cn.com.melrevik.nfcos.client.libs.general.db.DBHelper;
import cn.com.melrevik.nfcos.client.libs.general.log.FMLog4Android;
import cn.com.melrevik.nfcos.client.libs.general.util.TagUitl;
import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;
import cn.com.melrevik.tsm.business.BusinessManager;
import cn.com.melrevik.tsm.business.BusinessManagerFactory;
import cn.com.melrevik.tsm.business.IssuerProcessHandler;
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
import cn.com.melrevik.tsm.business.enums.EnumCardAppStatus;
import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;
import cn.com.melrevik.tsm.business.enums.EnumRechargeMode;
import cn.com.melrevik.tsm.business.enums.EnumTerminalOpType;
import cn.com.melrevik.tsm.business.exception.BusinessException;
import cn.com.melrevik.util.BCCUtil;
import cn.com.melrevik.util.CRCUtil;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.FM_CN;
import cn.com.melrevik.util.FM_Int;
import cn.com.melrevik.util.FM_Long;
import cn.com.melrevik.util.log.FMLog;
import cn.com.melrevik.util.log.LogFactory;

import java.util.Arrays;
import java.util.List;

public class NfcosClientManagerImpl implements NfcosClientManager {
	
	/**
	 * Obtained once from the factory in the constructor; every business call in this class goes
	 * through it, so it is never null after construction.
	 */
	private BusinessManager businessManager = null;
	
	// SH 卡应用 AID
	private static final byte[] SH_AID = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0x98, 0x07, 0x01};
	// 打开默认空的应用
	private static final byte[] EMPTY_AID = new byte[]{};
	
	
	// SELECT 命令头
	private static final byte[] SELECT_HEADER = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x09}; 
	
	/**
	 * Null until setApduExternalHandler runs. getAppNo, getBalance, getCardAppInfo,
	 * getCardAppRecords and getFaceID call open on it with no null check, so calling them first
	 * throws NullPointerException.
	 */
	private ApduExternalHandler apduHandler = null; 	
	
	/**
	 * Created in the constructor and installed as the LogFactory log, so other code logging
	 * through LogFactory shares this instance.
	 */
	private FMLog log = null;
	
	public NfcosClientManagerImpl(){
		// The BusinessManager must exist before the data handler and mobile info are set on it.
		businessManager = BusinessManagerFactory.getBusinessManager();
		businessManager.registerLocalDataHandler(new DBHelper(null, 1));
		// Three-byte terminal description whose last byte is the ANDROID terminal type id,
		// narrowed to a byte.
		businessManager.setMobileInfo(new byte[]{0x02, 0x01, (byte) EnumTerminalOpType.ANDROID.getId()});
		
		log = new FMLog4Android();
		// Log display is switched on before the logger is made global, so output appears from the
		// first log call.
		log.setShowLogFlag(true);
		LogFactory.getInstance().setLog(log);
	}

	@Override
	public byte[] deleteApp(byte[] appIdToDel, EnumCardAppType cardAppType,
			byte[] signData, String cardAppId) throws BusinessException {
		byte[] hash = null;
		// The install helper builds the result; this layer adds no checks, and a BusinessException
		// from it reaches the caller unchanged.
		hash = businessManager.getCardAppInstall().deleteApp(appIdToDel, cardAppType, signData, cardAppId);
		return hash;
	}

	@Override
	public boolean doIssue(byte[] fmPubKeyCert, byte fmPubKeyAlgId,
			byte[] signedHash, byte[] ownPubKeyCert) throws BusinessException {
		boolean result = false;
		result = businessManager.getCardAppInstall().issuer(fmPubKeyCert, fmPubKeyAlgId, signedHash, ownPubKeyCert);
		return result;
	}

	@Override
	public MainOrder applyActPay(byte[] orderNo, EnumRechargeMode payRemarkInfo, int rechargeTimes, EnumCardAppType cardAppType, byte[] phoneNo) throws BusinessException {
		MainOrder mainOrder = null;
		// The recharge mode id keeps only its low 8 bits, so it fits the one-byte field sent under
		// tag 0x02.
		byte[] devInfo = new byte[]{(byte) (payRemarkInfo.getId() & 0xFF)};
		// rechargeTimes is packed as a 4-byte field and sent under tag 0x01.
		byte[] amount = FM_Bytes.intToBytes(rechargeTimes, 4);
		// The request body joins three buildTLV fields in the order tags 0x02, 0x01, 0x03; phoneNo
		// is sent as given, so its length comes from the caller.
		byte[] commData = FM_Bytes.concatArrays(TagUitl.buildTLV((byte)0x02,devInfo),
				TagUitl.buildTLV((byte)0x01,amount),
				TagUitl.buildTLV((byte)0x03,phoneNo));
		
		// Logs the assembled body as hex before it is sent, so the exact bytes can be compared
		// with the server side.
		log.info(CRCUtil.startsWith(0x0142, ""), FM_Int.subSequence(0x72, "") +FM_Bytes.bytesToHexString(commData));
		// The caller's orderNo goes first, alongside the card type and the built body.
		mainOrder = businessManager.getCardAppTrade().applyAct4Pay(orderNo, cardAppType, commData);
		return mainOrder;
	}

	@Override
	public MainOrder applyIssue(EnumCardAppType cardAppType, int productCode,
			byte[] signedHash, EnumRechargeMode payRemarkInfo, String userName,
			byte[] phoneNo) throws BusinessException {
		MainOrder mainOrder = null;
		// getBytes() with no charset uses the platform default encoding, so the name bytes under
		// tag 0x05 depend on the device's encoding.
		byte[] realName = userName.getBytes();
		byte[] devInfo = new byte[]{(byte) (payRemarkInfo.getId() & 0xFF)};
		// The body holds four fields in the order tags 0x02, 0x01, 0x03, 0x05: mode byte, 4-byte
		// productCode, signedHash, then name bytes.
		byte[] commData = FM_Bytes.concatArrays(TagUitl.buildTLV((byte)0x02,devInfo), 
				TagUitl.buildTLV((byte)0x01,FM_Bytes.intToBytes(productCode, 4)),
				TagUitl.buildTLV((byte)0x03,signedHash),
				TagUitl.buildTLV((byte)0x05, realName));
		log.info(FM_Long.substring("", 0xF4), FM_Long.substring("", 0xF4) +FM_Bytes.bytesToHexString(commData));
		// Unlike applyActPay, the first argument passed here is phoneNo, not an order number.
		mainOrder = businessManager.getCardAppTrade().applyAct4Pay(phoneNo, cardAppType, commData);
		return mainOrder;
	}

	@Override
	public MainOrder applyIssueByProduct(EnumCardAppType cardAppType,
			String productCode, byte[] signedHash,
			EnumRechargeMode payRemarkInfo, String userName, byte[] phoneNo)
			throws BusinessException {
		MainOrder mainOrder = null;
		byte[] realName = userName.getBytes();
		// The product code is sent as its string bytes, not as the fixed 4-byte integer used in
		// applyIssue, so its length varies with the text.
		byte[] product = productCode.getBytes();
		byte[] devInfo = new byte[]{(byte) (payRemarkInfo.getId() & 0xFF)};
		// Same tags as applyIssue, but tag 0x01 is placed last. Order: 0x02, 0x03, 0x05, 0x01.
		byte[] commData = FM_Bytes.concatArrays(TagUitl.buildTLV((byte)0x02, devInfo), 
				TagUitl.buildTLV((byte)0x03,signedHash),
				TagUitl.buildTLV((byte)0x05, realName),
				TagUitl.buildTLV((byte)0x01, product));
		log.info(FM_CN.regionMatches("", 150), BCCUtil.equals("", 0x84, 0x2F) +FM_Bytes.bytesToHexString(commData));
		mainOrder = businessManager.getCardAppTrade().applyAct4Pay(phoneNo, cardAppType, commData);
		return mainOrder;
	}

	@Override
	public MainOrder applyPay(int amount,
			EnumRechargeMode payRemarkInfo, byte[] phoneNo,
			EnumCardAppType cardAppType) throws BusinessException {
		MainOrder mainOrder = null;
		// The trade helper builds the order body itself; this overload passes the raw amount and
		// mode.
		mainOrder = businessManager.getCardAppTrade().apply4Pay(amount, payRemarkInfo, phoneNo, cardAppType);
		return mainOrder;
	}

	@Override
	public int doRefund(byte[] orderNo) throws BusinessException {
		int totalCount = 0;
		totalCount = businessManager.getCardAppTrade().doRefund(orderNo);
		return totalCount;
	}

	@Override
	public int doUnsolvedOrder(byte[] orderNo, byte[] organizationCode)
			throws BusinessException {
		int retCount = 0;
		retCount = businessManager.getCardAppTrade().doUnsolvedOrder(orderNo, organizationCode);
		return retCount;
	}

	@Override
	public byte[] getAppNo(EnumCardAppType cardAppType)
			throws BusinessException {
		// Opens SH_AID for SH cards and an empty AID for all other types on the shared handler,
		// which the trade helper was given in setApduExternalHandler. The same switch repeats in
		// the other card-read methods below.
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			apduHandler.open(SH_AID);
		}else{
			apduHandler.open(EMPTY_AID);
		}
		return businessManager.getCardAppTrade().getAppNo(cardAppType);
	}

	@Override
	public Integer getBalance(EnumCardAppType cardAppType)
			throws BusinessException {
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			apduHandler.open(SH_AID);
		}else{
			apduHandler.open(EMPTY_AID);
		}
		return businessManager.getCardAppTrade().getBalance(cardAppType);
	}

	@Override
	public CardAppInfo getCardAppInfo(int recordNo, EnumCardAppType cardAppType)
			throws BusinessException {
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			apduHandler.open(SH_AID);
		}else{
			apduHandler.open(EMPTY_AID);
		}
		return businessManager.getCardAppTrade().getCardAppInfo(recordNo, cardAppType);
	}

	@Override
	public List<CardAppRecord> getCardAppRecords(EnumCardAppType cardAppType)
			throws BusinessException {
		List<CardAppRecord> records = null;
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			apduHandler.open(SH_AID);
		}else{
			apduHandler.open(EMPTY_AID);
		}
		records = businessManager.getCardAppTrade().getCardAppRecords(cardAppType);
		return records;
	}

	@Override
	public EnumCardAppStatus getCardAppState(EnumCardAppType cardAppType)
			throws BusinessException {
		// Unlike the other read methods, this one checks the handler explicitly and fails with a
		// BusinessException instead of a NullPointerException.
		if(apduHandler == null){
			throw new BusinessException(FM_Int.subSequence(0x016A, ""),BusinessException.ErrorMessage.local_business_apdu_handler_null);
		}
		// Refuses to start while the handler is already connected, so an ongoing session is not
		// reused or closed by the finally block below.
		if(apduHandler.isConnect()){
			throw new BusinessException(BCCUtil.equals("", 0x84, 0x50), BusinessException.ErrorMessage.local_business_apdu_handler_busying);
		}
		// Default result: it stays STATUS_NO_APP if the SELECT answer does not end in 9000.
		EnumCardAppStatus cardAppState = EnumCardAppStatus.STATUS_NO_APP;
		byte[] AID = null;
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			AID = SH_AID;
		}else{
			AID = EMPTY_AID;
		}
		// If connect fails, nothing was opened, so no close is needed and the method throws
		// instead of returning a status.
		if(apduHandler.connect()){
			try{
				// The header is cloned so the shared static array is not changed when its last
				// byte is overwritten.
				byte[] selectCmd = SELECT_HEADER.clone();
				// The length byte is set to the AID length: 9 for SH_AID, giving 00 A4 04 00 09
				// followed by the AID, and 0 for EMPTY_AID, giving a SELECT with no data.
				selectCmd[4] = (byte) (AID.length & 0xFF);
				byte[] rsp = apduHandler.transceive(FM_Bytes.concatArrays(selectCmd, AID));
				if(FM_Bytes.isEnd9000(rsp)){
					// STATUS_INSTALL is a temporary value. The card manager's report replaces it,
					// and if getStatus throws, the finally block still closes the handler before
					// the exception leaves.
					cardAppState = EnumCardAppStatus.STATUS_INSTALL;
					apduHandler.open(AID);
					
					CardManager cardMgr = CardManagerFactory.instance().getCardManager(cardAppType);
					// The card manager is given this same handler so its status commands run on
					// the connection opened here.
					cardMgr.setApduHandler(apduHandler);
					
					EnumCardAppStatus state = cardMgr.getStatus();
					cardAppState = state;
				}
			}finally{
				// Closing in finally frees the handler on every path after a successful connect,
				// including exceptions from transceive or getStatus.
				apduHandler.close();
			}
		}else{
			throw new BusinessException(FM_Exception.split(0xAC, 0x3E, ""), BusinessException.ErrorMessage.business_1920_unknow);
		}
		return cardAppState;
	}

	@Override
	public String getFaceID(EnumCardAppType cardAppType) throws BusinessException {
		String faceId = null;
		if(cardAppType == EnumCardAppType.CARD_APP_TYPE_SH){
			apduHandler.open(SH_AID);
		}else{
			apduHandler.open(EMPTY_AID);
		}
		faceId = businessManager.getCardAppTrade().getFaceID(cardAppType);
		return faceId;
	}

	@Override
	public String getInvoiceToken(byte[] orderNo) throws BusinessException {
		String invoiceToken = null;
		invoiceToken = businessManager.getCardAppTrade().getInvoiceToken(orderNo);
		return invoiceToken;
	}

	@Override
	public List<Notice> getNotices() throws BusinessException {
		List<Notice> notices = null;
		notices = businessManager.getCardAppTrade().getNotices();
		return notices;
	}

	@Override
	public byte[] getSeid4FmshChip() throws BusinessException {
		// Throws NullPointerException rather than BusinessException when no handler was set,
		// unlike getCardAppState.
		if(apduHandler == null){
			throw new NullPointerException(FM_CN.regionMatches("", 0x005A));
		}
		// The connection is opened before the try block, so a failed connect throws without
		// reaching the close in finally.
		if(!apduHandler.connect()){
			throw new BusinessException(BCCUtil.equals("", 0xA0, 0x12), BusinessException.ErrorMessage.business_1920_unknow);
		}
		byte[] seid = null;
		try{
        	// First sends a fixed command built from a hex string; any answer not ending in 9000
        	// aborts, with the response hex appended to the message.
        	byte[] selectSPAppApduCmd = FM_Bytes.hexStringToBytes(FM_Exception.split(0x0104, 0x6C, ""));
        	byte[] rsp = apduHandler.transceive(selectSPAppApduCmd);
        	if(!FM_Bytes.isEnd9000(rsp)){
        		throw new BusinessException(FM_Int.subSequence(0x0108, "") +FM_Bytes.bytesToHexString(rsp), BusinessException.ErrorMessage.local_apdu_reponse_invalid);
        	}
        	
        	// A second fixed command returns the data the ID is cut from, and it has the same 9000
        	// check.
        	byte[] getSEIDApduCmd = FM_Bytes.hexStringToBytes(CRCUtil.startsWith(0xE2, ""));
        	byte[] rsp1 = apduHandler.transceive(getSEIDApduCmd);
        	if(!FM_Bytes.isEnd9000(rsp1)){
        		throw new BusinessException(FM_Exception.split(0x0124, 0x2B, "") +FM_Bytes.bytesToHexString(rsp1), BusinessException.ErrorMessage.local_apdu_reponse_invalid);
        	}
        	// The 8-byte ID joins response bytes 15–18 and 23–26. Arrays.copyOfRange pads with
        	// zeros when the response is shorter than the end index, and throws if it is shorter
        	// than the start index.
        	seid = FM_Bytes.concatArrays(Arrays.copyOfRange(rsp1, 15, 19), Arrays.copyOfRange(rsp1, 23, 27));
        	log.info(BCCUtil.equals("", 0x92, 0x19), FM_Exception.split(0x0108, 0x2C, "") +FM_Bytes.bytesToHexString(seid));
		}finally{
			apduHandler.close();
		}
		// Returns non-null only when both commands succeeded. Any failure leaves by exception
		// after the handler is closed.
		return seid;
	}

	@Override
	public LoginInfo login(String loginName, String pwd)
			throws BusinessException {
		LoginInfo loginInfo = null;
		// Uses the trade helper's loginVer2 call; register below likewise uses registerVer2.
		loginInfo = businessManager.getCardAppTrade().loginVer2(loginName, pwd);
		return loginInfo;
	}

	@Override
	public int logout() throws BusinessException {
		int result = 0;
		result = businessManager.getCardAppTrade().logout();
		return result;
	}

	@Override
	public int modifyPassword(String loginName, String newPwd)
			throws BusinessException {
		int result = 0;
		result = businessManager.getCardAppTrade().modifyPassword(loginName, newPwd);
		return result;
	}

	@Override
	public int modifyUserInfo(UserInfo userInfo) throws BusinessException {
		int result = 0;
		result = businessManager.getCardAppTrade().modifyUserInfo(userInfo);
		return result;
	}

	@Override
	public List<Activity> queryActivities(EnumCardAppType cardAppType, String phoneNo)
			throws BusinessException {
		List<Activity> activities = null;
		activities = businessManager.getCardAppTrade().queryActivities(cardAppType, phoneNo);
		return activities;
	}

	@Override
	public BusinessOrder queryBusinessOrder(byte[] orderNo)
			throws BusinessException {
		BusinessOrder businessOrder = null;
		businessOrder = businessManager.getCardAppTrade().queryBusinessOrder(orderNo);
		return businessOrder;
	}

	@Override
	public List<BusinessOrder> queryBusinessOrders(int startIndex, int endIndex, EnumCardAppType cardAppType,
			EnumBusinessOrderType businessOrderType, EnumOrderStatus orderStatus)
			throws BusinessException {
		List<BusinessOrder> businessOrders = null;
		businessOrders = businessManager.getCardAppTrade().queryBusinessOrders(startIndex, endIndex, cardAppType, businessOrderType, orderStatus);
		return businessOrders;
	}

	@Override
	public List<BusinessOrder> queryConfirmDoubtOrders(EnumCardAppType cardAppType)
			throws BusinessException {
		List<BusinessOrder> businessOrders = null;
		businessOrders = businessManager.getCardAppTrade().queryConfirmDoubtOrder(cardAppType);
		return businessOrders;
	}

	@Override
	public MainOrder queryMainOrder(byte[] orderNo) throws BusinessException {
		MainOrder mainOrder = null;
		mainOrder = businessManager.getCardAppTrade().queryMainOrder(orderNo);
		return mainOrder;
	}

	@Override
	public List<MainOrder> queryMainOrders(int startIndex, int endIndex, EnumCardAppType cardAppType,
			EnumOrderStatus orderStatus) throws BusinessException {
		List<MainOrder> mainOrders = null;
		// The trade call takes orderStatus before cardAppType, the reverse of this method's
		// parameter order.
		mainOrders = businessManager.getCardAppTrade().queryMainOrders(startIndex, endIndex, orderStatus, cardAppType);
		return mainOrders;
	}

	@Override
	public PayOrder queryPayOrder(byte[] orderNo) throws BusinessException {
		PayOrder payOrder = null;
		payOrder = businessManager.getCardAppTrade().queryPayOrder(orderNo);
		return payOrder;
	}

	@Override
	public List<PayOrder> queryPayOrders(int startIndex, int endIndex, EnumCardAppType cardAppType)
			throws BusinessException {
		List<PayOrder> payOrders = null;
		payOrders = businessManager.getCardAppTrade().queryPayOrders(startIndex, endIndex, cardAppType);
		return payOrders;
	}

	@Override
	public List<BusinessOrder> queryUnsolvedOrders(EnumCardAppType cardAppType)
			throws BusinessException {
		List<BusinessOrder> businessOrders = null;
		businessOrders = businessManager.getCardAppTrade().queryUnsolvedOrder(cardAppType);
		return businessOrders;
	}

	@Override
	public UserInfo queryUserInfo(String loginName) throws BusinessException {
		UserInfo userInfo = null;
		userInfo = businessManager.getCardAppTrade().queryUserInfo(loginName);
		return userInfo;
	}

	@Override
	public VersionInfo queryVersion() throws BusinessException {
		VersionInfo version = null;
		version = businessManager.getCardAppTrade().queryVersion();
		return version;
	}

	@Override
	public boolean recharge(byte[] data, byte[] orderNo)
			throws BusinessException {
		boolean rechargeSuccess = false;
		// The data and order number go to the remote recharge call, and its boolean result is
		// returned unchanged.
		rechargeSuccess = businessManager.getCardAppTrade().remoteRecharge(data, orderNo);
		return rechargeSuccess;
	}

	@Override
	public int register(UserInfo userInfo) throws BusinessException {
		int count = 0;
		count = businessManager.getCardAppTrade().registerVer2(userInfo);
		return count;
	}

	@Override
	public void setApduExternalHandler(ApduExternalHandler apduHandler) {
		// Stores the handler and passes the same reference to the BusinessManager, so card access
		// here and inside the business layer share one connection state. This is why
		// getCardAppState refuses to start while the handler is already connected.
		this.apduHandler = apduHandler;
		businessManager.setApduHandler(this.apduHandler);
	}

	@Override
	public int terminalFeedback(TerminalBackInfo terminalBackInfo)
			throws BusinessException {
		int count = 0;
		count = businessManager.getCardAppTrade().terminalInfoBack(terminalBackInfo);
		return count;
	}

	@Override
	public void registerIssuerProcessHandler(IssuerProcessHandler issuerProcessHandler) {
		// Registration goes to the install helper, which doIssue and deleteApp also use.
		businessManager.getCardAppInstall().registerIssuerProcessHandler(issuerProcessHandler);
	}
	
}
