/*
 * Checks that a digital-key request and its result survive a Parcel round trip. The service and
 * the callback are each wrapped in a binder with no local interface, so asInterface returns
 * proxies that marshal every call. The fake service turns the action into a result code. The
 * callback adapter has to map code 0 to onResult and other codes to onError. Binder.transact runs
 * onTransact on the calling thread, so both answers are recorded before the assertion.
 */
package org.torderen.android.digitalkey

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestBinderTest {

    /** A binder of another process: no local interface, every call goes through the Parcel. */
    private fun remote(target: IBinder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target.transact(code, data, reply, flags)
    }

    @Test
    fun requestAndItsResultCrossTheBinder() {
        val service = object : IDigitalKeyFrameworkClient.Stub() {
            override fun request(method: String, params: Bundle, result: IDigitalKeyCallback) {
                // For example, action "20100" gives code 20100 and action "0" gives code 0; any
                // other method name gives -1, which the test never sends.
                val code = if (method == "DigitalKeyFramework.manageKey") params.getString("action")!!.toInt() else -1
                result.onResult(Bundle().apply { putInt("code", code) })
            }
        }
        val client = IDigitalKeyFrameworkClient.Stub.asInterface(remote(service))
        val got = mutableListOf<String>()
        val callback = object : ResultCallback<Void> {
            override fun onResult(t: Void?) { got += "ok" }
            override fun onError(errorCode: Int, errorMessage: String, additionalInfo: String) {
                got += "$errorCode $errorMessage"
            }
        }
        // The callback is wrapped in remote too, so the service's onResult call is also parcelled
        // before the adapter sees it.
        fun send(action: String) = client.request("DigitalKeyFramework.manageKey",
            Bundle().apply { putString("action", action) },
            IDigitalKeyCallback.Stub.asInterface(remote(callback.asDigitalKeyCallback(BundleParser.voidParser).asBinder())))
        send("0")
        send("20100")
        // an error without a message of its own takes the text of the local table
        assertEquals(listOf("ok", "20100 本地无相关钥匙信息"), got)
    }
}
