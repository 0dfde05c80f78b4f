/*
 * Declares the operations a client library offers for user accounts, issuing and deleting card
 * applications, recharge, payment and refund, and queries for orders, balances, records,
 * activities and notices. Every method except the two handler setters can throw the checked
 * BusinessException, so callers must handle it on nearly every call. Card applications are chosen
 * with EnumCardAppType, while order numbers and seid values travel as raw byte arrays. No call
 * order is stated here, so any such rule belongs to the implementation.
 */
package cn.com.melrevik.nfcos.client.libs.general;

import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;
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
import cn.com.melrevik.tsm.business.enums.EnumBusinessOrderType;
import cn.com.melrevik.tsm.business.enums.EnumCardAppStatus;
import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.enums.EnumOrderStatus;
import cn.com.melrevik.tsm.business.enums.EnumRechargeMode;
import cn.com.melrevik.tsm.business.exception.BusinessException;

import java.util.List;

/**
 * The abstract modifier on the interface and on each method is implied by Java, so every method
 * stays public and an implementation must provide all of them.
 */
public abstract interface NfcosClientManager
{
  /**
   * The setters for the two handlers declare no checked exception, unlike every other method here.
   */
  public abstract void registerIssuerProcessHandler(IssuerProcessHandler issuerProcessHandler);

  public abstract void setApduExternalHandler(ApduExternalHandler apduExternalHandler);

  public abstract int register(UserInfo userInfo)
    throws BusinessException;

  public abstract LoginInfo login(String userName, String password)
    throws BusinessException;

  /**
   * Returns a boxed Integer, which unlike the int results elsewhere can hold null, so unboxing it
   * without a check can throw.
   */
  public abstract Integer getBalance(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract List<CardAppRecord> getCardAppRecords(EnumCardAppType cardAppType)
    throws BusinessException;

  /**
   * Issue requests come in two forms that differ only in pricing: an int amount here, a
   * productCode string in applyIssueByProduct.
   */
  public abstract MainOrder applyIssue(EnumCardAppType cardAppType, int amount, byte[] seid, EnumRechargeMode rechargeMode, String activityCode, byte[] extraData)
    throws BusinessException;

  public abstract MainOrder applyIssueByProduct(EnumCardAppType cardAppType, String productCode, byte[] seid, EnumRechargeMode rechargeMode, String activityCode, byte[] extraData)
    throws BusinessException;

  /**
   * Takes the order number as bytes plus a single issueType byte; a false result is separate from
   * failures thrown as BusinessException.
   */
  public abstract boolean doIssue(byte[] orderNo, byte issueType, byte[] seid, byte[] extraData)
    throws BusinessException;

  public abstract byte[] getSeid4FmshChip()
    throws BusinessException;

  /**
   * Unlike applyPay, this also takes an existing orderNo and has no seid parameter.
   */
  public abstract MainOrder applyActPay(byte[] orderNo, EnumRechargeMode rechargeMode, int amount, EnumCardAppType cardAppType, byte[] extraData)
    throws BusinessException;

  public abstract boolean recharge(byte[] orderNo, byte[] extraData)
    throws BusinessException;

  public abstract int terminalFeedback(TerminalBackInfo terminalBackInfo)
    throws BusinessException;

  public abstract CardAppInfo getCardAppInfo(int infoType, EnumCardAppType cardAppType)
    throws BusinessException;

  /**
   * Returns a byte array rather than an int or boolean, and takes a free-text reason along with
   * the order number and seid.
   */
  public abstract byte[] deleteApp(byte[] orderNo, EnumCardAppType cardAppType, byte[] seid, String reason)
    throws BusinessException;

  /**
   * Takes start and count, the same pair used by queryPayOrders and queryMainOrders, plus enum
   * arguments for card type, order type and status.
   */
  public abstract List<BusinessOrder> queryBusinessOrders(int start, int count, EnumCardAppType cardAppType, EnumBusinessOrderType businessOrderType, EnumOrderStatus orderStatus)
    throws BusinessException;

  /**
   * queryBusinessOrders, queryPayOrders and queryMainOrders each have a single-order form keyed by
   * the orderNo bytes.
   */
  public abstract BusinessOrder queryBusinessOrder(byte[] orderNo)
    throws BusinessException;

  public abstract List<PayOrder> queryPayOrders(int start, int count, EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract PayOrder queryPayOrder(byte[] orderNo)
    throws BusinessException;

  public abstract MainOrder applyPay(int amount, EnumRechargeMode rechargeMode, byte[] seid, EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract List<MainOrder> queryMainOrders(int start, int count, EnumCardAppType cardAppType, EnumOrderStatus orderStatus)
    throws BusinessException;

  public abstract MainOrder queryMainOrder(byte[] orderNo)
    throws BusinessException;

  public abstract byte[] getAppNo(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract String getFaceID(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract int logout()
    throws BusinessException;

  public abstract int modifyUserInfo(UserInfo userInfo)
    throws BusinessException;

  public abstract UserInfo queryUserInfo(String userName)
    throws BusinessException;

  public abstract int modifyPassword(String oldPassword, String newPassword)
    throws BusinessException;

  public abstract VersionInfo queryVersion()
    throws BusinessException;

  public abstract EnumCardAppStatus getCardAppState(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract int doRefund(byte[] orderNo)
    throws BusinessException;

  /**
   * Lists BusinessOrder objects for one card application type with no paging arguments, whereas
   * doUnsolvedOrder acts on one order number and seid.
   */
  public abstract List<BusinessOrder> queryUnsolvedOrders(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract int doUnsolvedOrder(byte[] orderNo, byte[] seid)
    throws BusinessException;

  public abstract String getInvoiceToken(byte[] orderNo)
    throws BusinessException;

  public abstract List<BusinessOrder> queryConfirmDoubtOrders(EnumCardAppType cardAppType)
    throws BusinessException;

  public abstract List<Activity> queryActivities(EnumCardAppType cardAppType, String activityType)
    throws BusinessException;

  public abstract List<Notice> getNotices()
    throws BusinessException;
}
