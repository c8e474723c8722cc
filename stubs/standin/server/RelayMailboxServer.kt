// Stand-in for the CCC relay (mailbox) server behind BasicRelayServerTask: the RUS whitelist's
// RELAY_SERVER_URL (a path ending in "/m") and the token host. Mailboxes live in memory: create,
// read (POST {id}), read display information (GET {id}), update (PUT), relinquish (PATCH),
// delete (DELETE), and the notification token (POST token). The payload is kept as sent (it is
// encrypted end to end under the sharing secret, which the server never sees).
package standin.server

import org.bouncycastle.util.encoders.Hex
import java.security.MessageDigest
import java.util.UUID

class RelayMailboxServer : JsonServer() {
    class Mailbox(
        var payload: Any?, var displayInformation: Any?, var token: Any?, var expiration: String,
        var accessRights: String?, val ownerClaim: String?, var relinquished: Boolean = false,
    )

    val mailboxes = mutableMapOf<String, Mailbox>()

    /** The relay host the app is pointed at (the mailbox URLs are made under it). */
    val relayUrl: String get() = url("relay-server/ccc/v1/m")

    override fun route(call: Call): Reply {
        val claim = call.headers["Device-Claim"]
        if (call.headers["Mailbox-Request-ID"].isNullOrEmpty()) return Reply(400, mapOf("message" to "Mailbox-Request-ID missing"))
        val id = call.path.substringAfterLast('/')
        if (id == "token" && call.method == "POST") {
            val imei = call.headers["imei"] ?: return Reply(400, mapOf("message" to "imei missing"))
            val data = MessageDigest.getInstance("SHA-256").digest("$claim/$imei".toByteArray())
            return Reply(200, mapOf("type" to "relay", "tokenData" to Hex.toHexString(data)))
        }
        if (id == "create-mailbox" && call.method == "POST") {
            @Suppress("UNCHECKED_CAST")
            val config = call.body["mailboxConfiguration"] as? Map<String, Any?>
                ?: return Reply(400, mapOf("message" to "mailboxConfiguration missing"))
            val payload = call.body["payload"] ?: return Reply(400, mapOf("message" to "payload missing"))
            val newId = UUID.randomUUID().toString()
            mailboxes[newId] = Mailbox(payload, call.body["displayInformation"], call.body["notificationToken"],
                config["expiration"]?.toString() ?: "", config["accessRights"]?.toString(), claim)
            val link = call.path.substringBeforeLast('/')
            return Reply(200, mapOf("urlLink" to url(link.trimStart('/')) + "/" + newId, "isPushNotificationSupported" to false))
        }
        val box = mailboxes[id] ?: return Reply(404, mapOf("message" to "no mailbox $id"))
        return when (call.method) {
            "POST" -> Reply(200, mapOf("displayInformation" to box.displayInformation, "payload" to box.payload, "expiration" to box.expiration))
            "GET" -> Reply(200, box.displayInformation)
            "PUT" -> {
                box.payload = call.body["payload"] ?: return Reply(400, mapOf("message" to "payload missing"))
                call.body["notificationToken"]?.let { box.token = it }
                Reply(200, mapOf("isPushNotificationSupported" to false))
            }
            "PATCH" -> { box.relinquished = true; Reply(200, null) }
            "DELETE" -> if (box.ownerClaim == null || box.ownerClaim == claim || box.relinquished) {
                mailboxes.remove(id); Reply(200, null)
            } else Reply(403, mapOf("message" to "not the mailbox owner"))
            else -> Reply(405, null)
        }
    }
}
