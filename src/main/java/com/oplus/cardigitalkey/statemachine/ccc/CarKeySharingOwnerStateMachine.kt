/*
 * Runs the owner side of a car key sharing session as a message-driven state machine built on one
 * dialog taken from the flow. InitState writes vehicle data and fetches a token.
 * CreationRequestState builds a 7F31 key creation request and creates a mailbox. OwnerPollingState
 * waits for the friend's reply, ImportRequestState checks that reply and posts a 7F32 import
 * request, and CompleteState records the shared key. States move on by posting message 4201 with a
 * command index in arg1, which transitionByCommand maps to a state, while the dialog carries the
 * mode, slot id, certificates, mailbox id and cancel flags between them. Failure paths set a
 * statistics code, report a 5xxxx result through the flow and return without posting a further
 * command.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.os.Looper
import android.os.Message
import app.carkey.crypto.CertificateHelper
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.processor.WriteDataProcessor
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.dkf.storage.SharingDialogHelper
import com.oplus.cardigitalkey.dkf.task.net.ModifySharingRecordNetTask
import com.oplus.cardigitalkey.dkf.task.net.QueryCarKeyInfoTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.CreateMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.DeleteMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.ReadSecureContentFromMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.RetrieveTokenTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.UpdateMailboxTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.provider.Scp03Executors
import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OutputStream
import org.bouncycastle.asn1.DERGeneralizedTime
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.util.encoders.Base64
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData
import app.cardkey.task.AuthorizeTask
import app.cardkey.task.ClearSlotIdTask
import app.cardkey.task.GetSlotIdTask
import app.carkey.flow.OwnerSharingFlow
import statemachine.BaseState
import app.report.DigitalKeyStatistics
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.experimental.and

/**
 * 车钥匙分享车主侧状态机
 */
class CarKeySharingOwnerStateMachine(private val mFlow: OwnerSharingFlow, looper: Looper) :
    SharingStateMachine("CarKeySharingOwnerStateMachine", looper) {

    /**
     * 车钥匙实体
     */
    private var mEndpoint: CarKeyEndpoint? = null

    /**
     * 状态
     */
    private val mInitState = InitState()
    private val mCreationRequestState = CreationRequestState()
    private val mOwnerPollingState = OwnerPollingState()
    private val mImportRequestState = ImportRequestState()
    private val mCompleteState = CompleteState()

    /**
     * The constructor takes the dialog and its endpoint from the flow and clears any polling
     * strategy before adding the five states. The initial state must be chosen here, before
     * start() runs in create.
     */
    init {
        Logger2.d(TAG, "Init")
        dialog = mFlow.getDialog()
        // mEndpoint is a second reference to dialog.endpoint, taken once here. Later code reads
        // through both, so if dialog.endpoint were replaced afterwards the two would point at
        // different objects.
        mEndpoint = dialog.endpoint
        dialog.pollingStrategy = null
        addState(mInitState)
        addState(mCreationRequestState)
        addState(mOwnerPollingState)
        addState(mImportRequestState)
        addState(mCompleteState)
        // A restored dialog with isPollingOngoing set resumes in OwnerPollingState and skips init
        // and creation. OwnerPollingState sets that flag and saves the dialog on enter, and clears
        // it on exit, so the flag is true only while polling was active.
        if (dialog.isPollingOngoing) {
            initialState = mOwnerPollingState
        } else {
            initialState = mInitState
        }
    }

    /**
     * Queries the cloud record for the key and takes the entry whose keyId equals the hex of
     * dialog.endpoint's key id (the object init also stored as mEndpoint). If that entry holds a
     * sharing configuration, the endpoint's tokenRetrievalConfig is overwritten from its token
     * retrieval child. With no response, no match, an empty configuration or no such child, the
     * stored value stays as it was. It must run before CreationRequestState, which maps this byte
     * to the friend mode.
     */
    private fun checkAndUpdateConfig(endpoint: CarKeyEndpoint) {
        Logger2.i(TAG, "start checkAndUpdateConfig")
        val cakeyInfoResp = QueryCarKeyInfoTask().execute(ByteUtils.toHex(endpoint.keyId))
        var cakeyInfo: QueryCarKeyInfoTask.CakeyInfo? = null
        if (cakeyInfoResp?.data != null) {
            for (data in cakeyInfoResp.data!!) {
                if (ByteUtils.toHex(dialog.endpoint!!.keyId) == data.keyId) {
                    cakeyInfo = data
                    break
                }
            }
        }
        if (cakeyInfo?.sharingConfiguration?.isNotEmpty() == true) {
            Logger2.i(TAG, "exist sharing config: " + cakeyInfo.sharingConfiguration)
            // The configuration arrives as a hex string and is parsed as one TLV from offset 0. If
            // several children carry the token retrieval tag, the last one with a value wins.
            val sharingConfigTlv = TlvElement(ByteUtils.hexToBytes(cakeyInfo.sharingConfiguration!!), 0)
            if (sharingConfigTlv.childList != null) {
                for (child in sharingConfigTlv.childList!!.getElementList()) {
                    if (child.tagBytes.contentEquals(TlvTags.tokenRetrievalConfigTag())) {
                        if (child.value != null) {
                            Logger2.i(
                                TAG,
                                "sharing config is: " + endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
                            )
                            // toByte keeps only the low eight bits of the int. A one-byte value 04
                            // becomes 4, which CreationRequestState maps to mode 1.
                            endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig =
                                ByteUtils.bytesToInt(child.value!!).toByte()
                            Logger2.i(
                                TAG,
                                "update sharing config to: " + endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same two bytes on every call. CreationRequestState uses them as the value of the
     * device PIN tag when a PIN is needed.
     */
    private fun getFixedPayload(): ByteArray {
        return ByteUtils.intsToBytes(0x03, 0xE7)
    }

    /**
     * Derives 16 bytes with HKDF-SHA256. The first argument is the input keying material and no
     * salt is given, because BouncyCastle's HKDFParameters takes (ikm, salt, info), so the array
     * named salt is passed as the HKDF info. That array is the last 8 bytes of an 8-byte prefix
     * followed by gpPublic. With a 6-byte slot id it is the final 2 prefix bytes and then the 6
     * slot-id bytes. With 8 or more bytes it is just the last 8 bytes of gpPublic.
     */
    private fun deriveKey(shareSharePrivate: ByteArray, gpPublic: ByteArray): ByteArray {
        val shareInfo = ByteArray(8) + gpPublic
        val salt = shareInfo.copyOfRange(shareInfo.size - 8, shareInfo.size)
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(
            HKDFParameters(
                shareSharePrivate,
                null,
                salt
            )
        )
        val dervied = ByteArray(16)
        gen.generateBytes(dervied, 0, dervied.size)
        // generateBytes has already filled exactly 16 bytes, so this range returns a copy of the
        // whole array.
        return dervied.copyOfRange(0, 16)
    }

    /**
     * Rebuilds, for the friend, the sharing info held in a 7F4E element of a write-data payload.
     * Tags 5F50 and 5F51 are kept as they are, and the WCC child is re-encoded with a derived BLE
     * OOB key and the BLE intro key appended. The result is the encoded sharing info element. It
     * is an empty array when there is no 7F4E element, when that element has no children, or when
     * it has no sharing info child, and callers add it only when non-empty.
     */
    private fun buildWirelessCapability(endEphKeyListTlvElements: ByteArray): ByteArray {
        var errorByteArray = ByteArray(0)
        var dataElement: TlvElement? = null
        var datasList: MutableList<TlvElement>? = null
        val endpointConfigurationTlv = TlvElementList(endEphKeyListTlvElements)
        // The loop has no break, so if several top-level 7F4E elements exist, the last one is
        // used.
        for (element in endpointConfigurationTlv.getElementList()) {
            if (element.tagBytes.contentEquals(TlvTags.elementTag7f4e())) {
                Logger2.d(TAG, "element7f4e found")
                dataElement = element
            }
        }
        Logger2.d(TAG, "element7f4e: " + ByteUtils.toHex(dataElement?.encode()))
        if (dataElement != null) {
            datasList = dataElement.children?.getElementList()
        }
        if (datasList == null) {
            Logger2.e(TAG, "element7f4e is null")
            return errorByteArray
        }
        // datasList is non-null only when dataElement and its children both exist, so these
        // non-null assertions hold here.
        val encGeneralAuthDataTlvList = dataElement!!.children
        val encGeneralAuthDataList = encGeneralAuthDataTlvList!!.getElementList()
        // Each sharing info child found overwrites the result, so only the last one is returned.
        // Tags inside sharing info other than 5F50, 5F51 and WCC are dropped. For example,
        // children 5F50, X and WCC give a result holding 5F50 and the extended WCC only.
        for (child in encGeneralAuthDataList) {
            if (child.tagBytes.contentEquals(TlvTags.sharingInfoTag())) {
                val sharingInfoList = child.childList?.getElementList()
                val sharingInfoResultList = mutableListOf<TlvElement>()
                // A sharing info child without a nested list fails this non-null assertion and
                // throws.
                for (sharingInfo in sharingInfoList!!) {
                    if (sharingInfo.tagBytes.contentEquals(TlvTags.tag5f50())) {
                        Logger2.d(TAG, "add tag 5F50")
                        sharingInfoResultList.add(sharingInfo)
                    } else if (sharingInfo.tagBytes.contentEquals(TlvTags.tag5f51())) {
                        Logger2.d(TAG, "add tag 5F51")
                        sharingInfoResultList.add(sharingInfo)
                    } else if (sharingInfo.tagBytes.contentEquals(TlvTags.wccTag())) {
                        val wccInfoList = sharingInfo.childList
                        val elementList = wccInfoList!!.getElementList()
                        val wccTlvList = elementList.toMutableList()
                        // The OOB key is derived only when both the stored BLE OOB key and the
                        // friend slot id exist. Both callers run after CreationRequestState has
                        // stored the slot id, so the derived key is tied to the slot chosen for
                        // this friend. The original WCC children keep their order, and the new
                        // entries are appended after them.
                        if (dialog.endpoint!!.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey != null && dialog.friendSlotId != null) {
                            val derivedBleOob = deriveKey(
                                dialog.endpoint!!.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey!!,
                                dialog.friendSlotId!!
                            );
                            wccTlvList.add(TlvElement(TlvTags.bleOobKeyTag(), derivedBleOob))
                        }
                        val bleIntroKey = dialog.endpoint!!.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleIntroKey
                        if (bleIntroKey != null) {
                            wccTlvList.add(TlvElement(TlvTags.bleIntroKeyTag(), bleIntroKey))
                        }
                        // The extended list is encoded and wrapped back under the WCC tag, in the
                        // same position as the original WCC child.
                        sharingInfoResultList.add(TlvElement(TlvTags.wccTag(), TlvElementList(wccTlvList).encode()))
                    }
                }
                errorByteArray = TlvElement(
                    TlvTags.sharingInfoTag(),
                    TlvElementList(sharingInfoResultList)
                ).encode()
            }
        }
        return errorByteArray
    }

    /**
     * Runs WriteDataProcessor in its friend mode. mWriteDataForFriend is raised for the call, and
     * the payload buffer is loaded from mWriteDataPayloadBeforeCreate, the same payload
     * buildWirelessCapability parses later. A processor result of 0 is success, and any other
     * value is logged and returned as false. The flag is lowered before the result is checked, so
     * after a normal return it is false either way.
     */
    private fun runWriteDataProcessor(endpoint: CarKeyEndpoint): Boolean {
        Logger2.i(TAG, "start write data processor")
        endpoint.mWriteDataForFriend = true
        endpoint.mWriteDataPayloadBuffer = endpoint.mWriteDataPayloadBeforeCreate
        val processResult =
            WriteDataProcessor(3).process(
                endpoint,
                ByteUtils.hexToBytes("84D48000035F5F0000")
            )
        endpoint.mWriteDataForFriend = false
        if (processResult.result == 0) {
            return true
        }
        Logger2.e(TAG, "write data processor failed")
        return false
    }

    /**
     * Maps the current state to a readable name for log lines. Any state other than the five added
     * in init, including none, gives "UnKnown State".
     */
    fun getStateName(): String {
        return when (currentState) {
            mInitState -> {
                "InitState"
            }

            mCreationRequestState -> {
                "CreationRequestState"
            }

            mOwnerPollingState -> {
                "OwnerPollingState"
            }

            mImportRequestState -> {
                "ImportRequestState"
            }

            mCompleteState -> {
                "CompleteState"
            }

            else -> {
                "UnKnown State"
            }
        }
    }

    /**
     * Maps the command index carried in arg1 of message 4201 to a state: 0 init, 1 creation
     * request, 2 polling, 3 import request and 4 complete. Any other value is ignored, and the
     * machine stays where it is. Every sendMessage(4201, n) call in this class relies on these
     * indices, so renumbering must change both sides.
     */
    fun transitionByCommand(command: Int) {
        when (command) {
            0 -> {
                transitionTo(mInitState)
            }

            1 -> {
                transitionTo(mCreationRequestState)
            }

            2 -> {
                transitionTo(mOwnerPollingState)
            }

            3 -> {
                transitionTo(mImportRequestState)
            }

            4 -> {
                transitionTo(mCompleteState)
            }
        }
    }

    /**
     * Handles a mailbox-updated event. While polling, it only stops polling and requests command
     * 3, because ImportRequestState reads the mailbox itself. In any other state it reads the
     * mailbox, retrying once on an empty read. It acts only on data type 5, which ends the session
     * as cancelled by the friend; every other type is ignored.
     */
    private fun handleMailboxUpdated() {
        if (currentState is OwnerPollingState) {
            stopAllPolling()
            sendMessage(4201, 3)
            return
        }
        var receivedInfo = ReadSecureContentFromMailboxTask(dialog).execute()
        // An empty body with result code 404 is treated as an expired mailbox and ends the session
        // at once, without a retry.
        if (receivedInfo.data == null && receivedInfo.resultCode == 404) {
            Logger2.e(TAG, "mailbox expired")
            DigitalKeyStatistics.setPostInitCode("CODE_MAILBOX_EXPIRED")
            mFlow.onSharingResult(50007, 1)
            return
        }
        // One retry covers a single empty read. A second empty read that is not a 404 is reported
        // as wrong friend data (50001).
        if (receivedInfo.data == null) {
            Logger2.e(TAG, "receivedInfo is null, retry")
            receivedInfo = ReadSecureContentFromMailboxTask(dialog).execute()
            if (receivedInfo.data == null && receivedInfo.resultCode == 404) {
                Logger2.e(TAG, "mailbox expired")
                DigitalKeyStatistics.setPostInitCode("CODE_MAILBOX_EXPIRED")
                mFlow.onSharingResult(50007, 1)
                return
            }
            if (receivedInfo.data == null) {
                Logger2.e(TAG, "receivedInfo is null")
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_DATA_FORMAT_WRONG")
                mFlow.onSharingResult(50001, 1)
                return
            }
        }
        val type = receivedInfo.data!!.content.genericSharingData.sharingDataType
        Logger2.d(TAG, "handleMailboxUpdated, type: $type")
        // The friend cancel is recorded on the dialog as well, and ImportRequestState checks that
        // flag before reporting success. The mailbox is then deleted, the sharing record is marked
        // expired, and 50004 is reported.
        if (type == 5) {  // FRIEND_CANCELED
            Logger2.e(TAG, "session cancelled by friend")
            DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_CANCEL")
            dialog.cancelledByFriend = true
            DeleteMailboxTask(dialog).execute()
            ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
            mFlow.onSharingResult(50004, 1)
        }
    }

    /**
     * Prepares a new session. It checks the network and the endpoint, runs the friend write-data
     * step, refreshes the token retrieval config and fetches a token, then publishes the session
     * and requests command 1. When a check fails, the state reports the result and returns, and
     * the machine stays in InitState.
     */
    private inner class InitState : BaseState() {
        override fun enter() {
            super.enter()
            Logger2.d(TAG, "InitState enter")
            DigitalKeyStatistics.setPhase("PHASE_OWNER_INIT")
            DigitalKeyStatistics.setStage("COMMAND_OWNER_INIT")

            // 检查手机当前网络状态
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                Logger2.e(TAG, "netWork is disconnected")
                DigitalKeyStatistics.setPostInitCode("CODE_NETWORK_DISCONNECTED")
                mFlow.onSharingResult(50012, 1)
                return
            }
            if (mEndpoint == null) {
                Logger2.e(TAG, "mEndpoint is null")
                DigitalKeyStatistics.setPostInitCode("CODE_PARAM_NULL")
                mFlow.onSharingResult(50003, 1)
                return
            }
            // The write-data step must succeed before anything is fetched online. Its input
            // payload is read again later when the wireless capability is built.
            if (!runWriteDataProcessor(mEndpoint!!)) {
                DigitalKeyStatistics.setPostInitCode("CODE_WRITE_DATA_FAIL")
                mFlow.onSharingResult(50001, 1)
                return
            }
            // This runs before the token is fetched and before CreationRequestState, which reads
            // the refreshed tokenRetrievalConfig to choose the friend mode.
            checkAndUpdateConfig(mEndpoint!!)
            // A null token ends the session with 50001. Otherwise the token stays on the dialog
            // for the later tasks that receive the dialog.
            dialog.token = RetrieveTokenTask(dialog).execute()
            if (dialog.token == null) {
                DigitalKeyStatistics.setPostInitCode("CODE_RETRIEVE_TOKEN_FAIL")
                mFlow.onSharingResult(50001, 1)
                return
            }
            // Placeholders are set so the app's first session callback has no null fields: an
            // empty URL and password, and a single empty activation option unless the endpoint
            // lists its own. CreationRequestState later sets the real URL and, when one is needed,
            // the password.
            dialog.session.status = "STATUS_SHARING_SESSION_GENERATED"
            dialog.session.sharingURL = URI.create("")
            dialog.session.sharingPassword = ""
            dialog.session.activationRequired = dialog.endpoint!!.mActivationRequired.toString()
            dialog.session.activationOptions = arrayOf("")
            if (dialog.endpoint!!.mActivationOptions != null) {
                dialog.session.activationOptions =
                    dialog.endpoint!!.mActivationOptions!!.toTypedArray()
            }

            // An owner cancel that arrived before this point is honoured here instead of moving
            // on. Otherwise the app receives 40001 with 2, the pair used for every intermediate
            // update, while CompleteState uses 0. Command 1 is then queued.
            if (!dialog.cancelledByOwner) {
                Logger2.d(TAG, "session generated, callback to app")
                mFlow.onSharingResult(40001, 2, dialog.session)
                sendMessage(4201, 1)
            } else {
                Logger2.e(TAG, "session already cancelled")
                DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                mFlow.onSharingResult(50010, 1)
            }
        }

        override fun exit() {
            super.exit()
            Logger2.d(TAG, "InitState exit")
        }

        /**
         * Handles only 4201, which moves to the state in arg1, and 4205, the owner cancel. Any
         * other message returns false and is not consumed here, and a null message is not handled
         * either.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.d(TAG, "${getStateName()} processMessage msg is null")
                return false
            }
            when (msg.what) {
                4201 -> {
                    transitionByCommand(msg.arg1)
                }

                // No mailbox exists yet in InitState, so a cancel only reports 50010. Later states
                // also delete the mailbox or post cancel info to it.
                4205 -> {
                    sendEvent(4201)
                    Logger2.e(TAG, "session cancelled")
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    mFlow.onSharingResult(50010, 1)
                }

                else -> {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Builds the friend's key creation request and publishes it through a new mailbox. It derives
     * the friend mode from tokenRetrievalConfig, reserves a slot id, fills in expiry and routing
     * data, and assembles a 7F31 TLV that is posted as sharing data type 1. On success it stores
     * the mailbox id, registers the dialog with CarKeySharingDialogManager and requests command 2
     * to start polling.
     */
    private inner class CreationRequestState : BaseState() {
        override fun enter() {
            super.enter()
            Logger2.d(TAG, "CreationRequestState enter")
            DigitalKeyStatistics.setPhase("PHASE_OWNER_SHARING_REQUEST")
            DigitalKeyStatistics.setStage("COMMAND_OWNER_SHARING_REQUEST")

            // 检查手机当前网络状态
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                Logger2.e(TAG, "netWork is disconnected")
                DigitalKeyStatistics.setPostInitCode("CODE_NETWORK_DISCONNECTED")
                mFlow.onSharingResult(50012, 1)
                return
            }
            if (mEndpoint == null || mEndpoint!!.keyId == null) {
                Logger2.e(TAG, "endpoint null or key id null")
                DigitalKeyStatistics.setPostInitCode("CODE_PARAM_NULL")
                mFlow.onSharingResult(50001, 1)
                return
            }
            // The DER key configuration is kept on the dialog because buildEntitlementData in
            // ImportRequestState writes these bytes again as the start of the entitlement data.
            val keyConfiguration = buildKeyConfiguration(dialog.session.keyConfigurationData)
            if (keyConfiguration == null) {
                Logger2.e(TAG, "generate key config failed")
                DigitalKeyStatistics.setPostInitCode("CODE_GENERATE_KEY_CONFIGURATION_FAIL")
                mFlow.onSharingResult(50001, 1)
                return
            }
            dialog.keyConfiguration = keyConfiguration

            val ownerSharingTokenConfig = mEndpoint!!.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
            Logger2.d(
                TAG,
                "ownerSharingTokenConfig: " + ownerSharingTokenConfig?.toUByte()?.toInt()

            )
            // tokenRetrievalConfig selects one of four friend modes. Null or 0 gives 0, 1 or 4
            // gives 1, 2 gives 2, and 3 or 5 gives 3. Any other byte, such as 6, ends the session
            // as unsupported. Modes 0 and 2 obtain the slot id through GetSlotIdTask or the
            // fixed-id setting, and modes 1 and 3 use a random one.
            if (ownerSharingTokenConfig == null || ownerSharingTokenConfig == 0x00.toByte()) {
                Logger2.d(TAG, "immobilizer token and slot id for friend retrieved from vehicle")
                dialog.friendTokenAndSlotIdConfig = 0
            } else if (ownerSharingTokenConfig== 0x01.toByte() || ownerSharingTokenConfig== 0x04.toByte()) {
                Logger2.d(TAG, "immobilizer token and slot id for friend retrieved online")
                dialog.friendTokenAndSlotIdConfig = 1
            } else if (ownerSharingTokenConfig== 0x02.toByte()) {
                Logger2.d(TAG, "no immobilizer token used and slot id for friend retrieved from vehicle")
                dialog.friendTokenAndSlotIdConfig = 2
            } else if (ownerSharingTokenConfig== 0x3.toByte() || ownerSharingTokenConfig== 0x05.toByte()) {
                Logger2.d(TAG, "no immobilizer token used and slot id for friend retrieved online")
                dialog.friendTokenAndSlotIdConfig = 3
            } else {
                // Masking with 0xFF prints the byte as unsigned, so a stored -1 is logged as 255.
                Logger2.e(TAG, "owner sharing token config is not supported: " + (ownerSharingTokenConfig.toInt() and 0xFF))
                DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CONFIG_NOT_SUPPORTED")
                mFlow.onSharingResult(50001, 1)
                return
            }
            var friendSlotId: ByteArray? = null
            var friendSlotIdIndex: Int? = null
            // With fixed slot ids enabled, a constant six-byte id at index 1 is used and no task
            // runs. Otherwise indices 1 to 7 are tried in random order.
            if (dialog.friendTokenAndSlotIdConfig == 0 || dialog.friendTokenAndSlotIdConfig == 2) {
                if (ConfigUtil.isFixedSlotIdEnabled()) {
                    friendSlotId = ByteUtils.intsToBytes(0x0, 0x7B, 0x0, 0x0, 0x0, 0xA)
                    friendSlotIdIndex = 1
                } else {
                    val validSlotId = shuffleSlotIds(intArrayOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07))
                    for (i in validSlotId) {
                        Logger2.d(TAG, "Try slot id num: $i")
                        val getSlotIdTask = GetSlotIdTask(mEndpoint!!, i, AppUtil.getAppContext(), Scp03Executors.createCccExecutor())
                        val getSlotIdResult = getSlotIdTask.getSlotId()
                        // Result 1 is a hard failure that ends the session at once, and the last
                        // two bytes of the response are read as a status word. A response ending
                        // in 6A 88 is reported with CODE_OWNER_KEY_IN_SE_NOT_EXIST and 50003, and
                        // any other failure with 50001. Result 0 means a usable slot and stops the
                        // search. Any other result moves on to the next index.
                        if (getSlotIdResult.result == 1) {
                            Logger2.e(TAG, "get slot id failed")
                            if (getSlotIdResult.data != null && getSlotIdResult.data!!.size > 1) {
                                val errorCode = getSlotIdResult.data!!.copyOfRange(
                                    getSlotIdResult.data!!.size - 2,
                                    getSlotIdResult.data!!.size
                                )
                                Logger2.e(
                                    TAG,
                                    "get slot id error code: " + ByteUtils.toHex(errorCode)
                                )
                                if (errorCode.contentEquals(ByteUtils.hexToBytes("6a88"))) {
                                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_KEY_IN_SE_NOT_EXIST")
                                    mFlow.onSharingResult(50003, 1)
                                    return
                                }
                            }
                            DigitalKeyStatistics.setPostInitCode("CODE_GET_SLOT_TASK_FAIL")
                            mFlow.onSharingResult(50001, 1)
                            return
                        } else if (getSlotIdResult.result == 0) {
                            Logger2.d(TAG, "valid slot id in dka found: $i")
                            friendSlotId = getSlotIdResult.data!!
                            friendSlotIdIndex = i
                            break
                        }
                    }
                }
            } else if (dialog.friendTokenAndSlotIdConfig == 1 || dialog.friendTokenAndSlotIdConfig == 3) {
                friendSlotId = ByteUtils.randomBytes(6)
                friendSlotIdIndex = 0x01
            }
            // Null here means every index from 1 to 7 returned something other than 0 or 1. This
            // is reported as CODE_FRIEND_NUM_EXCEED with 50005.
            if (friendSlotId == null || friendSlotIdIndex == null) {
                Logger2.e(TAG, "owner has no slot id ready to share ")
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_NUM_EXCEED")
                mFlow.onSharingResult(50005, 1)
                return
            }
            // Both values are stored before assembleEndpointTlv (tag 4E), buildWirelessCapability
            // (OOB key derivation) and ImportRequestState's ClearSlotIdTask read them.
            dialog.friendSlotId = friendSlotId
            dialog.friendSlotIdIndex = friendSlotIdIndex

            // The subject DN is split on dots. Element 3 becomes the OEM name, and elements 1 to 3
            // form the routing string, so for a name "a.b.c.d" the OEM is "d" and the routing
            // string is "b.c.d". A name with fewer than four parts throws
            // IndexOutOfBoundsException, and a missing certificate fails the assertion.
            val subjectName: String = mEndpoint!!.vehiclePublicKeyCertificate!!.subjectDN.name
            Logger2.d(TAG, "subject id of vehicle pk cert: $subjectName")
            val subjectSplits: List<String> = subjectName.split(".")
            mEndpoint!!.vehicleOemName = subjectSplits[3]
            Logger2.d(TAG, "vehicle oem brand name: " + mEndpoint!!.vehicleOemName)
            val rid: String = subjectSplits[1] + "." + subjectSplits[2] + "." + subjectSplits[3]
            // The routing string is DER-encoded as an IA5String, tag and length included, and that
            // whole encoding becomes the value of tag 59.
            val bs: ByteArray = DERIA5String(rid).encoded
            Logger2.d(TAG, "routing information string: $rid, routing information octets: " + ByteUtils.toHex(bs))

            dialog.displayInformation =
                CarKeySharingDialog.DisplayInformation("Car Key", dialog.endpoint!!.mVehicleModel, " ")
            // The expiry is notBefore plus 24 hours. The local date-time is converted from the
            // device's default zone to UTC, matching the literal 'Z' in the pattern.
            val expirationTimeStamp = dialog.session.keyConfigurationData.notBeforeTime.plusHours(24)
                .atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
            // The pattern writes a literal Z, so the zone conversion above must stay. For example,
            // a notBefore of 10:00 in a UTC+8 zone gives an expiry of 02:00Z on the following day.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            val expireAt = expirationTimeStamp.format(formatter)
            // The mailbox gets the "RWD" string and expires together with the 24-hour window
            // computed above.
            dialog.mailboxConfiguration = CarKeySharingDialog.MailboxConfiguration(
                "RWD",
                expireAt
            )
            // Null means assembleEndpointTlv found a required endpoint field missing. That ends
            // the session before any mailbox is created.
            val endpointConfigTlv = buildEndpointConfigTlv()
            if (endpointConfigTlv == null) {
                DigitalKeyStatistics.setPostInitCode("CODE_GENERATE_ENDPOINT_CONFIGURATION_FAIL")
                mFlow.onSharingResult(50001, 1)
                return
            }
            // The 7F60 sharing configuration holds DA, the friend mode chosen above as one byte.
            // DB and DC are added with empty values only when key tracking or online certificate
            // delivery is enabled.
            val sharingConfigurationTlvList = mutableListOf<TlvElement>()
            val sharingConfigurationTlvListTlv = TlvElementList(sharingConfigurationTlvList)
            sharingConfigurationTlvListTlv.add(
                TlvElement(
                    ByteUtils.intsToBytes(0xDA),
                    ByteUtils.intsToBytes(dialog.friendTokenAndSlotIdConfig)
                )
            )
            if (mEndpoint!!.deviceConfiguration.sharingConfiguration.keyTrackingConfig) {
                sharingConfigurationTlvListTlv.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0xDB),
                        ByteUtils.intsToBytes()
                    )
                )
            }
            if (mEndpoint!!.deviceConfiguration.sharingConfiguration.vehicleOnlineCertDelivery) {
                sharingConfigurationTlvListTlv.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0xDC),
                        ByteUtils.intsToBytes()
                    )
                )
            }
            // Children of the 7F31 creation request, in write order: 7F27 endpoint configuration,
            // 7F30 key configuration, 59 routing information, 5C protocol versions and 7F60
            // sharing configuration. After those come the optional 4A and 4B, D8 (the password
            // length in one byte), the device PIN tags and the wireless capability.
            val tlvList = TlvElementList(mutableListOf<TlvElement>())
            tlvList.add(endpointConfigTlv)
            tlvList.add(
                TlvElement(
                    ByteUtils.intsToBytes(0x7F, 0x30),
                    dialog.keyConfiguration!!
                )
            )
            tlvList.add(TlvElement(ByteUtils.intsToBytes(0x59), bs))
            tlvList.add(
                TlvElement(
                    ByteUtils.intsToBytes(0x5C),
                    mEndpoint!!.mDkaProtocolVersions
                )
            )
            tlvList.add(TlvElement(ByteUtils.intsToBytes(0x7F, 0x60), sharingConfigurationTlvListTlv))
            if (mEndpoint!!.deviceConfiguration.confidentialMailboxDataSubset != null) {
                tlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x4A),
                        mEndpoint!!.deviceConfiguration.confidentialMailboxDataSubset!!
                    )
                )
            }
            if (mEndpoint!!.deviceConfiguration.privateMailboxDataSubset != null) {
                tlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x4B),
                        mEndpoint!!.deviceConfiguration.privateMailboxDataSubset!!
                    )
                )
            }
            if (mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength != null) {
                tlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0xD8),
                        ByteUtils.intToBytes(mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength!!, 1)
                    )
                )
            }

            // An eight-digit PIN is generated and sent as hex bytes, so "12345678" becomes the
            // four bytes 12 34 56 78. ImportRequestState converts the friend's PIN value back to
            // hex and compares it with this string.
            if (dialog.needPin) {
                dialog.session.sharingPassword = ByteUtils.randomDigits(8)
                Logger2.d(TAG, "device pin generated")
                tlvList.add(TlvElement(TlvTags.devicePinTag(), getFixedPayload()))
                tlvList.add(
                    TlvElement(
                        TlvTags.devicePinDataTag(),
                        ByteUtils.hexToBytes(dialog.session.sharingPassword!!)
                    )
                )
            }

            // The encoded sharing info element is wrapped with TlvElement(bytes, 0), the same form
            // used to parse received TLVs. It is added only when non-empty.
            val wirelessCapability = buildWirelessCapability(dialog.endpoint!!.mWriteDataPayloadBeforeCreate)
            if (wirelessCapability.isNotEmpty()) {
                Logger2.d(TAG, "wireless capability: " + ByteUtils.toHex(wirelessCapability))
                tlvList.add(TlvElement(wirelessCapability, 0x00))
            }

            val keyCreationRequest = TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x31),
                tlvList
            )
            Logger2.d(TAG, "key creation request tlv list: $keyCreationRequest")
            Logger2.d(
                TAG,
                "key creation request: " + ByteUtils.toHex(keyCreationRequest.encode())
            )
            Logger2.d(
                TAG,
                "key creation request length: " + keyCreationRequest.encode().size
            )

            // When a password length is configured, a 16-digit random string read as hex gives an
            // 8-byte seed. generateSharingPassword turns the long-term shared secret and this seed
            // into the password handed to the app. buildEntitlementData writes the same seed
            // later, so the seed and this condition must stay paired.
            if (mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength != null) {
                dialog.sharingPasswordSeed = ByteUtils.hexToBytes(ByteUtils.randomDigits(16))
                Logger2.d(
                    TAG,
                    "sharing pwd seed generated"
                )
                dialog.session.sharingPassword = generateSharingPassword(
                    dialog.endpoint!!.mLongTermSharedSecret,
                    mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength!!.toInt(),
                    dialog.sharingPasswordSeed!!
                )
                Logger2.d(
                    TAG,
                    "sharing pwd length: " + mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength!!
                )
                Logger2.d(
                    TAG,
                    "sharing pwd generated"
                )
            }
            // gd lists the markers sent with the request. "VehicleActivation" is added when the
            // endpoint requires activation and lists options, and "DevicePIN" when a PIN is used.
            // In the PIN case acd is 8, matching the eight digits generated above; otherwise it is
            // null.
            val gd = mutableListOf<String>()
            if (dialog.endpoint!!.mActivationRequired && dialog.endpoint!!.mActivationOptions != null) {
                Logger2.i(TAG, "Key support vehicle activation")
                gd.add("VehicleActivation")
            }
            val acd = if (dialog.needPin) {
                gd.add("DevicePIN")
                8
            } else {
                null
            }
            // The request travels as hex text with sharing data type 1. ImportRequestState accepts
            // replies of types 2, 4 and 7, and posts its own request as type 3.
            val genericSharingData = ProvisionInfo.GenericSharingData(
                ByteUtils.toHex(keyCreationRequest.encode()),
                1,
                dialog.session.sessionId,
                null,
                gd,
                dialog.endpoint!!.mActivationOptions,
                acd
            )
            val postContent = ProvisionInfo.Content(genericSharingData, null)
            val provisionInfo = ProvisionInfo("digitalwallet.carkey.ccc", postContent)
            val createMailboxResponse = CreateMailboxTask(dialog).execute(provisionInfo)
            // Both the push flag and the link must be present, or mailbox creation counts as
            // failed. The share URL is the link, then "?v=c#", then the Base64 of the dialog
            // secret, so the secret sits in the URL fragment.
            if (createMailboxResponse?.isPushNotificationSupported != null && createMailboxResponse.urlLink != null) {
                dialog.session.sharingURL = URI.create(
                    createMailboxResponse.urlLink + "?v=c#" + Base64.toBase64String(dialog.secret!!)
                )
                // The mailbox id is the last 36 characters of the link. A link shorter than 36
                // characters throws StringIndexOutOfBoundsException.
                dialog.mailboxId =
                    createMailboxResponse.urlLink!!.substring(
                        createMailboxResponse.urlLink!!.length - 36,
                        createMailboxResponse.urlLink!!.length
                    )
                dialog.session.mailboxId = dialog.mailboxId
                CarKeySharingDialogManager.addDialog(dialog)
                // An owner cancel during creation is checked only once the mailbox exists, so that
                // branch deletes the mailbox and marks the sharing record expired before reporting
                // 50010.
                if (!dialog.cancelledByOwner) {
                    dialog.session.status = "STATUS_SHARING_SESSION_CREATE"
                    Logger2.d(TAG, "creation request success, callback to app")
                    mFlow.onSharingResult(40001, 2, dialog.session)
                    // The statistics report passes the friend name only as its hashCode. The
                    // elapsed time is in whole seconds since dialogStartTime, from integer
                    // division by 1000.
                    DigitalKeyStatistics.KeySharingStatistics.reportRequestSharing(
                        AppUtil.getAppContext(),
                        "ccc",
                        if (mEndpoint?.vehicleOemName == null) "" else mEndpoint!!.vehicleOemName!!,
                        if (ByteUtils.toHex(mEndpoint!!.endpointConfiguration.vehicleIdentifier) == null) "" else ByteUtils.toHex(mEndpoint!!.endpointConfiguration.vehicleIdentifier)!!,
                        if (dialog.mailboxId == null) "" else dialog.mailboxId!!, dialog.session.keyConfigurationData.friendName?.hashCode()
                            .toString(), dialog.session.keyConfigurationData.digitalKeyAccessProfile.standardAccessProfile.toString(), ((LocalDateTime.now()
                            .toInstant(ZoneOffset.UTC).toEpochMilli() - dialog.dialogStartTime) / 1000).toString()
                    )
                    // Command 2 moves to OwnerPollingState, which waits for the friend's reply in
                    // the mailbox.
                    sendMessage(4201, 2)
                } else {
                    Logger2.e(TAG, "session already cancelled")
                    DeleteMailboxTask(dialog).execute()
                    ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    mFlow.onSharingResult(50010, 1)
                }
            } else {
                Logger2.e(TAG, "create mailbox failed")
                DigitalKeyStatistics.setPostInitCode("CODE_CREATE_MAILBOX_FAIL")
                mFlow.onSharingResult(50001, 1)
            }
        }

        override fun exit() {
            super.exit()
            Logger2.d(TAG, "CreationRequestState exit")
        }

        /**
         * In this state 4203 and 4206 are consumed without action, and 4204 reports an expired
         * mailbox. 4205 deletes the mailbox and marks the sharing record expired before reporting
         * the owner cancel.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.d(TAG, "${getStateName()} processMessage msg is null")
                return false
            }
            when (msg.what) {
                4201 -> {
                    transitionByCommand(msg.arg1)
                }

                4203, 4206 -> {
                }

                4204 -> {
                    Logger2.e(TAG, "mailbox expired")
                    DigitalKeyStatistics.setPostInitCode("CODE_MAILBOX_EXPIRED")
                    mFlow.onSharingResult(50007, 1)
                }

                4205 -> {
                    sendEvent(4201)
                    Logger2.e(TAG, "session cancelled")
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    DeleteMailboxTask(dialog).execute()
                    ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
                    mFlow.onSharingResult(50010, 1)
                }

                else -> {
                    return false
                }
            }
            return true
        }

        /**
         * Writes six DER objects back to back, not wrapped in a SEQUENCE: INTEGER 1, INTEGER 0,
         * the access profile as ENUMERATED, notBefore and notAfter as GeneralizedTime, and the
         * friend name as UTF8String. The local date-times are turned into instants through the
         * device's default zone. An IOException gives null, which the caller reports as a key
         * configuration failure.
         */
        private fun buildKeyConfiguration(keyConfiguration: KeyConfigurationData): ByteArray? {
            val result: ByteArray
            try {
                val baos = ByteArrayOutputStream()
                val sd = ASN1OutputStream.create(baos, ASN1Encoding.DER)
                sd.writeObject(ASN1Integer(1L))
                sd.writeObject(ASN1Integer(0L))
                sd.writeObject(ASN1Enumerated(keyConfiguration.accessProfile.standardAccessProfile))
                val notBefore = keyConfiguration.notBeforeTime
                val date = Date.from(notBefore.atZone(ZoneId.systemDefault()).toInstant())
                sd.writeObject(DERGeneralizedTime(date))
                val notAfter = keyConfiguration.notAfterTime
                val date1 = Date.from(notAfter.atZone(ZoneId.systemDefault()).toInstant())
                sd.writeObject(DERGeneralizedTime(date1))
                sd.writeObject(DERUTF8String(keyConfiguration.friendName))
                sd.close()
                Logger2.d(TAG, "key configuration: " + ByteUtils.toHex(baos.toByteArray()))
                result = baos.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            return result
        }

        /**
         * Builds a decimal password of the given length. It hashes a one-byte counter, the
         * long-term shared secret and the seed for counter values 0 upward, and keeps only hash
         * bytes from 0 to 249. Those 250 values split into 25 per digit, so each kept byte mod 10
         * gives an evenly spread digit. For example, 0xF3 (243) is kept and gives '3', while 0xFC
         * (252) is dropped.
         */
        private fun generateSharingPassword(mLongTermSharedSecret: ByteArray, length: Int, seed: ByteArray): String {
            var sharingPasswordBytes = ByteArray(0)
            for (i in 0 until 255) {
                val blob = ByteUtils.intsToBytes(i)
                val combined = blob + mLongTermSharedSecret + seed
                val hashs = HashUtil.digest(combined)
                for (hash in hashs) {
                    val hashByte = (hash.toInt() and 0xFF)
                    // The length check sits inside the byte loop so collection stops once enough
                    // bytes are kept. The check after the loop then ends the counter loop as well.
                    if (sharingPasswordBytes.size >= length) {
                        break
                    }
                    if (hashByte <= 249) {
                        sharingPasswordBytes += hash
                    }
                }
                if (sharingPasswordBytes.size >= length) {
                    break
                }
            }
            var sharingPassword = ""
            for (i in 0 until length) {
                val hashByte = (sharingPasswordBytes[i].toInt() and 0xFF)
                sharingPassword = sharingPassword + ((hashByte % 10) + '0'.code).toChar()
            }
            return sharingPassword
        }

        /**
         * Returns the indices in a random order using shuffled's default random source. The input
         * array is left unchanged.
         */
        private fun shuffleSlotIds(validSlotId: IntArray): IntArray {
            val list = validSlotId.toMutableList()
            val shuffledList = list.shuffled()
            return shuffledList.toIntArray()
        }

        /**
         * Builds the 7F27 endpoint configuration sent to the friend. It returns null when any of
         * these is missing: the OEM name (set from the certificate subject earlier in enter), the
         * protocol version, the vehicle public key, or either validity bound. Seven children are
         * always written in a fixed order (4D, 46, 47, 5C, 5B, 51, 52), followed by the optional
         * 49, 4A, 4B, 4E and 57.
         */
        private fun assembleEndpointTlv(endpoint: CarKeyEndpoint): TlvElement? {
            Logger2.d(TAG, "assembleEndpointConfigurationTlvElement")
            val endpointConfiguration = endpoint.endpointConfiguration
            if (endpoint.vehicleOemName == null
                || endpointConfiguration.protocolVersion == null
                || endpointConfiguration.vehiclePK == null
                || endpointConfiguration.notBefore == null
                || endpointConfiguration.notAfter == null
            ) {
                Logger2.e(TAG, "necessary field empty for assemble")
                return null
            }
            val endpointTlv = arrayOfNulls<TlvElement>(7)
            endpointTlv[0] = TlvElement(
                ByteUtils.intsToBytes(0x4D),
                endpointConfiguration.vehicleIdentifier
            )
            // Option group one is masked with 0xCF, which clears the bits in 0x30. An input of
            // 0xFF is sent as 0xCF, and 0x3A as 0x0A.
            endpointTlv[1] = TlvElement(
                ByteUtils.intsToBytes(0x46),
                byteArrayOf((endpointConfiguration.optionGroupOne.toByte() and 0xCF.toByte()).toByte())
            )
            endpointTlv[2] = TlvElement(
                ByteUtils.intsToBytes(0x47),
                byteArrayOf(endpointConfiguration.optionGroupTwo)
            )
            endpointTlv[3] = TlvElement(
                ByteUtils.intsToBytes(0x5C),
                endpointConfiguration.protocolVersion!!
            )
            endpointTlv[4] = TlvElement(
                ByteUtils.intsToBytes(0x5B),
                endpointConfiguration.vehiclePK!!
            )
            endpointTlv[5] = TlvElement(ByteUtils.intsToBytes(0x51), endpointConfiguration.notBefore!!)
            endpointTlv[6] = TlvElement(ByteUtils.intsToBytes(0x52), endpointConfiguration.notAfter!!)
            // All seven slots were filled above, so filterNotNull drops nothing here. It only
            // produces the mutable non-null list.
            val endpointTlvList = TlvElementList(endpointTlv.filterNotNull().toMutableList())
            // Every authorized public key is concatenated into one value under 49, in list order.
            // verifyFriendCertChain later checks against only the first of them.
            if (endpointConfiguration.authorizedPK != null) {
                var authorizedPk = ByteArray(0);
                for (item in endpointConfiguration.authorizedPK!!) {
                    authorizedPk += item
                }
                endpointTlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x49),
                        authorizedPk
                    )
                )
            }
            // The 4A entry appears when a confidential mailbox size is present, but its value is
            // the immobilizer token length from the mailbox mapping, written as two bytes.
            if (endpointConfiguration.confidentialMailBoxSize != null) {
                endpointTlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x4A),
                        ByteUtils.intToBytes(
                            endpoint.mailBoxMapping.immobilizerTokenLength,
                            2
                        )
                    )
                )
            }
            if (endpointConfiguration.privateMailboxSize != null) {
                endpointTlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x4B),
                        endpointConfiguration.privateMailboxSize!!
                    )
                )
            }
            // 4E carries the friend slot id chosen earlier in enter, which is always stored before
            // this method runs.
            if (dialog.friendSlotId != null) {
                endpointTlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x4E),
                        dialog.friendSlotId!!
                    )
                )
            }
            if (endpointConfiguration.counterLimit != null) {
                endpointTlvList.add(
                    TlvElement(
                        ByteUtils.intsToBytes(0x57),
                        endpointConfiguration.counterLimit!!
                    )
                )
            }
            return TlvElement(ByteUtils.intsToBytes(0x7F, 0x27), endpointTlvList)
        }

        /**
         * Returns null when assembly failed or when the built element reports no children.
         * Otherwise the 7F27 element is returned as built.
         */
        private fun buildEndpointConfigTlv(): TlvElement? {
            val endpointTlv = assembleEndpointTlv(dialog.endpoint!!)
            if (endpointTlv?.children == null) {
                Logger2.e(TAG, "EndpointConfiguration some element is null")
                return null
            }
            return endpointTlv
        }

    }

    /**
     * Reads the friend's reply from the mailbox and turns it into an import request. It checks the
     * data type and PIN, parses the friend's certificates and attestation, verifies the chain from
     * the vehicle's authorized key to the friend endpoint, builds entitlement data, frees the slot
     * in modes 0 and 2, checks the cloud key status and authorizes. It then posts a 7F32 request
     * as data type 3 and requests command 4. Most failures after the type check post cancel info
     * with a reason code to the mailbox before reporting.
     */
    private inner class ImportRequestState : BaseState() {
        override fun enter() {
            super.enter()
            Logger2.d(TAG, "ImportRequestState enter")
            DigitalKeyStatistics.setPhase("PHASE_OWNER_IMPORT_REQUEST")
            DigitalKeyStatistics.setStage("COMMAND_OWNER_IMPORT_REQUEST")

            // 检查手机当前网络状态
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                Logger2.e(TAG, "netWork is disconnected")
                DigitalKeyStatistics.setPostInitCode("CODE_NETWORK_DISCONNECTED")
                mFlow.onSharingResult(50012, 1)
                return
            }
            var receivedInfo = ReadSecureContentFromMailboxTask(dialog).execute()
            if (receivedInfo.data == null && receivedInfo.resultCode == 404) {
                Logger2.e(TAG, "mailbox expired")
                DigitalKeyStatistics.setPostInitCode("CODE_READ_SECURE_CONTENT_FAIL")
                mFlow.onSharingResult(50007, 1)
                return
            }
            val dataType: Int? = receivedInfo.data?.content?.genericSharingData?.sharingDataType
            // Only types 2, 4 and 7 are accepted, and 4 is handled just below as an owner cancel.
            // Any other type, or no data at all, deletes the mailbox and marks the record expired.
            if (dataType == null || (dataType != 2 && dataType != 7 && dataType != 4)) {
                Logger2.e(TAG, "friend upload data wrong")
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_UPLOAD_DATA_WRONG")
                DeleteMailboxTask(dialog).execute()
                ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
                mFlow.onSharingResult(50004, 1)
                return
            }
            if (dataType == 4) {  // OWNER_CANCELED
                Logger2.e(TAG, "session already cancelled by owner")
                DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                DeleteMailboxTask(dialog).execute()
                ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
                mFlow.onSharingResult(50010, 1)
                return
            }
            val friendSigningRequest = receivedInfo.data!!.content.genericSharingData.sharingData
            Logger2.d(TAG, "friend signing request: $friendSigningRequest")
            // The friend key id is lowercased with the default locale and must be saved to the
            // sharing record before going on. If that upload fails, cancel info with reason 32 is
            // posted and the session ends.
            dialog.session.acceptedDigitalKeyId = receivedInfo.data!!.content.genericSharingData.friendKeyId?.lowercase(
                Locale.getDefault()
            )
            if (!ModifySharingRecordNetTask().execute(
                    dialog.mailboxId,
                    null,
                    dialog.session.acceptedDigitalKeyId
                )
            ) {
                Logger2.e(TAG, "upload friend key id failed")
                DigitalKeyStatistics.setPostInitCode("CODE_MODIFY_RECORD_NET_TASK_FAIL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 32)
                )
                mFlow.onSharingResult(50001, 1)
                return
            }
            // The app is told the signing request arrived before any of the checks below run, so a
            // later failure report follows this update.
            dialog.session.status = "STATUS_SHARING_SESSION_SIGN"
            Logger2.d(TAG, "get sign request success, callback to app")
            mFlow.onSharingResult(40001, 2, dialog.session)
            val friendSigningRequestTlv = TlvElement(ByteUtils.hexToBytes(friendSigningRequest), 0)
            Logger2.d(TAG, "friend signing request tlv: " + friendSigningRequestTlv.children)
            // The friend's PIN value is converted to hex and compared with sharingPassword. A
            // mismatch uses one attempt. At zero or below, the session ends with reason 33 and
            // 50019. Otherwise a new PIN entry request with the remaining count is posted, and
            // command 2 returns to polling for another reply. A missing PIN element is handled the
            // same way but does not use an attempt.
            if (dialog.needPin) {
                var passwordCorrect = false
                for (elementInner in friendSigningRequestTlv.children!!.getElementList()) {
                    if (elementInner.tagBytes.contentEquals(TlvTags.devicePinValueTag())) {
                        if (dialog.session.sharingPassword != ByteUtils.toHex(elementInner.value)) {
                            Logger2.e(TAG, "device pin wrong")
                            dialog.attemptLeft -= 1
                            if (dialog.attemptLeft <= 0) {
                                Logger2.e(TAG, "last attempt device pin still wrong")
                                DigitalKeyStatistics.setPostInitCode("CODE_DEVICE_PIN_RETRY_EXCEEDED")
                                UpdateMailboxTask(dialog).execute(
                                    generateCancelInfo(4, 33)
                                )
                                ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null);
                                mFlow.onSharingResult(50019, 1)
                                return
                            }
                            UpdateMailboxTask(dialog).execute(
                                generatePinEntryRequest(
                                    dialog.attemptLeft
                                )
                            )
                            sendMessage(4201, 2)
                            return
                        }
                        passwordCorrect = true
                    }
                }
                if (!passwordCorrect) {
                    Logger2.e(TAG, "pin needed but not included")
                    UpdateMailboxTask(dialog).execute(
                        generatePinEntryRequest(
                            dialog.attemptLeft
                        )
                    )
                    sendMessage(4201, 2)
                    return
                }
            }
            // Tags 7F20 (external CA), 7F22 (friend instance CA) and 7F24 (friend endpoint
            // certificate) are parsed as X.509. Any parse or cast failure posts reason 5 and ends
            // with 50008. For 7F26 the whole element, tag and length included, is kept as the
            // encryption attestation. Unknown tags are ignored, and a repeated tag keeps its last
            // value.
            for (elementInner in friendSigningRequestTlv.children!!.getElementList()) {
                if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x7F, 0x20))) {
                    try {
                        dialog.externalCaCert =
                            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(elementInner.value)) as X509Certificate
                        Logger2.d(TAG, "external cert: " + dialog.externalCaCert)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger2.e(TAG, "friend external cert wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_EXTERNAL_CERT_WRONG")
                        UpdateMailboxTask(dialog).execute(
                            generateCancelInfo(4, 5)
                        )
                        mFlow.onSharingResult(50008, 1)
                        return
                    }
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x7F, 0x22))) {
                    try {
                        dialog.friendInstanceCaCert =
                            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(elementInner.value)) as X509Certificate
                        Logger2.d(
                            TAG,
                            "friend instance ca cert: " + dialog.friendInstanceCaCert
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger2.e(TAG, "friend instance ca cert wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_INSTANCE_CA_WRONG")
                        UpdateMailboxTask(dialog).execute(
                            generateCancelInfo(4, 5)
                        )
                        mFlow.onSharingResult(50008, 1)
                        return
                    }
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x7F, 0x24))) {
                    try {
                        dialog.friendEndpointCert =
                            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(elementInner.value)) as X509Certificate
                        Logger2.d(
                            TAG,
                            "friend endpoint cert: " + dialog.friendEndpointCert
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger2.e(TAG, "friend endpoint cert wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_ENDPOINT_CERT_WRONG")
                        UpdateMailboxTask(dialog).execute(
                            generateCancelInfo(4, 5)
                        )
                        mFlow.onSharingResult(50008, 1)
                        return
                    }
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x7F, 0x26))) {
                    dialog.endpoint!!.encryptionAttestation = elementInner.encode()
                    Logger2.d(
                        TAG,
                        "encryption attestation: " + ByteUtils.toHex(dialog.endpoint!!.encryptionAttestation)
                    )
                }
            }
            // Mode 0 requires the encryption attestation, and without it reason 0 is posted and
            // 50008 reported. The other modes go on without one.
            if (dialog.friendTokenAndSlotIdConfig == 0 && dialog.endpoint!!.encryptionAttestation == null) {
                Logger2.e(
                    TAG,
                    "friend immobilizer token retrieved from owner, but friend did not send encryption attestation"
                )
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_MISS_ENCRYPTION_ATTESTATION")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 0)
                )
                mFlow.onSharingResult(50008, 1)
                return
            }
            // A chain that fails or cannot be checked posts reason 7 and ends with 50008 before
            // any entitlement data is built.
            if (!verifyFriendCertChain()) {
                Logger2.e(TAG, "Verify friend cert chain failed")
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_CERT_CHAIN_VERIFY_FAIL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 7)
                )
                mFlow.onSharingResult(50008, 1)
                return
            }
            Logger2.d(TAG, "Verify friend cert chain success")
            // The entitlement data is stored on the dialog before authorizing, because
            // AuthorizeTask receives the dialog and the 58 entry below reads it from there.
            val entitlementData = buildEntitlementData()
            if (entitlementData == null) {
                Logger2.e(TAG, "generate entitlement data failed")
                DigitalKeyStatistics.setPostInitCode("CODE_GENERATE_ENTITLEMENT_DATA_FAIL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 255)
                )
                mFlow.onSharingResult(50001, 1)
                return
            }
            dialog.entitlementData = entitlementData
            // In modes 0 and 2, the slot index reserved in CreationRequestState is cleared through
            // ClearSlotIdTask before authorizing. A failure posts reason 255. The online modes
            // skip this step.
            if (dialog.friendTokenAndSlotIdConfig == 0 || dialog.friendTokenAndSlotIdConfig == 2) {
                val clearSlotIdTask = ClearSlotIdTask(
                    mEndpoint!!,
                    dialog.friendSlotIdIndex!!,
                    AppUtil.getAppContext(), Scp03Executors.createCccExecutor()
                )
                if (!clearSlotIdTask.clearSlotId()) {
                    Logger2.e(TAG, "clear slot id failed")
                    DigitalKeyStatistics.setPostInitCode("CODE_CLEAR_SLOT_ID_FAIL")
                    UpdateMailboxTask(dialog).execute(
                        generateCancelInfo(4, 255)
                    )
                    mFlow.onSharingResult(50001, 1)
                    return
                }
            }
            // This repeats checkAndUpdateConfig's match on the key id hex. The key must exist in
            // the cloud with status "SUC", or reason 255 is posted.
            val cakeyInfoResp = QueryCarKeyInfoTask().execute(ByteUtils.toHex(dialog.endpoint!!.keyId))
            var cakeyInfo: QueryCarKeyInfoTask.CakeyInfo? = null
            if (cakeyInfoResp?.data != null) {
                for (data in cakeyInfoResp.data!!) {
                    if (ByteUtils.toHex(dialog.endpoint!!.keyId) == data.keyId) {
                        cakeyInfo = data
                        break
                    }
                }
            }
            Logger2.i(TAG, "key status in cloud: " + cakeyInfo?.status)
            if (cakeyInfo == null || cakeyInfo.status != "SUC") {
                Logger2.e(TAG, "key status in cloud not right")
                DigitalKeyStatistics.setPostInitCode("CODE_AUTHORIZE_STATUS_NOT_RIGHT")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 255)
                )
                mFlow.onSharingResult(50001, 1)
                return
            }
            val authorizeTask =
                AuthorizeTask(dialog, AppUtil.getAppContext(), Scp03Executors.createCccExecutor())
            val authorizeResult = authorizeTask.authorize()
            if (authorizeResult == null) {
                Logger2.e(TAG, "authorize failed")
                DigitalKeyStatistics.setPostInitCode("CODE_AUTHORIZE_FAIL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 255)
                )
                mFlow.onSharingResult(50001, 1)
                return
            }
            // The authorize result is read as a flat TLV list, and tags 9E, 92, 97 and 4A are
            // picked out. A missing tag leaves an empty array, and a present tag with a null value
            // fails the assertion.
            val authorizeResultTlv = TlvElementList(authorizeResult)
            Logger2.d(TAG, "authorize result tlv: $authorizeResultTlv")

            var invalidatedGenericUserId = ByteArray(0)
            var recoveryToken = ByteArray(0)
            var keyUsagePolicy = ByteArray(0)
            var genericUserPrivateId = ByteArray(0)
            for (elementInner in authorizeResultTlv.getElementList()) {
                if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x9E))) {
                    invalidatedGenericUserId = elementInner.value!!
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x92))) {
                    recoveryToken = elementInner.value!!
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x97))) {
                    keyUsagePolicy = elementInner.value!!
                } else if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x4A))) {
                    genericUserPrivateId = elementInner.value!!
                }
            }
            // The 32-byte array is used only as a prefix. BigInteger.toByteArray can give 33 bytes
            // with a sign byte, or fewer than 32, so prefixing 32 bytes and keeping the last 32
            // yields exactly 32 bytes per coordinate. The result is the 65-byte uncompressed point
            // 04, X, Y.
            val ephemeralPrivateKey = ByteUtils.hexToBytes("0000000000000000000000000000000000000000000000000000000000000000")
            val friendEndpointKey = dialog.friendEndpointCert!!.publicKey as ECPublicKey
            var x: ByteArray = friendEndpointKey.w.affineX.toByteArray()
            x = ephemeralPrivateKey + x
            var y: ByteArray = friendEndpointKey.w.affineY.toByteArray()
            y = ephemeralPrivateKey + y
            Logger2.d(TAG, "x is " + ByteUtils.toHex(x) + ", y is " + ByteUtils.toHex(y))
            val friendEndpointPublicKey = ByteUtils.hexToBytes("04") + x.copyOfRange(x.size - 32, x.size) +
                y.copyOfRange(y.size - 32, y.size)
            val majorMinor = intArrayOf(0x91, 0x71, 0x2C, 0x44)
            // Key attestation children in order: 41 with the single byte 01, 92 recovery token, 5A
            // friend public key, 58 entitlement data and 93 with four fixed bytes, then 9E
            // invalidated user id appended. Values missing from the authorize result are written
            // as empty values.
            val keyAttestationTlvList = arrayOfNulls<TlvElement>(5)
            keyAttestationTlvList[0] = TlvElement(
                ByteUtils.intsToBytes(0x41),
                ByteUtils.intsToBytes(0x01)
            )
            keyAttestationTlvList[1] = TlvElement(ByteUtils.intsToBytes(0x92), recoveryToken)
            keyAttestationTlvList[2] = TlvElement(ByteUtils.intsToBytes(0x5A), friendEndpointPublicKey)
            keyAttestationTlvList[3] = TlvElement(ByteUtils.intsToBytes(0x58), dialog.entitlementData!!)
            keyAttestationTlvList[4] = TlvElement(ByteUtils.intsToBytes(0x93), ByteUtils.intsToBytes(*majorMinor))
            val keyAttestationTlvListTlv = TlvElementList(keyAttestationTlvList.filterNotNull().toMutableList())
            val keyAttestationTlv = keyAttestationTlvListTlv.add(TlvElement(ByteUtils.intsToBytes(0x9E), invalidatedGenericUserId))
            Logger2.d(TAG, "keyAttestationTlv: $keyAttestationTlv")

            // Sharing info is the last top-level 7F4D element of the write-data payload,
            // re-encoded whole, and it stays empty when there is none. It is parsed into the list
            // next to 7F25. The 7F4E-based wireless capability is added further down, only when
            // non-empty.
            var sharingInfo: ByteArray = ByteArray(0)
            val wirelessCapabilityDict = TlvElementList(dialog.endpoint!!.mWriteDataPayloadBeforeCreate)
            val wirelessCapability = buildWirelessCapability(dialog.endpoint!!.mWriteDataPayloadBeforeCreate)
            for (elementInner in wirelessCapabilityDict.getElementList()) {
                if (elementInner.tagBytes.contentEquals(ByteUtils.intsToBytes(0x7F, 0x4D))) {
                    sharingInfo = elementInner.encode()
                }
            }
            val entitleVehicleTlvList = arrayOfNulls<TlvElement>(2)
            entitleVehicleTlvList[0] = TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x25),
                keyAttestationTlv
            )
            entitleVehicleTlvList[1] = TlvElement(
                sharingInfo,
                0
            )
            val entitleVehicleTlv = TlvElementList(entitleVehicleTlvList.filterNotNull().toMutableList())
            // Mode 0 needs the user private id (4A) and the key usage policy (97) from authorize.
            // If either is missing, reason 0 is posted and the session ends.
            if (dialog.friendTokenAndSlotIdConfig == 0) {
                if (genericUserPrivateId.isEmpty() || keyUsagePolicy.isEmpty()) {
                    Logger2.e(TAG, "friend need token from owner, but authorize result null")
                    DigitalKeyStatistics.setPostInitCode("CODE_AUTHORIZE_FAIL")
                    UpdateMailboxTask(dialog).execute(
                        generateCancelInfo(4, 0)
                    )
                    mFlow.onSharingResult(50001, 1)
                    return
                }
                entitleVehicleTlv.add(TlvElement(ByteUtils.intsToBytes(0x4A), genericUserPrivateId))
                entitleVehicleTlv.add(TlvElement(ByteUtils.intsToBytes(0x97), keyUsagePolicy))
            }

            if (wirelessCapability.isNotEmpty()) {
                Logger2.d(TAG, "wireless capability: " + ByteUtils.toHex(wirelessCapability))
                entitleVehicleTlv.add(TlvElement(wirelessCapability, 0x00))
            }
            Logger2.d(TAG, "importRequestTlvList: $entitleVehicleTlv")

            // 7F32 wraps the encoded list and is posted as hex with type 3. If that update fails,
            // a second UpdateMailboxTask tries to post reason 255.
            val importRequestTlv = TlvElement(ByteUtils.intsToBytes(0x7F, 0x32), entitleVehicleTlv.encode())
            Logger2.d(TAG, "importRequestTlv: $importRequestTlv")
            val provisionInfo = ProvisionInfo(
                "digitalwallet.carkey.ccc",
                ProvisionInfo.Content(
                    ProvisionInfo.GenericSharingData(
                        ByteUtils.toHex(importRequestTlv.encode()),
                        3,
                        dialog.session.sessionId,
                        null,
                        null,
                        null,
                        null,
                    ), null
                )
            )
            if (!UpdateMailboxTask(dialog).execute(provisionInfo)) {
                Logger2.e(TAG, "update mailbox failed")
                DigitalKeyStatistics.setPostInitCode("CODE_UPDATE_MAILBOX_FAIL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 255)
                )
                mFlow.onSharingResult(50001, 1)
                return
            }
            // The cancel flags are checked only after the upload. An owner cancel posts reason 32
            // and reports 50010. A friend cancel, set by handleMailboxUpdated, deletes the mailbox
            // and reports 50004. Otherwise command 4 moves to CompleteState.
            if (dialog.cancelledByOwner) {
                Logger2.e(TAG, "session already cancelled by owner")
                DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                UpdateMailboxTask(dialog).execute(
                    generateCancelInfo(4, 32)
                )
                mFlow.onSharingResult(50010, 1)
            } else if (dialog.cancelledByFriend) {
                Logger2.e(TAG, "session already cancelled by friend")
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_CANCEL")
                DeleteMailboxTask(dialog).execute()
                ModifySharingRecordNetTask().execute(dialog.mailboxId, "ADD_EXPIRED", null)
                mFlow.onSharingResult(50004, 1)
            } else {
                dialog.session.status = "STATUS_SHARING_SESSION_IMPORT"
                Logger2.d(TAG, "import request success, callback to app")
                mFlow.onSharingResult(40001, 2, dialog.session)
                sendMessage(4201, 4)
            }
        }

        override fun exit() {
            super.exit()
            Logger2.d(TAG, "ImportRequestState exit")
        }

        /**
         * 4202 and 4204 are consumed without action, and 4203 goes to handleMailboxUpdated. 4205
         * posts cancel info with reason 32 and reports 50010.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.d(TAG, "${getStateName()} processMessage msg is null")
                return false
            }
            when (msg.what) {
                4201 -> {
                    transitionByCommand(msg.arg1)
                }

                4202, 4204 -> {
                }

                4203 -> {
                    handleMailboxUpdated()
                }

                4205 -> {
                    sendEvent(4201)
                    Logger2.e(TAG, "session cancelled")
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    UpdateMailboxTask(dialog).execute(
                        generateCancelInfo(4, 32)
                    )
                    mFlow.onSharingResult(50010, 1)
                }

                else -> {
                    return false
                }
            }
            return true
        }

        /**
         * Checks three links. The external CA certificate must verify under the first authorized
         * public key of the endpoint, the friend instance CA under the external CA, and the friend
         * endpoint certificate under the instance CA. All three must pass. Any exception, such as
         * a missing certificate or an empty key list, is caught and gives false.
         */
        private fun verifyFriendCertChain(): Boolean {
            try {
                val pk: ECPublicKey = CertificateHelper.decodeEcPublicKeyPoint(dialog.endpoint!!.endpointConfiguration.authorizedPK!![0])
                val result1: Boolean = CertificateHelper.verifyCertificate(pk, dialog.externalCaCert!!)
                Logger2.d(TAG, "Verify authorized pk to external cert result: $result1")
                val result2 = CertificateHelper.verifyWithCaCertificate(dialog.externalCaCert!!, dialog.friendInstanceCaCert!!)
                Logger2.d(TAG, "Verify external cert to friend instance ca cert result: $result2")
                val result3 = CertificateHelper.verifyWithCaCertificate(dialog.friendInstanceCaCert!!, dialog.friendEndpointCert!!)
                Logger2.d(TAG, "Verify instance ca cert to friend endpoint cert result: $result3")
                if (result1 && result2 && result3) {
                    return true
                } else {
                    Logger2.e(TAG, "Certificate Verify Failed")
                }
            } catch (e: Exception) {
                Exception("Certificate Verify Failed", e).printStackTrace()
            }
            return false
        }

        /**
         * Returns the stored key configuration bytes followed by mode-dependent DER objects, or
         * null on IOException, which the caller answers with reason 255. For example, mode 1 with
         * a password length gives the key configuration, then the seed OCTET STRING, TRUE and the
         * vehicle identifier OCTET STRING. Mode 0 without one gives the key configuration, the
         * slot id OCTET STRING and FALSE.
         */
        private fun buildEntitlementData(): ByteArray? {
            val result: ByteArray

            try {
                val baos = ByteArrayOutputStream()
                val sd = ASN1OutputStream.create(baos, ASN1Encoding.DER)
                // The key configuration is a run of DER objects (buildKeyConfiguration), written as it is.
                baos.write(dialog.keyConfiguration!!)
                // The fields written depend on the friend mode. Modes 0 and 2 include the slot id;
                // modes 1 and 3 include the vehicle identifier instead. The seed and the TRUE
                // marker are written only when a sharing password length is configured; otherwise
                // FALSE is written. The order of writes defines the field positions, so keep it in
                // step with the reader.
                if (dialog.friendTokenAndSlotIdConfig == 0 || dialog.friendTokenAndSlotIdConfig == 2) {
                    sd.writeObject(DEROctetString(dialog.friendSlotId!!))
                }
                if (mEndpoint!!.deviceConfiguration.sharingConfiguration.sharingPwdLength != null) {
                    // The seed was set in CreationRequestState under this same condition, so this
                    // field and the password shown to the app come from one value.
                    sd.writeObject(DEROctetString(dialog.sharingPasswordSeed))
                    sd.writeObject(ASN1Boolean.TRUE)
                } else {
                    sd.writeObject(ASN1Boolean.FALSE)
                }
                if (dialog.friendTokenAndSlotIdConfig == 1 || dialog.friendTokenAndSlotIdConfig == 3) {
                    sd.writeObject(DEROctetString(dialog.endpoint!!.endpointConfiguration.vehicleIdentifier))
                }
                sd.close()
                Logger2.d(TAG, "entitlement data: " + ByteUtils.toHex(baos.toByteArray()))
                result = baos.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            return result
        }
    }

    /**
     * Waits for the friend through polling type 2 while keeping the dialog saved. enter marks
     * polling as ongoing and saves the dialog, so a rebuilt machine starts here again (see init).
     * exit clears the flag and deletes the saved dialog for this mailbox under "OWNER", so leaving
     * by any transition drops the saved copy.
     */
    private inner class OwnerPollingState : BaseState() {
        override fun enter() {
            super.enter()
            Logger2.d(TAG, "OwnerPollingState enter")
            DigitalKeyStatistics.setPhase("PHASE_OWNER_POLLING")
            DigitalKeyStatistics.setStage("COMMAND_OWNER_POLLING")
            dialog.isPollingOngoing = true
            SharingDialogHelper.Companion.saveDialog(dialog)
            startPolling(2)
        }

        override fun exit() {
            super.exit()
            Logger2.d(TAG, "OwnerPollingState exit")
            dialog.isPollingOngoing = false
            SharingDialogHelper.Companion.deleteDialogByMailboxId(dialog.mailboxId, "OWNER")
        }

        /**
         * Messages handled here: 4201 transition, 4202 polling success with the polling type in
         * arg1, 4203 mailbox update, which stops polling and requests command 3, and 4204 expiry.
         * 4205 is the owner cancel, which also stops polling and posts reason 32. 4206 carries an
         * error code type in arg1 and a code in arg2 for handleErrorCodes.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.d(TAG, "${getStateName()} processMessage msg is null")
                return false
            }
            when (msg.what) {
                4201 -> {
                    transitionByCommand(msg.arg1)
                }

                4202 -> {
                    handlePollingSuccess(msg.arg1)
                }

                4203 -> {
                    handleMailboxUpdated()
                }

                4204 -> {
                    Logger2.e(TAG, "mailbox expired")
                    DigitalKeyStatistics.setPostInitCode("CODE_MAILBOX_EXPIRED")
                    mFlow.onSharingResult(50007, 1)
                }

                4205 -> {
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    stopAllPolling(); //cancel polling
                    UpdateMailboxTask(dialog).execute(
                        generateCancelInfo(4, 32)
                    )
                    mFlow.onSharingResult(50010, 1)
                }

                4206 -> {
                    Logger2.e(TAG, "Process error code, error code type: " + msg.arg1 + ", error code: " + msg.arg2)
                    handleErrorCodes(msg.arg1, msg.arg2)
                }

                else -> {
                    return false
                }
            }
            return true
        }

        /**
         * Polling stops for every reported type. Only types 2 and 7, the friend reply types
         * ImportRequestState accepts besides 4, lead to command 3. Any other type leaves the
         * machine here with polling stopped.
         */
        private fun handlePollingSuccess(pollingType: Int) {
            Logger2.d(TAG, "handlePollingSuccess")
            stopAllPolling()
            if (pollingType == 2 || pollingType == 7) {
                sendMessage(4201, 3)
            }
        }
    }

    /**
     * Records the accepted friend key on the endpoint and reports success with 40001 and 0. While
     * here, 4204 runs completeSharing again, and 4203 still checks the mailbox for a friend
     * cancel.
     */
    private inner class CompleteState : BaseState() {
        override fun enter() {
            super.enter()
            Logger2.d(TAG, "CompleteState enter")
            DigitalKeyStatistics.setPhase("PHASE_OWNER_COMPLETE")
            DigitalKeyStatistics.setStage("COMMAND_OWNER_COMPLETE")
            completeSharing()
        }

        override fun exit() {
            super.exit()
            Logger2.d(TAG, "CompleteState exit")
        }

        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.d(TAG, "${getStateName()} processMessage msg is null")
                return false
            }
            when (msg.what) {
                4201 -> {
                    transitionByCommand(msg.arg1)
                }

                4202 -> {
                    // do nothing
                }

                4203 -> {
                    handleMailboxUpdated()
                }

                4204 -> {
                    completeSharing()
                }

                4205 -> {
                    Logger2.e(TAG, "session already cancelled")
                    DigitalKeyStatistics.setPostInitCode("CODE_OWNER_CANCEL")
                    UpdateMailboxTask(dialog).execute(
                        generateCancelInfo(4, 32)
                    )
                    mFlow.onSharingResult(50010, 1)
                }

                else -> {
                    return false
                }
            }
            return true
        }

        /**
         * Synchronized on the endpoint's shared-key list, removes every entry with the accepted
         * key id and adds one new entry with status "WAIT_ACTIVATE". Running it twice therefore
         * leaves a single entry for that key. The vehicle identifier is stored as hex, and the OEM
         * name set in CreationRequestState must be non-null here.
         */
        private fun completeSharing() {
            synchronized(dialog.endpoint!!.mSharedKeyList) {
                val uselessKeyIt: MutableIterator<QueryCarKeyInfoTask.SharedKey> = dialog.endpoint!!.mSharedKeyList.iterator()
                while (uselessKeyIt.hasNext()) {
                    if (uselessKeyIt.next().keyId == dialog.session.acceptedDigitalKeyId) {
                        Logger2.e(TAG, "remove existing sharedKey")
                        uselessKeyIt.remove()
                    }
                }
                val sharedKey = QueryCarKeyInfoTask.SharedKey(
                    dialog.session.acceptedDigitalKeyId,
                    ByteUtils.toHex(dialog.endpoint!!.endpointConfiguration.vehicleIdentifier),
                    dialog.endpoint!!.vehicleOemName!!,
                    "WAIT_ACTIVATE"
                )
                dialog.endpoint!!.mSharedKeyList.add(sharedKey)
            }

            dialog.session.status = "STATUS_SHARING_SESSION_SUCCESS"
            Logger2.d(TAG, "friend success, callback to app")
            mFlow.onSharingResult(40001, 0, dialog.session)
        }
    }

    companion object {
        private const val TAG = "CarKeySharingOwnerStateMachine"

        /**
         * 对外函数，创建分享车主侧状态机
         */
        fun create(flow: OwnerSharingFlow, looper: Looper): CarKeySharingOwnerStateMachine {
            // start() runs only after construction, once init has added every state and chosen the
            // initial one. Callers should use this function instead of the constructor so that the
            // machine they get back is already running.
            val stateMachine = CarKeySharingOwnerStateMachine(flow, looper)
            stateMachine.start()
            return stateMachine
        }
    }
}
