/*
 * Receives the four Rke callbacks with empty default bodies, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package org.solrafen.android.ccc.digitalkey;

public abstract class DigitalKeyRkeCallback extends IDigitalKeyRkeCallback.Stub {
    public void onSubscriptionStatus(String digitalKeyId, int status){
    }
    public void onFunctionStatus(String digitalKeyId, int functionId, int trip, byte[] data){
    }
    public void onEnduringConfirmation(String digitalKeyId, int functionId, int status, byte[] data){
    }
    public void onExecutionStatus(String digitalKeyId, int functionId, int status, int reason){
    }
}
