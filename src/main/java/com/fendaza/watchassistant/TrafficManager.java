/*
 * Keeps one process-wide pairing of an NFC client manager and an APDU handler bound to a device
 * address. The first getInstance(address, c) builds both and registers the handler with the
 * manager. Later calls only retarget the handler to the new address, and their Context is not
 * used. The no-argument getInstance returns null until the two-argument form has run.
 */
package com.fendaza.watchassistant;

import android.content.Context;

import cn.com.melrevik.nfcos.client.libs.general.NfcosClientManager;
import cn.com.melrevik.nfcos.client.libs.general.NfcosClientManagerFactory;

import com.fendaza.until.Utils;
import com.fendaza.watchassistant.fudan.ApduExternalHandlerImp;

public class TrafficManager {
	
	private NfcosClientManager clientManager =null;
	private ApduExternalHandlerImp apduHandlerImpl =null;
	private static TrafficManager sIntance = null;
	public static TrafficManager getInstance(String address,Context c){		
		if( sIntance ==null ){
			sIntance =  new TrafficManager(address,c);			
		}else{
			sIntance.setAddress(address);			
		}
		return sIntance;
	}
	
	public static TrafficManager getInstance(){		
		return sIntance;		
	}
	
	public NfcosClientManager getClientManager(){		
		return clientManager;		
	}
	
	public ApduExternalHandlerImp getApduHandler(){		
		return apduHandlerImpl;		
	}
	
	private TrafficManager(String address,Context c){
		// The address goes through Utils.addmao both here and in setAddress.
		apduHandlerImpl = ApduExternalHandlerImp.getInstance(Utils.addmao(address),c );
		clientManager = NfcosClientManagerFactory.getNfcosClientManager();
		clientManager.setApduExternalHandler(apduHandlerImpl);
	}
	
	public void setAddress(String address){
		apduHandlerImpl.setAddress(Utils.addmao(address));
	}
	
	
}
