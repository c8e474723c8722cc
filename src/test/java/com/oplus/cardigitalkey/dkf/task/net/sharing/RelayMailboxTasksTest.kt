/*
 * Runs the sharing mailbox tasks against a local RelayMailboxServer. The owner's CreateMailboxTask
 * stores the sharing data and returns a link. A friend dialog built from that link, holding the
 * same 32-byte secret, reads the data back with ReadSecureContentFromMailboxTask and gets the
 * mailbox configuration. After the owner's DeleteMailboxTask, the friend's next read must report
 * the relay's 404 status.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.RelayMailboxServer
import java.util.UUID

/** Owner creates a mailbox on the relay stand-in; the friend reads and decrypts it from the link. */
@RunWith(RobolectricTestRunner::class)
class RelayMailboxTasksTest {
    private val server = RelayMailboxServer().apply { start() }
    /**
     * Both dialogs take this fixed secret; the friend's read can decrypt only because it matches
     * the owner's.
     */
    private val secret = ByteArray(32) { (it * 7).toByte() }

    @After
    fun tearDown() = server.shutdown()

    private fun dialog(host: String) = CarKeySharingDialog().also {
        it.serverHost = host
        it.secret = secret
        // Each dialog gets its own random deviceClaim, so owner and friend differ in it.
        it.deviceClaim = UUID.randomUUID()
    }

    @Test
    fun friendReadsWhatTheOwnerPutInTheMailbox() {
        AppUtil.setContext(RuntimeEnvironment.getApplication())
        val owner = dialog(server.relayUrl).also {
            it.displayInformation = CarKeySharingDialog.DisplayInformation("Car", "shared key", null)
            it.token = CarKeySharingDialog.Token("relay", "t0")
            it.mailboxConfiguration = CarKeySharingDialog.MailboxConfiguration("RWD", "2030-01-01T00:00:00Z")
        }
        val data = ProvisionInfo.GenericSharingData("7F3E01AB", ProvisionInfo.SHARING_KEY_CREATION_REQUEST, "s1", null, null, null, 6)
        // !! fails the test if creation returned no result or no link.
        val link = CreateMailboxTask(owner).execute(ProvisionInfo(ProvisionInfo.CCC_FORMAT, ProvisionInfo.Content(data, null)))!!.urlLink!!

        // Everything before the link's last '/' becomes the friend's host, and the last 36
        // characters become its mailbox id.
        val friend = dialog(link.substringBeforeLast('/')).also { it.mailboxId = link.takeLast(36) }
        val read = ReadSecureContentFromMailboxTask(friend).execute()
        assertEquals(200, read.resultCode)
        assertEquals(data, read.data!!.content.genericSharingData)
        // The read fills the friend's mailboxConfiguration with the expiration the owner set.
        assertEquals("2030-01-01T00:00:00Z", friend.mailboxConfiguration!!.expiration)
        // once the owner deletes the mailbox, the relay's status comes back to the friend
        owner.mailboxId = friend.mailboxId
        assertEquals(true, DeleteMailboxTask(owner).execute())
        // The read after deletion returns the relay's status, 404, as resultCode instead of data.
        assertEquals(404, ReadSecureContentFromMailboxTask(friend).execute().resultCode)
    }
}
