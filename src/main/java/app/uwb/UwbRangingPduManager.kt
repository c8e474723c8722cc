/*
 * Checks incoming UWB ranging PDUs for one car key endpoint, with one handler per PDU type.
 * Handlers log, then compare the payload with the length UwbPduUtils gives for that type, and null
 * or mis-sized input gets an empty ApduResponse with code 3. The RsRq handler also writes the
 * shared CarKeyEndpoint low-power fields.
 */
package app.uwb

import android.bluetooth.BluetoothDevice
import com.oplus.cardigitalkey.dkf.manager.UwbHelper
import com.oplus.cardigitalkey.dkf.processor.ApduProcessor
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.UwbPduUtils

class UwbRangingPduManager(private var mEndpointData: CarKeyEndpoint) {

    init {
        UwbHelper.getUwbSession()
        UwbHelper.getUwbExtension()
    }

    private val mPendingIds: List<Int> = ArrayList()
    /**
     * The endpoint must already hold a device, because the !! on mDevice makes construction throw
     * NullPointerException when it is null.
     */
    private val mDevice: BluetoothDevice = mEndpointData.mDevice!!

    fun handleRangingStartPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        // The length must match exactly, so a payload one byte short or one byte long is rejected
        // just like null.
        if (data == null || data.size != UwbPduUtils.getRangingStartSize()) {
            return ApduProcessor.ApduResponse(byteArrayOf(), 3)
        }
        return ApduProcessor.ApduResponse(byteArrayOf(), 3)
    }

    fun handleRangingStopPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        if (data != null) {
            // Any given PDU is not handled and fails
            throw NullPointerException()
        }
        return ApduProcessor.ApduResponse(byteArrayOf(), 3)
    }

    fun handleRangingSyncPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        if (data == null || data.size != UwbPduUtils.getRangingStartSize()) {
            return ApduProcessor.ApduResponse(byteArrayOf(), 3)
        }
        return ApduProcessor.ApduResponse(byteArrayOf(), 3)
    }

    fun handleUwbRangingRsRqPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        if (data == null || data.size != UwbPduUtils.getUwbRangingRsRqSize()) {
            Logger2.debug(TAG, "handleUwbRangingRsRqPdu data error")
            return ApduProcessor.ApduResponse(byteArrayOf(), 3)
        }
        // A valid RsRq wakes a low-power endpoint: the pending send-intent timer is cancelled, the
        // send flag is set and low power is cleared. An endpoint not in low power is left as is.
        if (mEndpointData.mIsLowPower) {
            mEndpointData.mSendIntentTimer.cancel()
            mEndpointData.mSendIntent = true
            mEndpointData.mIsLowPower = false
        }
        // A well-formed PDU is not handled further and fails
        throw NullPointerException()
    }

    fun handleRangingPollPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        // Poll and data PDUs each use their own expected length from UwbPduUtils.
        if (data == null || data.size != UwbPduUtils.getRangingPollSize()) {
            return ApduProcessor.ApduResponse(byteArrayOf(), 3)
        }
        return ApduProcessor.ApduResponse(byteArrayOf(), 3)
    }

    fun handleRangingDataPdu(data: ByteArray?): ApduProcessor.ApduResponse {
        Logger2.debug(TAG, "")
        if (data == null || data.size != UwbPduUtils.getRangingDataSize()) {
            return ApduProcessor.ApduResponse(byteArrayOf(), 3)
        }
        // A well-formed PDU is not handled and fails
        throw NullPointerException()
    }

    fun reset() {
    }

    companion object {
        private const val TAG = "OplusBleDkUwbRangingPduManager"
    }
}
