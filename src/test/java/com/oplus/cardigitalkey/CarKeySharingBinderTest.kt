package com.oplus.cardigitalkey

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.solrafen.android.ccc.digitalkey.DigitalKeyAccessProfile
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData
import com.android.se.Apdu
import com.android.se.DkaApplet
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.android.se.CardCrypto
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.ASN1UTF8String
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Key sharing through CarDigitalKeyService's binder, as the wallet app calls it, on the SE and relay stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CarKeySharingBinderTest : CarKeyServersBase() {
    private val wallet = "com.jalrovik.wallet"
    /** The wallet (version 1) installed with the given permissions; the service bound as it. */
    private fun bind(vararg granted: String): IDigitalKeyFramework {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = wallet
            longVersionCode = 1
            requestedPermissions = granted.map { perm + it }.toTypedArray()
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply { packageName = wallet; uid = this@CarKeySharingBinderTest.uid }
        })
        shadowOf(ctx.packageManager).setNameForUid(uid, wallet)
        ShadowBinder.setCallingUid(uid)
        val service = Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get()
        return IDigitalKeyFramework.Stub.asInterface(remote(service.onBind(Intent())))
    }

    /** The app's callback: records each answer as text, keeps the sessions. */
    private class Answers : IDigitalKeyCallback.Stub() {
        val got = LinkedBlockingQueue<String>()
        var session: DigitalKeySharingSession? = null
        fun next(): String {
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                got.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
                shadowOf(Looper.getMainLooper()).idle()
            }
            return "timeout"
        }
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) { session = s; got += "session ${s?.status}" }
        override fun onVoidResult() { got += "void" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onStringListResult(list: MutableList<String>?) { got += "list $list" }
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "key ${data?.status}" }
        override fun onBooleanResult(value: Boolean) {}
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
        override fun onIntegerResult(value: Int) {}
    }

    /** A key for vehicle 0102.. on the card, loaded by the app; gives its id. */
    private fun ownerKey(): String = loadKeys("0102030405060708").single()

    private val config = KeyConfigurationData().apply {
        digitalKeyAccessProfile = DigitalKeyAccessProfile().apply { standardAccessProfile = 1 }
        notBeforeTime = LocalDateTime.now()
        notAfterTime = notBeforeTime.plusDays(1)
        friendName = "friend"
    }

    /** The owner shares the key through the binder (with a device PIN or without); gives the owner's callback once the mailbox exists. */
    private fun share(service: IDigitalKeyFramework, pin: Boolean? = null): Answers {
        val owner = Answers()
        if (pin == null) service.requestDigitalKeySharing(ownerKey(), config, owner)
        else service.requestDigitalKeySharingWithPin(ownerKey(), config, pin, owner)
        assertEquals("session STATUS_SHARING_SESSION_GENERATED", owner.next())
        assertEquals("session STATUS_SHARING_SESSION_CREATE", owner.next())
        return owner
    }

    @Test
    fun theOwnerSharesAKeyAndTheAppGetsTheSharingUrl() {
        val owner = share(bind("READ", "PRIVILEGED"))
        val mailbox = relay.mailboxes.keys.single()
        val url = owner.session!!.sharingURL.toString()
        assertTrue(url, url.startsWith("${relay.relayUrl}/$mailbox?v=c#"))
        assertEquals(mailbox, owner.session!!.mailboxId)
    }

    @Test
    fun theMailboxExpiresADayAfterNotBeforeWrittenInUtc() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        try {
            share(bind("READ", "PRIVILEGED"))
            val utc = config.notBeforeTime.plusHours(24 - 8)
            assertEquals(utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")), relay.mailboxes.values.single().expiration)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** What the app wrote to the mailbox (PUT) under the link's secret: the JSON of each update. */
    private fun mailboxUpdates(url: String): List<String> {
        val secret = Base64.decode(url.substringAfter('#'))
        return synchronized(relay.calls) { relay.calls.filter { it.method == "PUT" } }.map { call ->
            val data = Base64.decode((call.body["payload"] as Map<*, *>)["data"] as String)
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, data, 0, 12))
            ASN1UTF8String.getInstance(gcm.doFinal(data, 12, data.size - 12)).string
        }
    }

    /** The DKA's live keys (VIEW 0000: a flag and the 20-byte key id each), lower-case hex. */
    private fun keysOnCard(): List<String> {
        val dka = se.applet(TlvTags.getPersoAppletId()) as DkaApplet
        val len = dka.process(Apdu(0x80, 0x76, 0, 0, ByteArray(0), null)).data
        val list = dka.process(Apdu(0x80, 0xB0, 0, 0, Tlv.encode(0x80, byteArrayOf(len[1])), null)).data
        return list.toList().chunked(21).filter { it[0] == 1.toByte() }.map { Hex.toHexString(it.drop(1).toByteArray()) }
    }

    @Test
    fun theOwnerTerminatesAKeyItSharedOnceTheCloudKnowsTheOwnersCertificate() {
        val friend = "ab".repeat(20)
        server.keys[friend] = mutableMapOf("keyType" to "FRIEND", "status" to "ACTIVE")
        // an owner key loaded from the card, whose certificate the cloud lacks: the cloud gets the signed request and refuses it
        val unknown = ownerKey()
        server.keys[unknown] = mutableMapOf("keyType" to "OWNER", "status" to "ACTIVE")
        assertEquals("error 30017", Answers().also { bind("READ", "WRITE").terminateSharedDigitalKey(unknown, friend, it) }.next())
        assertTrue(server.calls.any { it.path.endsWith("manager_key") && it.body["deviceRemoteTerminationRequest"] != null })
        assertEquals("ACTIVE", server.keys[friend]!!["status"])
        // an owner key paired over NFC with the stand-in car: its pairing uploaded the endpoint certificate, so the signature checks out
        val paired = Answers()
        val (car, service) = pair("615204", "615204", paired) { paired.got.any { it == "key STATUS_ACTIVE" || it.startsWith("error") } }
        val owner = CardCrypto.hex(CardCrypto.keyId(car.endpointCert!!.publicKey)).lowercase()
        assertEquals("void", Answers().also { service.terminateSharedDigitalKey(owner, friend, it) }.next())
        assertEquals("TERMINATED", server.keys[friend]!!["status"])
    }

    @Test
    fun theFriendRedeemsTheLinkAndSendsItsSigningRequest() {
        val service = bind("READ", "WRITE", "PRIVILEGED")
        val url = share(service).session!!.sharingURL.toString()
        StatementHelper.setAgreeUserStatement(ctx, true)
        val friend = Answers()
        service.redeemSharingSession(Uri.parse(url), friend)
        assertEquals("session STATUS_SHARING_SESSION_REDEEMED", friend.next())
        assertEquals("session STATUS_SHARING_SESSION_SIGN", friend.next())
        // the friend's key is a new endpoint on the card, and its signing request (type 2) is in the mailbox
        val key = friend.session!!.acceptedDigitalKeyId
        assertTrue(keysOnCard().contains(key))
        val request = mailboxUpdates(url).single { it.contains("\"sharingDataType\":2") }
        assertTrue(request, request.contains("\"sharingData\":\"7f30") && request.contains(key!!))
    }

    @Test
    fun theOwnerSignsTheFriendsRequestAndTheFriendsKeyIsActive() {
        // the owner's key: paired over NFC with the stand-in car, as a new user does
        val paired = Answers()
        val (car, service) = pair("482913", "482913", paired) { paired.got.any { it == "key STATUS_ACTIVE" || it.startsWith("error") } }
        val owner = Answers()
        service.requestDigitalKeySharing(CardCrypto.hex(CardCrypto.keyId(car.endpointCert!!.publicKey)).lowercase(), config, owner)
        assertEquals("session STATUS_SHARING_SESSION_GENERATED", owner.next())
        assertEquals("session STATUS_SHARING_SESSION_CREATE", owner.next())
        // two phones in one app: the friend's reaches the mailbox by a second id on the relay, so each side's session has its own
        val mailbox = owner.session!!.mailboxId
        val friendsMailbox = java.util.UUID.randomUUID().toString().also { relay.mailboxes[it] = relay.mailboxes.getValue(mailbox) }
        val friend = Answers()
        service.redeemSharingSession(Uri.parse(owner.session!!.sharingURL.toString().replace(mailbox, friendsMailbox)), friend)
        assertEquals("session STATUS_SHARING_SESSION_REDEEMED", friend.next())
        assertEquals("session STATUS_SHARING_SESSION_SIGN", friend.next())
        // the relay tells each phone of the other's update: the owner signs, the friend imports its key
        assertEquals("void", Answers().also { service.notifyMailboxUpdated(mailbox, it) }.next())
        assertEquals("session STATUS_SHARING_SESSION_SIGN", owner.next())
        assertEquals("session STATUS_SHARING_SESSION_IMPORT", owner.next())
        assertEquals("session STATUS_SHARING_SESSION_SUCCESS", owner.next())
        assertEquals("void", Answers().also { service.notifyMailboxUpdated(friendsMailbox, it) }.next())
        assertEquals("session STATUS_SHARING_SESSION_SUCCESS", friend.next())
        val key = Answers().also { service.getDigitalKey(friend.session!!.acceptedDigitalKeyId, it) }
        assertEquals("key STATUS_ACTIVE", key.next())
    }

    @Test
    fun aMailboxGoneFromTheRelayEndsTheOwnersSessionAndRefusesTheLink() {
        val service = bind("READ", "WRITE", "PRIVILEGED")
        val owner = share(service)
        val url = owner.session!!.sharingURL.toString()
        relay.mailboxes.clear() // expired on the relay, which tells the app
        assertEquals("void", Answers().also { service.notifyMailboxDeleted(owner.session!!.mailboxId, it) }.next())
        assertEquals("error 50007", owner.next())
        val friend = Answers()
        service.redeemSharingSession(Uri.parse(url), friend)
        assertEquals("error 50007", friend.next())
    }

    @Test
    fun theFriendGivesThePinThenCancelsAndTheOwnerHearsIt() {
        val service = bind("READ", "WRITE", "PRIVILEGED")
        val shared = share(service, pin = true).session!!
        val pin = shared.sharingPassword!!
        StatementHelper.setAgreeUserStatement(ctx, true)
        val friend = Answers()
        service.acceptSharingSession(Uri.parse(shared.sharingURL.toString()), "ssoid", true, friend)
        assertEquals("session STATUS_SHARING_SESSION_REDEEMED", friend.next())
        val mailbox = shared.mailboxId
        // the app hands over the PIN the user typed: the friend signs with it
        assertEquals("void", Answers().also { service.writeSharingData(mailbox, pin, it) }.next())
        assertEquals("session STATUS_SHARING_SESSION_SIGN", friend.next())
        val key = friend.session!!.acceptedDigitalKeyId!!
        assertTrue(mailboxUpdates(shared.sharingURL.toString()).single { it.contains("\"sharingDataType\":2") }.contains(pin))
        assertEquals("void", Answers().also { service.notifyMailboxUpdated(mailbox, it) }.next())
        // cancelled: the friend's key leaves the card, the owner finds a friend cancel (type 5) in the mailbox
        val cancel = Answers()
        service.cancelSharingSession(shared.sessionId, cancel)
        assertEquals("error 50010", friend.next())
        assertEquals("void", cancel.next())
        assertTrue(!keysOnCard().contains(key))
        assertTrue(mailboxUpdates(shared.sharingURL.toString()).last().contains("\"sharingDataType\":5"))
        assertEquals("error 30003", Answers().also { service.notifyMailboxDeleted(mailbox, it) }.next())
    }
}
