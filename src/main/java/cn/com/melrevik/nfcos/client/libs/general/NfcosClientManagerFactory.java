/*
 * Creates a new NfcosClientManagerImpl on each call and returns it typed as the interface.
 */
package cn.com.melrevik.nfcos.client.libs.general;

import cn.com.melrevik.nfcos.client.libs.general.impl.NfcosClientManagerImpl;

import unnamed.a0;

public class NfcosClientManagerFactory
{
  public static NfcosClientManager getNfcosClientManager()
  {
    NfcosClientManagerImpl nfcosClientManagerImpl = null;
    try {
      nfcosClientManagerImpl = new NfcosClientManagerImpl();
    } catch (a0 e) {
    }
    // Null is returned if the constructor threw a0.
    return nfcosClientManagerImpl;
  }
}
