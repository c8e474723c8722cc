package com.android.se;

import android.os.IBinder;
import android.os.IInterface;
import android.se.omapi.ISecureElementService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's own shadow of ISecureElementService.Stub (which answers from canned mock
 * applets): asInterface hands SEService the service bound for it, and when nothing was bound
 * (Robolectric's default binding) the phone's secure-element stand-in of SeStandIn.
 */
@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
public class ShadowSecureElementServiceStub {

    public ShadowSecureElementServiceStub() {
    }

    @Implementation
    protected static ISecureElementService asInterface(IBinder binder) {
        if (binder == null) return SeStandIn.INSTANCE.service();
        IInterface local = binder.queryLocalInterface(ISecureElementService.Stub.DESCRIPTOR);
        return local instanceof ISecureElementService ? (ISecureElementService) local : null;
    }
}
