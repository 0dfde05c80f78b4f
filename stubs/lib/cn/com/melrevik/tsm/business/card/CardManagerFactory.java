/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card layer factory: only the members this
 * app calls. The one card application type (the Shanghai transit card) has the e-purse card layer.
 */
package cn.com.melrevik.tsm.business.card;

import cn.com.melrevik.tsm.business.card.base.CardManager;
import cn.com.melrevik.tsm.business.enums.EnumCardAppType;

public class CardManagerFactory {

	private static final CardManagerFactory instance = new CardManagerFactory();

	public static CardManagerFactory instance() {
		return instance;
	}

	public CardManager getCardManager(EnumCardAppType cardAppType) {
		return new CardManager();
	}
}
