/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card application install side (the class
 * BusinessManager.getCardAppInstall returns): only the members this app calls. Issuing and deleting
 * card applications is the card issuer's service's work with its keys; the stand-in service does
 * not do it.
 */
package cn.com.melrevik.tsm.business;

import cn.com.melrevik.tsm.business.enums.EnumCardAppType;
import cn.com.melrevik.tsm.business.exception.BusinessException;

public class CardAppInstall {

	public byte[] deleteApp(byte[] appIdToDel, EnumCardAppType cardAppType, byte[] signData, String cardAppId)
			throws BusinessException {
		throw new BusinessException("删除卡应用", BusinessException.ErrorMessage.business_not_supported);
	}

	public boolean issuer(byte[] fmPubKeyCert, byte fmPubKeyAlgId, byte[] signedHash, byte[] ownPubKeyCert)
			throws BusinessException {
		throw new BusinessException("发卡", BusinessException.ErrorMessage.business_not_supported);
	}

	/**
	 * Nothing is issued here, so the handler is never called.
	 */
	public void registerIssuerProcessHandler(IssuerProcessHandler issuerProcessHandler) {
	}
}
