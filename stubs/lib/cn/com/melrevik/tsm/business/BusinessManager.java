/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) business manager: only the members this
 * app calls. It hands the APDU channel to the trade side, which reads the card through it.
 */
package cn.com.melrevik.tsm.business;

import cn.com.melrevik.nfcos.client.libs.general.db.DBHelper;
import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;

public class BusinessManager {

	private final CardAppTrade cardAppTrade = new CardAppTrade();
	private final CardAppInstall cardAppInstall = new CardAppInstall();

	/**
	 * The stand-in service keeps its data in memory and does not use the local data handler.
	 */
	public void registerLocalDataHandler(DBHelper dbHelper) {
	}

	/**
	 * The phone's description sent along to the service; the stand-in service does not use it.
	 */
	public void setMobileInfo(byte[] mobileInfo) {
	}

	public void setApduHandler(ApduExternalHandler apduHandler) {
		cardAppTrade.setApduHandler(apduHandler);
	}

	public CardAppInstall getCardAppInstall() {
		return cardAppInstall;
	}

	public CardAppTrade getCardAppTrade() {
		return cardAppTrade;
	}
}
