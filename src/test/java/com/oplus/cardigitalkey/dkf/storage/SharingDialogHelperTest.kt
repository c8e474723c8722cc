/*
 * Saves one CarKeySharingDialog through SharingDialogHelper and reads it back by endpoint type. It
 * checks that the session, app name, device claim, display information, key id and vehicle
 * certificate all survive storage, then that deleting by mailbox id empties the store. The
 * certificate is parsed from a raw resource, so a real X.509 value is stored and compared by
 * equality after the round trip.
 */
package com.oplus.cardigitalkey.dkf.storage

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SharingDialogHelperTest {

    @Test
    fun ownerDialogIsSavedAndRestored() {
        val app = RuntimeEnvironment.getApplication()
        // The context is set before any helper call.
        AppUtil.setContext(app)
        val cert = app.resources.openRawResource(R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val session = DigitalKeySharingSession().apply {
            sessionId = "s1"; mailboxId = "m1"; status = DigitalKeySharingSession.STATUS_SHARING_SESSION_CREATE
        }
        val claim = UUID.randomUUID()
        val display = CarKeySharingDialog.DisplayInformation("Title", "Description", "http://127.0.0.1/car.png")
        SharingDialogHelper.saveDialog(CarKeySharingDialog(session).apply {
            mailboxId = "m1"
            appName = "wallet"
            deviceClaim = claim
            displayInformation = display
            // The string given to CarKeyEndpoint is the same one getAll is queried with below.
            endpoint = CarKeyEndpoint("OWNER").apply { keyId = byteArrayOf(1, 2); vehiclePublicKeyCertificate = cert }
        })

        // single() also fails if the save left more than one dialog under this type.
        val restored = SharingDialogHelper.getAll("OWNER")!!.single()
        assertEquals("s1", restored.session.sessionId)
        assertEquals(DigitalKeySharingSession.STATUS_SHARING_SESSION_CREATE, restored.session.status)
        assertEquals("wallet", restored.appName)
        assertEquals(claim, restored.deviceClaim)
        // title and description come back in their own places
        assertEquals(display, restored.displayInformation)
        assertArrayEquals(byteArrayOf(1, 2), restored.endpoint!!.keyId)
        assertEquals(cert, restored.endpoint!!.vehiclePublicKeyCertificate)
        // A type with no saved dialogs gives null, not an empty list.
        assertNull(SharingDialogHelper.getAll("SHARED"))

        SharingDialogHelper.deleteDialogByMailboxId("m1", "OWNER")
        // After the only dialog is deleted, getAll gives null again.
        assertNull(SharingDialogHelper.getAll("OWNER"))
    }
}
