/*
 * Holds the mutable state of one digital key sharing exchange as plain properties, with no logic
 * of its own. The state covers the sharing session, endpoint and mailbox details, the owner's
 * token and signature, PIN entry flags, friend certificates and slot data, and polling settings.
 * Callers create an instance, then read and assign its fields directly as the exchange advances.
 */
package com.oplus.cardigitalkey.dkf.storage

import app.carkey.flow.BaseFlow
import com.oplus.cardigitalkey.dkf.task.net.sharing.PollingStrategy
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.UUID
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession

class CarKeySharingDialog() {
    /**
     * The no-argument constructor keeps this fresh session unless the secondary constructor
     * replaces it.
     */
    var session: DigitalKeySharingSession = DigitalKeySharingSession()
    var endpoint: CarKeyEndpoint? = null
    var appName: String = ""
    var secret: ByteArray? = null
    var deviceClaim: UUID? = null
    /**
     * Defaults to the AES-256-GCM AEAD name. It is a plain String, so any value can be assigned.
     */
    var algorithm: String = "AEAD_AES_256_GCM"
    var mailboxId: String = ""
    var serverHost: String? = null
    var keyConfiguration: ByteArray? = null
    var cancelledByOwner: Boolean = false
    var cancelledByFriend: Boolean = false
    var flow: BaseFlow? = null
    var dialogStartTime: Long = 0
    /**
     * Starts at 999, the same number as MAX_ATTEMPT_LEFT. The two are separate literals, so
     * changing one leaves the other as it is.
     */
    var attemptLeft: Int = 999
    var externalCaCert: X509Certificate? = null

    // owner token
    var friendTokenAndSlotIdConfig: Int = 0
    var mailboxConfiguration: MailboxConfiguration? = null
    var token: Token? = null
    var displayInformation: DisplayInformation? = null
    var ownerSignature: ByteArray? = null
    var isPollingOngoing: Boolean = false

    var waitForPinEnter: Boolean = false
    var needPin: Boolean = false
    /**
     * Starts true, while waitForPinEnter and needPin start false.
     */
    var pinFirstEnter: Boolean = true
    var friendInstanceCaCert: X509Certificate? = null
    var friendEndpointCert: X509Certificate? = null
    var random: ByteArray? = null
    var friendSlotIdIndex: Int? = null
    var sharingPasswordSeed: ByteArray? = null

    var pollingStrategy: PollingStrategy? = null
    var friendSlotId: ByteArray? = null

    var includeImei: Boolean = false
    var entitlementData: ByteArray? = null

    /**
     * Runs the primary constructor first, so a default session is built and then replaced by the
     * given one.
     */
    constructor(sharingSession: DigitalKeySharingSession): this() {
        session = sharingSession
    }

    companion object {
        private const val TAG = "CarKeySharingDialog"
        private const val DBG = false

        /**
         * Role codes 0 and 1. Nothing in this class reads them.
         */
        const val OWNER = 0
        const val FRIEND = 1

        const val TIME_TO_LIVE = 24L
        const val MAX_ATTEMPT_LEFT = 999
    }

    /**
     * These nested data classes are not inner, so they hold no reference to a dialog instance.
     */
    data class MailboxConfiguration (
        var accessRights: String?,
        var expiration: String
    )

    data class Token (
        var type: String,
        var tokenData: String
    )

    data class DisplayInformation (
        var title: String?,
        var description: String?,
        var imageURL: String?
    )

    data class Payload (
        var type: String?,
        var data: String?
    )

    override fun toString(): String {
        return "CarKeySharingDialog(" +
                "endpoint=$endpoint, " +
                "appName=$appName, " +
                "secret=${secret?.let { secret -> Arrays.toString(secret) }}, " +
                "deviceClaim=$deviceClaim, " +
                "algorithm='$algorithm', " +
                "mailboxId=$mailboxId, " +
                "serverHost=$serverHost, " +
                "keyConfiguration=${keyConfiguration?.let { config -> Arrays.toString(config) }}, " +
                "externalCaCert=${externalCaCert})"
    }

}
