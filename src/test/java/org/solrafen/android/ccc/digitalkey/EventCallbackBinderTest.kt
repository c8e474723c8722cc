/*
 * Checks that calls made through the AIDL proxies of the event and RKE callback interfaces reach
 * the app's overridden methods. Each callback is wrapped by remote, so asInterface finds no local
 * interface and hands back a proxy that marshals every call through a Parcel. The recorded strings
 * check both the order and the content of what arrived.
 */
package org.solrafen.android.ccc.digitalkey

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventCallbackBinderTest {

    /**
     * A plain Binder with no attached interface, so queryLocalInterface returns null; onTransact
     * forwards each transaction to the real stub.
     */
    private fun remote(target: IBinder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target.transact(code, data, reply, flags)
    }

    @Test
    fun eventsReachTheAppsCallbacks() {
        val got = mutableListOf<String>()
        val events = object : DigitalKeyEventCallback() {
            override fun onVehicleNotificationReceived(notification: ByteArray) { got += "n${notification.size}" }
            override fun onStatusChanged(status: String) { got += status }
            override fun onProprietaryDataChanged() { got += "p" }
            override fun onUserAuthenticationPolicyChanged(newPolicy: String) { got += newPolicy }
            override fun onVehicleConnectionStatusUpdated(status: Boolean) { got += "c$status" }
        }
        val proxy = IDigitalKeyEventCallback.Stub.asInterface(remote(events))
        // Records "n2", the size of the two-byte notification.
        proxy.onVehicleNotificationReceivedInternal(byteArrayOf(1, 2))
        proxy.onStatusChangedInternal("ACTIVE")
        // None of the overrides records this call, so it adds nothing to the list.
        proxy.onSetPreferredInternal(0)
        proxy.onVehicleConnectionStatusUpdated(true)
        proxy.onProprietaryDataChangedInternal()

        val rke = object : DigitalKeyRkeCallback() {
            override fun onExecutionStatus(digitalKeyId: String, functionId: Int, status: Int, reason: Int) {
                got += "$digitalKeyId $functionId $status $reason"
            }
        }
        // 0x130 is 304, as it appears in the expected string.
        IDigitalKeyRkeCallback.Stub.asInterface(remote(rke)).onExecutionStatus("k1", 0x130, 1, 2)
        assertEquals(listOf("n2", "ACTIVE", "ctrue", "p", "k1 304 1 2"), got)
    }
}
