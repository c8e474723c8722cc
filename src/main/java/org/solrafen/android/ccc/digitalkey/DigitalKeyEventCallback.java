package org.solrafen.android.ccc.digitalkey;

/**
 * Adapts the internal binder methods to the public callbacks. Subclasses implement the four
 * abstract methods and may override the three optional hooks.
 */
public abstract class DigitalKeyEventCallback extends IDigitalKeyEventCallback.Stub {
    /**
     * The following constants define the possible Response Status Codes.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;

    public abstract void onVehicleNotificationReceived(byte[] notification);
    public abstract void onStatusChanged(String status);
    public abstract void onProprietaryDataChanged();
    public abstract void onUserAuthenticationPolicyChanged(String newPolicy);

    /**
     * Callback invoked when a new oem message is received.
     * @param oemData oem data
     * @hide
     */
    public void onVehicleOemAppMessageReceived(byte[] oemData) {
    }

    /**
     * Callback invoked when a new connection status is notified.
     * @hide
     */
    public void onVehicleConnectionStatusUpdated(boolean status) {
    }

    /**
     * Callback invoked when a new Wcc has been assigned.
     * @hide
     */
    public void onWccChanged(String wcc) {
    }

    /**
     * The forwarding methods are final so a subclass cannot replace them and skip its public
     * callback.
     */
    @Override
    public final void onVehicleNotificationReceivedInternal(byte[] notification){
        onVehicleNotificationReceived(notification);
    }

    @Override
    public final void onStatusChangedInternal(String status){
        onStatusChanged(status);
    }

    @Override
    public final void onProprietaryDataChangedInternal(){
        onProprietaryDataChanged();
    }

    @Override
    public final void onUserAuthenticationPolicyChangedInternal(String newPolicy){
        onUserAuthenticationPolicyChanged(newPolicy);
    }

    /**
     * The status callbacks below are ignored.
     */

    @Override
    public final void onSendRekCmdInternal(int status){
    }

    /**
     * Final with an empty body, so no subclass can receive this status code. The same applies to
     * the other status methods below.
     */
    @Override
    public final void onSendThroughCmdInternal(int status){
    }

    @Override
    public final void onSetNewVehiclePolicyInternal(int status){
    }

    @Override
    public final void onSetPreferredInternal(int status){
    }

    @Override
    public final void onSetRkeAuthConfigInternal(int status){
    }

    @Override
    public final void onSetUaPolicyInternal(int status){
    }
}
