/*
 * Runs one friend-side sharing session as a chain of states that all work on the
 * CarKeySharingDialog taken from the flow, which holds the endpoint being built, the session, the
 * PIN flags and the token. The only way back is from polling to signing: a PIN re-entry request
 * parks the machine until a new PIN arrives, and import then hands control back to signing.
 * Results go to the flow through onSharingResult, where the second argument is 2 for progress, 0
 * for success and 1 for every failure path here.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.os.Looper
import android.os.Message
import app.carkey.flow.BaseFlow
import app.carkey.flow.CarKeyInitFlow
import app.carkey.flow.FriendSharingFlow
import app.carkey.provider.Scp03Executors
import app.cardkey.task.CreateEncryptionKeyTask
import app.cardkey.task.CreateEndpointTask
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.SetUpEndpointTask
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.dkf.task.net.sharing.ReadSecureContentFromMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.RetrieveTokenTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.UpdateMailboxTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.ASN1IA5String
import statemachine.BaseState

/**
 * Friend side of key sharing, the counterpart of CarKeySharingOwnerStateMachine over the relay
 * mailbox. Mailbox data types: 1 creation request (owner), 2 signing request (friend), 3 import
 * request (owner), 4/5 owner/friend cancel, 6 PIN re-entry request (owner), 7 PIN value (friend).
 *
 * Init reads the owner's creation request (7F31 with the endpoint configuration 7F27) and
 * reports the redeemed session; with a PIN required it waits for the app's PIN (4203).
 * KeySigningRequest creates the friend's endpoint in the SE and writes the signing request
 * (external CA 7F20, instance CA 7F22, endpoint certificate 7F24, encryption attestation 7F26,
 * PIN 5F56) to the mailbox. Polling waits for the owner's answer; Import sets the endpoint up
 * with the owner's import request (7F32), uploads the endpoint certificate and completes.
 */
class CarKeySharingFriendStateMachine(val flow: FriendSharingFlow, looper: Looper) :
    SharingStateMachine("CarKeySharingFriendStateMachine", looper) {

    /**
     * One instance of each state; getStateName compares currentState() against these fields by
     * identity.
     */
    private val initState = InitState()
    private val keySigningRequestState = KeySigningRequestState()
    private val pollingState = FriendPollingState()
    private val importState = ImportState()
    private val completeState = CompleteState()

    /** The dialog the mailbox tasks work on. */
    val stateHandler: CarKeySharingDialog
        get() = dialog

    /**
     * The dialog must be set before any state runs, because every mailbox task and every state
     * reads it; polling strategy is cleared for this session.
     */
    init {
        dialog = flow.getDialog()
        dialog.pollingStrategy = null
        addState(initState)
        addState(keySigningRequestState)
        addState(pollingState)
        addState(importState)
        addState(completeState)
        // The initial state takes effect only once start() is called, which create() does right
        // after construction.
        initialState = initState
    }

    /**
     * Gives "UnKnown State" whenever currentState() is none of the five fields.
     */
    fun getStateName(): String = when (currentState()) {
        initState -> "InitState"
        keySigningRequestState -> "KeySigningRequestState"
        pollingState -> "FriendPollingState"
        importState -> "ImportState"
        completeState -> "CompleteState"
        else -> "UnKnown State"
    }

    /** The mailbox message of the given type carrying the error code (5 = friend cancel). */
    fun buildCommand(type: Int, errorCode: Int): ProvisionInfo = generateCancelInfo(type, errorCode)

    /**
     * Same message as buildCommand; both end in generateCancelInfo.
     */
    fun buildPayload(type: Int, errorCode: Int): ProvisionInfo = buildCommand(type, errorCode)

    /** Stops waiting on the mailbox; the flow does the mailbox and endpoint clean-up. */
    fun cancelSharing() {
        // Unlike handleCancel, this writes nothing to the mailbox, deletes no endpoint and reports
        // no result; it only stops polling and flags the dialog.
        stopAllPolling()
        dialog.cancelledByFriend = true
    }

    /**
     * Polling is stopped first so that no late poll message reaches a state after the flow has
     * been told of the failure.
     */
    private fun fail(code: Int) {
        stopAllPolling()
        flow.onSharingResult(code, 1)
    }

    /** The friend cancels: the owner hears type 5 in the mailbox. */
    private fun handleCancel() {
        // The SE endpoint is deleted only when it has a key id, which it gains once
        // CreateEndpointTask has run; before CompleteState the endpoint is not registered with the
        // manager, so the removal may match nothing.
        stopAllPolling()
        UpdateMailboxTask(dialog).execute(buildCommand(5, 255))
        dialog.endpoint?.keyId?.let { DeleteEndpointTask(it, AppUtil.getAppContext(), Scp03Executors.createCccExecutor()).execute() }
        dialog.endpoint?.let { CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(it.endpointConfiguration.vehicleIdentifier)) }
        flow.onSharingResult(50010, 1)
    }

    /**
     * Returns null in three cases, each already reported, so callers just return: no network, a
     * read without data (404 gives 50007, anything else 50001), or an owner cancel passed to
     * handleErrorCodes. Any other data type is returned and the caller checks it.
     */
    private fun readMailbox(): ProvisionInfo? {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            DigitalKeyStatistics.setPostInitCode("CODE_NETWORK_DISCONNECTED")
            fail(50012)
            return null
        }
        val read = ReadSecureContentFromMailboxTask(dialog).execute()
        if (read.data == null) {
            DigitalKeyStatistics.setPostInitCode("CODE_READ_SECURE_CONTENT_FAIL")
            fail(if (read.resultCode == 404) 50007 else 50001)
            return null
        }
        val data = read.data!!
        if (data.content.genericSharingData.sharingDataType == ProvisionInfo.SHARING_OWNER_CANCEL) {
            handleErrorCodes(4, parseErrorCode(data.content.genericSharingData.sharingData))
            return null
        }
        return data
    }

    private inner class InitState : BaseState() {
        override fun enter() {
            Logger2.debug(TAG, "InitState enter")
            DigitalKeyStatistics.setPhase("PHASE_FRIEND_INIT")
            val data = readMailbox() ?: return
            // The friend's own notification token, which every mailbox update carries.
            dialog.token = RetrieveTokenTask(dialog).execute() ?: return fail(50001)
            // Any type other than the creation request is answered with a friend cancel carrying
            // error code 5 before the flow is failed.
            val generic = data.content.genericSharingData
            if (generic.sharingDataType != ProvisionInfo.SHARING_KEY_CREATION_REQUEST) {
                DigitalKeyStatistics.setPostInitCode("CODE_OWNER_UPLOAD_DATA_WRONG")
                UpdateMailboxTask(dialog).execute(buildCommand(5, 5))
                fail(50008)
                return
            }
            // The hex sharing data is parsed as one TLV from offset 0; only its 7F27 and 59
            // children are used, and all other tags are ignored.
            val request = TlvElement(ByteUtils.hexToBytes(generic.sharingData), 0)
            // The OEM name already on the dialog's endpoint is the default; a 59 element overrides
            // it with its last dot-separated part, e.g. "a.b.Maker" gives "Maker", and a string
            // without dots is kept whole.
            val endpoint = CarKeyEndpoint("SHARED")
            endpoint.vehicleOemName = dialog.endpoint?.vehicleOemName
            for (element in request.children?.getElementList() ?: emptyList<TlvElement>()) {
                if (element.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x27))) {
                    CarKeyEndpointManager.parseEndpointCreationData(element, endpoint)
                }
                // Routing information "x.y.<vehicle OEM>", as the owner builds it from the vehicle certificate.
                if (element.tag.contentEquals(ByteUtils.intsToBytes(0x59))) {
                    endpoint.vehicleOemName = ASN1IA5String.getInstance(element.value).string.split(".").last()
                }
            }
            dialog.endpoint = endpoint
            // The session id is replaced only when the owner sent one.
            generic.sharingId?.let { dialog.session.sessionId = it }
            // needPin is true only when authType is present and contains DEVICE_PIN;
            // activationRequired is stored as the text "true", "false" or null, and CompleteState
            // compares it with "true".
            dialog.needPin = generic.authType?.contains(ProvisionInfo.DEVICE_PIN) == true
            dialog.session.activationRequired = generic.authType?.contains(ProvisionInfo.VEHICLE_ACTIVATION)?.toString()
            dialog.session.activationOptions = generic.activationOptions?.toTypedArray()
            CarKeySharingDialogManager.addDialog(dialog)
            dialog.session.status = "STATUS_SHARING_SESSION_REDEEMED"
            flow.onSharingResult(40001, 2, dialog.session)
            // A password already set on the session skips the wait for the app's PIN.
            if (!dialog.needPin || dialog.session.sharingPassword != null) {
                transitionTo(keySigningRequestState)
            } else {
                dialog.waitForPinEnter = true
            }
        }

        override fun processMessage(msg: Message?): Boolean {
            when (msg?.what) {
                // When the machine is not waiting for a PIN, the message is still consumed but has
                // no effect.
                4203 -> if (dialog.waitForPinEnter) {
                    dialog.waitForPinEnter = false
                    transitionTo(keySigningRequestState)
                }
                4205 -> handleCancel()
                else -> return false
            }
            return true
        }
    }

    private inner class KeySigningRequestState : BaseState() {
        override fun enter() {
            Logger2.debug(TAG, "KeySigningRequestState enter")
            DigitalKeyStatistics.setPhase("PHASE_FRIEND_KEY_SIGNING_REQUEST")
            // The enter action runs before anything else here, because it can end the flow.
            KeySigningRequestStateEnterAction(this@CarKeySharingFriendStateMachine)()
            // A wallet too old ends the flow, which releases this machine.
            if (flow.getStateMachine() == null) return
            val endpoint = dialog.endpoint ?: return fail(50001)
            // A phone new to this vehicle OEM first sets up its instance CA, as the owner's pairing does.
            var initCode = 0
            // The check below reads initCode right after the constructor returns, so only a result
            // reported through onEnd during construction can stop the flow.
            if (endpoint.keyId == null && ConfigureManager.getVehicleCaByType(endpoint.vehicleOemName ?: "", 1) == null) {
                CarKeyInitFlow(object : BaseFlow.Callback {
                    override fun onEnd(code: Int, map: Map<Any?, Any?>?) { initCode = code }
                }, dialog.appName, endpoint)
            }
            // && binds tighter than ||, so the endpoint is created only when init succeeded and
            // the key id is null; on a re-sign after PIN re-entry the key id is already set and
            // creation is skipped.
            if (initCode != 0 || endpoint.keyId == null &&
                !CreateEndpointTask(endpoint, AppUtil.getAppContext(), Scp03Executors.createCccExecutor()).execute()) {
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_CREATE_ENDPOINT_FAIL")
                UpdateMailboxTask(dialog).execute(buildCommand(5, 5))
                fail(50001)
                return
            }
            sendSigningRequest(endpoint)
        }

        private fun sendSigningRequest(endpoint: CarKeyEndpoint) {
            val list = TlvElementList()
            // The CA entries come from the public data of the endpoint's OEM; if none matches,
            // 7F20 and 7F22 are simply left out.
            val publicData = ConfigureManager.getPublicDataList().find { it.mVehicleOem == endpoint.vehicleOemName }
            publicData?.mSignedDeviceOemCa?.let { list.add(TlvElement(ByteUtils.intsToBytes(0x7F, 0x20), it.encoded)) }
            publicData?.mInstanceCa?.let { list.add(TlvElement(ByteUtils.intsToBytes(0x7F, 0x22), it.encoded)) }
            endpoint.endpointCert?.let { list.add(TlvElement(ByteUtils.intsToBytes(0x7F, 0x24), it)) }
            // Mode 0 (tokens retrieved from the owner; unset reads as 0, as the owner reads it) needs the encryption attestation.
            if ((endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig?.toInt() ?: 0) == 0) {
                // The returned bytes are already a full TLV, parsed from offset 0; a null result
                // adds nothing.
                CreateEncryptionKeyTask(endpoint.keyId!!, AppUtil.getAppContext(), Scp03Executors.createCccExecutor())
                    .createEncryptionKey()?.let { list.add(TlvElement(it, 0)) }
            }
            dialog.session.sharingPassword?.let { list.add(TlvElement(TlvTags.devicePinValueTag(), ByteUtils.hexToBytes(it))) }
            val request = TlvElement(ByteUtils.intsToBytes(0x7F, 0x30), list)
            // The first send is a signing request; every later send in the same dialog, after a
            // PIN re-entry, is a PIN re-entry value.
            val sent = UpdateMailboxTask(dialog).execute(
                ProvisionInfo(
                    ProvisionInfo.CCC_FORMAT,
                    ProvisionInfo.Content(
                        ProvisionInfo.GenericSharingData(
                            ByteUtils.toHex(request.encode()),
                            if (dialog.pinFirstEnter) ProvisionInfo.SHARING_KEY_SIGNING_REQUEST else ProvisionInfo.SHARING_PIN_REENTRY_VALUE,
                            dialog.session.sessionId, ByteUtils.toHex(endpoint.keyId), null, null, null
                        ),
                        null
                    )
                )
            )
            if (!sent) {
                DigitalKeyStatistics.setPostInitCode("CODE_UPDATE_MAILBOX_FAIL")
                fail(50001)
                return
            }
            // Cleared only after a successful send, so a failed first send does not turn the
            // request type into a re-entry value.
            dialog.pinFirstEnter = false
            // The accepted key id is reported in lowercase hex, whereas the manager compares key
            // ids case-insensitively.
            dialog.session.acceptedDigitalKeyId = ByteUtils.toHex(endpoint.keyId).lowercase()
            dialog.session.status = "STATUS_SHARING_SESSION_SIGN"
            flow.onSharingResult(40001, 2, dialog.session)
            transitionTo(pollingState)
        }

        override fun processMessage(msg: Message?): Boolean {
            if (msg?.what == 4205) {
                handleCancel()
                return true
            }
            return false
        }
    }

    private inner class FriendPollingState : BaseState() {
        override fun enter() {
            Logger2.debug(TAG, "FriendPollingState enter")
            // The flag is cleared in exit(), so it holds on every way out of polling, including
            // the return to signing.
            dialog.isPollingOngoing = true
            flow.startSharingTimer()
            startPolling(ProvisionInfo.SHARING_IMPORT_REQUEST)
        }

        override fun exit() {
            dialog.isPollingOngoing = false
        }

        override fun processMessage(msg: Message?): Boolean {
            when (msg?.what) {
                // Both codes lead to import; ImportState uses waitForPinEnter to tell a new PIN
                // apart from an owner answer.
                4202, 4203 -> transitionTo(importState)
                4204 -> fail(50007)
                4205 -> handleCancel()
                4206 -> handleErrorCodes(msg.arg1, msg.arg2)
                4207 -> fail(50012)
                // The owner asks for the PIN again: the app is told, the next PIN is re-sent.
                4209 -> {
                    // The machine stays in polling with polling stopped; the next PIN (4203)
                    // passes through ImportState, which sends it straight back to signing.
                    stopAllPolling()
                    dialog.attemptLeft = msg.arg1
                    dialog.waitForPinEnter = true
                    flow.onPinError(50017)
                }
                else -> return false
            }
            return true
        }
    }

    private inner class ImportState : BaseState() {
        override fun enter() {
            Logger2.debug(TAG, "ImportState enter")
            DigitalKeyStatistics.setPhase("PHASE_FRIEND_IMPORT")
            if (dialog.waitForPinEnter) {
                // A new PIN arrived after a re-entry request: sign again with it.
                dialog.waitForPinEnter = false
                transitionTo(keySigningRequestState)
                return
            }
            // Any answer that is not an import request returns to polling, whose enter restarts
            // both the timer and polling.
            val data = readMailbox() ?: return
            val generic = data.content.genericSharingData
            if (generic.sharingDataType != ProvisionInfo.SHARING_IMPORT_REQUEST) {
                transitionTo(pollingState)
                return
            }
            val endpoint = dialog.endpoint ?: return fail(50001)
            // Only the value of the import TLV, not its tag and length, is passed to
            // SetUpEndpointTask.
            val importRequest = TlvElement(ByteUtils.hexToBytes(generic.sharingData), 0)
            // The key id is set by this point, because signing ran CreateEndpointTask before
            // anything reached the mailbox.
            if (SetUpEndpointTask(endpoint.keyId!!, importRequest.value, AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()).setUpEndpoint() == null) {
                DigitalKeyStatistics.setPostInitCode("CODE_FRIEND_IMPORT_FAIL")
                UpdateMailboxTask(dialog).execute(buildCommand(5, 5))
                fail(50001)
                return
            }
            // Tracking runs before completion, so CompleteState always follows a successful
            // set-up.
            TrackKeyStateEnterAction(this@CarKeySharingFriendStateMachine)()
            transitionTo(completeState)
        }

        override fun processMessage(msg: Message?): Boolean {
            if (msg?.what == 4205) {
                handleCancel()
                return true
            }
            return false
        }
    }

    private inner class CompleteState : BaseState() {
        override fun enter() {
            Logger2.debug(TAG, "CompleteState enter")
            val endpoint = dialog.endpoint!!
            // The endpoint is marked inactive-tracked only when the owner's authType asked for
            // vehicle activation.
            endpoint.status = if (dialog.session.activationRequired == "true") "STATUS_INACTIVE_TRACKED" else "STATUS_ACTIVE"
            // Registering files the endpoint under its vehicle identifier hex and quits any state
            // machine already filed under that id.
            CarKeyEndpointManager.addEndpoint(endpoint, null, app.carkey.flow.BaseFlow.ResultCode.success)
            dialog.session.status = "STATUS_SHARING_SESSION_SUCCESS"
            flow.onSharingResult(40001, 0, dialog.session)
        }
    }

    companion object {
        private const val TAG = "CarKeySharingFriendStateMachine"

        /**
         * Constructs and starts the machine in one step, so InitState's enter, and with it the
         * first mailbox read, runs as soon as the looper handles it.
         */
        fun create(flow: FriendSharingFlow, looper: Looper): CarKeySharingFriendStateMachine {
            val stateMachine = CarKeySharingFriendStateMachine(flow, looper)
            stateMachine.start()
            return stateMachine
        }
    }
}
