/*
 * Single-method callback that receives one DigitalKeyData and may throw RemoteException to its
 * caller.
 */
package org.torderen.android.digitalkey;

import android.os.RemoteException;

/**
 * 数据消费回调
 */
@FunctionalInterface
public interface DataConsumer {

  void accept(DigitalKeyData digitalKeyData) throws RemoteException;

}
