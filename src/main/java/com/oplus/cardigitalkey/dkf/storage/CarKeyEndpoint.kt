/*
 * Holds all the state the app keeps for one car digital key endpoint: its identity, vehicle
 * configuration, mailbox layout, key and certificate material, pairing data, timers and the flow
 * currently running for it. Every field is a public mutable property with a default, so callers
 * fill the object in step by step. The companion object turns a vehicle's wireless capability
 * flags into a bit mask (NFC 1, BLE 2, UWB 4, LELR 8) and maps that mask to a "WCC1", "WCC2" or
 * "WCC3" label.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.bluetooth.BluetoothDevice
import app.carkey.flow.BaseFlow
import app.carkey.provider.Scp03Executors.Scp03Receiver
import com.oplus.cardigitalkey.dkf.task.net.QueryCarKeyInfoTask
import com.oplus.cardigitalkey.utils.CardApduBuilder
import kalman.KalmanFilter
import telnoza.TelnozaTwoEncryptor
import java.security.cert.X509Certificate
import java.util.Timer

class CarKeyEndpoint(type: String) {

    companion object {
        private const val TAG = "CarKeyEndpoint"
        private const val DBG = false
        /**
         * Equals 1 or 2 or 4 or 8, the mask with every capability bit set.
         */
        const val ALL_SUPPORT_TYPE = 15

        private const val SUPPORT_TYPE_NFC = 1
        private const val SUPPORT_TYPE_BLE = 2
        private const val SUPPORT_TYPE_UWB = 4
        private const val SUPPORT_TYPE_LBLR = 8

        fun isSupportNfc(type: Int): Boolean {
            return isSupportType(type, SUPPORT_TYPE_NFC)
        }

        fun isSupportBle(type: Int): Boolean {
            return isSupportType(type, SUPPORT_TYPE_BLE)
        }

        fun isSupportUwb(type: Int): Boolean {
            return isSupportType(type, SUPPORT_TYPE_UWB)
        }

        fun isSupportLelr(type: Int): Boolean {
            return isSupportType(type, SUPPORT_TYPE_LBLR)
        }

        /** Builds a bit mask of the wireless capabilities the vehicle supports. */
        fun getVehicleSupportType(wcc: DeviceConfiguration.WirelessCapConfiguration): Int {
            // Sets one bit per supported capability; for example NFC and BLE give 1 or 2 = 3, and
            // adding LELR gives 11. The LELR flag is read from the nested WccConfiguration, not
            // from WirelessCapConfiguration itself.
            var type = 0
            if (wcc.mSupportNfc) {
                type = type or SUPPORT_TYPE_NFC
            }
            if (wcc.mSupportBle) {
                type = type or SUPPORT_TYPE_BLE
            }
            if (wcc.mSupportUwb) {
                type = type or SUPPORT_TYPE_UWB
            }
            if (wcc.mWccConfiguration.mSupportLelr) {
                type = type or SUPPORT_TYPE_LBLR
            }
            return type
        }

        private fun isSupportType(source: Int, target: Int): Boolean {
            // True only when every bit of target is set in source: source 3 with target 7 gives 3,
            // which is not 7, so false. A zero target always gives false.
            return (source and target) == target && target != 0
        }

        /**
         * 获取设备的 Wireless Capability ID
         */
        fun getWcc(wcc: DeviceConfiguration.WirelessCapConfiguration): String {
            // When multi-WCC is not supported, the result is "WCC1" whatever the vehicle's
            // capabilities are.
            if (!CardApduBuilder.isMultiWccSupported()) {
                return "WCC1"
            }
            val type = getVehicleSupportType(wcc)
            // The three-bit test must run before the two-bit one, because any mask that passes it
            // also passes the NFC and BLE test. Masks 7 and 15 give "WCC3", 3 and 11 give "WCC2",
            // and any mask without both NFC and BLE, such as 6, falls through to "WCC1".
            if (isSupportType(type, SUPPORT_TYPE_NFC or SUPPORT_TYPE_BLE or SUPPORT_TYPE_UWB)) {
                return "WCC3"
            }
            if (isSupportType(type, SUPPORT_TYPE_NFC or SUPPORT_TYPE_BLE)) {
                return "WCC2"
            }
            return "WCC1"
        }
    }

    /**
     * Copies the constructor parameter into a mutable property, so it can be replaced after
     * construction.
     */
    var type = type

    private var _status = "STATUS_BEFORE_CREATE"
    /**
     * Gets the value of _status once, at construction; after that, assigning one of the two fields
     * does not change the other.
     */
    var status = _status

    var mailBoxMapping: MailBoxMapping = MailBoxMapping()

    var deviceConfiguration: DeviceConfiguration = DeviceConfiguration()

    var endpointConfiguration: EndpointConfiguration = EndpointConfiguration()
    var telnozaTwoEncryptor: TelnozaTwoEncryptor? = null

    var endpointCert: ByteArray? = null
    // A key identifying this endpoint.
    var keyId: ByteArray? = null
    var encryptionAttestation: ByteArray? = null
    var keyTrackResponse: ByteArray? = null
    var ephemeralPublicKey: ByteArray? = null
    var confidentialMailboxData: ByteArray? = null
    
    /** others */
    var friendlyName: String? = null
    var cardImgUrl: String? = null
    var vehiclePublicKeyCertificate: X509Certificate? = null
    var intermediateCertificate: X509Certificate? = null
    var pairingPassword: String? = null
    var vehicleOemName: String? = null
    var vehicleBrandId: String? = null
    var authPolicy: String? = null

    /**
     * Each java.util.Timer starts its own background thread when it is created, so every endpoint
     * instance owns two such threads from construction.
     */
    val mSendIntentTimer: Timer = Timer()
    val mRkeTimeOutTimer: Timer = Timer()

    var mSendIntent = true
    var mRkeTimeout = true
    var mSendActiveActionToCloud = false
    var mVehicleBrand: String? = null
    var mVehicleModel: String? = null
    var mSsoid: String? = null

    var opaqueDataGetFromDKF = false
    var opaqueDKAttestation: ByteArray? = null

    /**
     * Payload buffers start as empty arrays rather than null, so callers can read their size or
     * append to them without a null check.
     */
    var mWriteDataPayloadBuffer = ByteArray(0)
    var mOnlineSlotId: String? = null

    var mTempSlotId: String = ""

    // write data payload before the slot is created
    var mWriteDataPayloadBeforeCreate = ByteArray(0)
    var mWriteDataPayloadAfterCreate = ByteArray(0)
    var mWriteDataForFriend = false
    var mIsSeProsse = false
    var mIsLowPower = false
    var mRssi = 0.0
    var mKalman: KalmanFilter? = null
    var mPreferred = false
    var mCurrentFlow: BaseFlow? = null // current flow for this endpoint
    var mDevice: BluetoothDevice? = null
    var mDataProviding: DataProvide? = null
    var mActivationRequired = false
    var mScp03ReceiverExecutor: Scp03Receiver? = null
    var mActivationOptions: List<String>? = null
    var mPairingType: Int = 0
    var mDkaProtocolVersions = ByteArray(0)
    var mLongTermSharedSecret: ByteArray = ByteArray(0)
    var mSupportedEntitlements = emptyList<Int>()
    var mSharedKeyList = mutableListOf<QueryCarKeyInfoTask.SharedKey>()

    /** Mailbox layout of the endpoint. */
    class MailBoxMapping {
        // Always starts with eight entries, all null, one slot for each signaling bit.
        var sigBits: MutableList<ByteArray?> = MutableList(8) { null }
        // The length and offsets start at -1, which no valid length or offset can equal.
        var immobilizerTokenLength: Int = -1
        var signalingBitmapOffset: Int = -1
        var mailContentEndOffset: Int = -1
    }

    /** endpoint对端设备的附加数据 */
    class DeviceConfiguration {
        var wirelessCapConfiguration = WirelessCapConfiguration()   // Wireless Capability Configuration
        var sharingConfiguration = SharingConfiguration()
        var privateMailboxDataSubset: ByteArray? = null             // private Mailbox Data Subset
        var confidentialMailboxDataSubset: ByteArray? = null        // Confidential MailBox data Subset

        // 用于描述DK Profile的类型，分为Standard型和Proprietary型
        enum class DigitalKeyProfileType(val value: Byte) {
            STANDARD(0),
            PROPRIETARY(1);

            companion object {
                fun getByByte(value: Byte): DigitalKeyProfileType {
                    // first throws NoSuchElementException for any byte other than 0 or 1.
                    return values().first { it.value == value }
                }
            }
        }

        class WirelessCapConfiguration {
            var mSupportNfc = false
            var mSupportBle = false
            var mSupportUwb = false
            /**
             * Declared val, so this nested object stays the same one, while its own fields can
             * still be changed.
             */
            val mWccConfiguration: WccConfiguration = WccConfiguration()

            class WccConfiguration {
                var mSupportLelr = false
                var mBleAddress: String? = null
                var mBleIntroKey: ByteArray? = null
                var mBleOobKey: ByteArray? = null
                var mPeerBleIrk: ByteArray? = null
            }
        }

        class SharingConfiguration {   // DK Sharing Configuration
            var pinAttempts: Int? = null        // 分享密码的尝试次数
            var pinLength: Int? = null          // 分享码长度
            var sharingPwdLength: Int? = null   // 分享密码长度
            var vehicleOnlineCertDelivery = false
            var secondFactorActivationRequired = false
            /**
             * Unlike the other flags in this class, this one defaults to true.
             */
            var keyTrackingConfig = true
            var digitalKeyProfileList: ByteArray? = null
            /**
             * Stays STANDARD unless a caller sets it, for example from a byte passed through
             * getByByte.
             */
            var digitalKeyProfileType = DigitalKeyProfileType.STANDARD
            var tokenRetrievalConfig: Byte? = null
        }

    }

    class EndpointConfiguration {
        var optionGroupOne: Byte = 0x00                     // Option group one
        var optionGroupTwo: Byte = 0x00                     // Option group two
        var endpointIdentifier: String? = null              // Endpoint identifier
        var initKeySlot: ByteArray? = null                  // Initialization key slot
        var confidentialMailBoxSize: ByteArray? = null      // Confidential mailbox size
        var privateMailboxSize: ByteArray? = null           // Private mailbox size
        var protocolVersion: ByteArray? = null              // protocol version
        /**
         * Never null; starts as an eight-byte array filled with zeros.
         */
        var vehicleIdentifier: ByteArray =
            ByteArray(8) { 0 }                              // Vehicle identifier
        var authorizedPK: MutableList<ByteArray>? = null    // Authorized public keys
        var vehiclePK: ByteArray? = null                    // Vehicle public key
        var notAfter: ByteArray? = null
        var notBefore: ByteArray? = null
        var counterLimit: ByteArray? = null                 // Counter limit
    }

    /**
     * Pairs a byte array with an int current field. Because this is a data class with a ByteArray
     * property, its equals and hashCode compare the array by reference, not by content.
     */
    data class DataProvide(var data: ByteArray, var current: Int)

    /**
     * Both arrays default to null, and as a data class it compares them by reference, not by
     * content.
     */
    data class TelnozaTwoPlusData(var telnozaVersionArray: ByteArray? = null, var dkaProtocolVersionArray: ByteArray? = null)

}
