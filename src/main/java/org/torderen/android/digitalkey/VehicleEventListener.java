/*
 * Callbacks for vehicle events, each carrying the keyId it concerns: BLE authentication, execution
 * and function status, connection changes, consecutive RKE confirmations and custom byte payloads.
 */
package org.torderen.android.digitalkey;

public interface VehicleEventListener {
  void onBleAuthStatusChange(byte[] keyId, int status);
  void onConsecutiveRkeConfirmation(byte[] keyId, int value, int keyNo, int spaceType, byte[] nonce);
  void onExecutionStatus(byte[] keyId, int functionId, int status, int action);
  void onFunctionStatus(byte[] keyId, int functionId, int status);
  void onConnectionStateChange(byte[] keyId, boolean isConnected);
  void onCustomEvent(byte[] keyId, byte[] content);
}
