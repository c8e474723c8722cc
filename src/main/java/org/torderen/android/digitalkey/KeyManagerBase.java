/*
 * Defines the key requests and leaves to subclasses how the remote service is reached. manageKey
 * packs its arguments into a lambda, and execute supplies a connected KeyRequestService to it. The
 * lambda then sends a named request whose reply reaches the caller's ResultCallback.
 */
package org.torderen.android.digitalkey;

import android.os.Bundle;

/**
 * KeyManagerBase
 */
public abstract class KeyManagerBase {

  /**
   * Implementations must either invoke action with a service or report the failure through
   * callback.
   */
  protected abstract void execute(ResultCallback<?> callback, RequestAction action);


  /**
   * 数字钥匙管理
   */
  public void manageKey(
    final byte[] keyId,
    final String action,
    final String requestFrom,
    final ResultCallback<Void> callback) {

    execute(callback, iService -> sendManageKeyRequest(keyId, action, requestFrom, callback, iService));
  }

  /**
   * 请求回调
   */
  @FunctionalInterface
  public interface RequestAction {

    void invoke(KeyRequestService iService);
  }

  /**
   * DigitalKeyFramework.manageKey(byte[], String , String , IDigitalKeyCallback)
   */
  private static void sendManageKeyRequest(
    final byte[] keyId,
    final String action,
    final String requestFrom,
    final ResultCallback<Void> callback,
    final KeyRequestService iService) {
    Bundle params = new Bundle();
    params.putByteArray("keyId", keyId);
    params.putString("action", action);
    params.putString("requestFrom", requestFrom);
    iService.request("DigitalKeyFramework.manageKey", params,
      callback.asDigitalKeyCallback(BundleParser.voidParser));
  }

}
