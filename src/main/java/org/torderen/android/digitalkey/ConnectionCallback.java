/*
 * Tells bind's caller whether the service connected (onSuccess) or disconnected (onFailed).
 */
package org.torderen.android.digitalkey;

/**
 * ConnectionCallback
 */
public interface ConnectionCallback {
  void onSuccess();
  void onFailed();
}
