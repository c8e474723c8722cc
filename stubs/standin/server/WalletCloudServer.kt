// Stand-in for the wallet cloud of the second car maker's keys (Network.kt postResult's host,
// getWalletUrl()): replies ResponseResult {success,data,error{code,msg}}. Keys registered by
// track-key are kept in memory; the queries, key management, events and vehicle status calls
// answer from that registry.
package standin.server

class WalletCloudServer(
    /** The certificates query-cer serves: (certificateType, vehicleOemId) to hex DER. */
    private val oemCerts: Map<Pair<Int, String>, String> = emptyMap(),
) : JsonServer() {
    class Key(val request: Map<String, Any?>, var status: String = "ACTIVE", var carControl: Any? = null) {
        var vehicleStatus: String? = null
        var counter = 0
    }

    val keys = mutableMapOf<String, Key>()

    override fun route(call: Call): Reply {
        val b = call.body
        val p = call.path.substringAfter("nfc/car-key/torderen/")
        if (p == "key/v3/track-key") {
            val keyId = b.str("keyId") ?: return fail(40001, "keyId missing")
            if (b.str("encryptSsoId").isNullOrEmpty()) return fail(30004, "user not logged in")
            keys[keyId.uppercase()] = Key(b, carControl = b["carControl"])
            return ok(mapOf("vehicleProfile" to profile(b), "sharedKeys" to emptyList<Any>(), "vehicleProprietaryData" to null))
        }
        if (p == "key/v1/query-car-key") return ok(keys.map { (id, k) ->
            mapOf("keyId" to id, "keyName" to k.request.str("keyName"), "status" to k.status,
                "vehicleSupportType" to k.request.str("vehicleSupportType"), "activated" to if (k.status == "ACTIVE") 1 else 0,
                "rkeSupport" to true, "customData" to k.request["customData"])
        })
        if (p == "ca/v1/query-cer") {
            val type = b.int("certificateType") ?: return fail(40001, "certificateType missing")
            val cert = oemCerts[type to (b.str("vehicleOemId") ?: "")] ?: return ok(emptyList<Any>())
            return ok(listOf(mapOf("certificateHex" to cert, "certificateName" to "type$type", "type" to type)))
        }
        val keyId = b.str("keyId")?.uppercase() ?: return fail(40001, "keyId missing")
        val key = keys[keyId] ?: return fail(40004, "key $keyId not tracked")
        return when (p) {
            "key/v1/get-sync-key-info" -> ok(mapOf("keyId" to keyId, "keyStatus" to statusCode(key),
                "vehicleProfile" to profile(key.request), "sharedKeys" to emptyList<Any>(), "vehicleProprietaryData" to null))
            "key/v1/get-vehicle-profile" -> ok(mapOf("vehicleProfile" to profile(key.request)))
            "key/v2/manager-key" -> {
                key.status = when (b.str("action")) {
                    "DELETE", "TERMINATE" -> "TERMINATED"
                    "SUSPEND" -> "SUSPENDED"
                    "RESUME" -> "ACTIVE"
                    else -> return fail(40001, "action ${b.str("action")} unknown")
                }
                ok(mapOf("sharedKeys" to emptyList<Any>()))
            }
            "key/v1/notify-key-event" -> ok(!b.str("dkAttestation").isNullOrEmpty())
            "key/v1/update-key-info" -> { key.carControl = b["carControl"]; ok(true) }
            "key/v1/vehicle/status/control" -> {
                key.vehicleStatus = b.str("remoteControlRequestData"); key.counter++; ok(true)
            }
            "key/v1/vehicle/status/fetch" -> ok(mapOf("queryTimestamp" to System.currentTimeMillis()))
            "key/v1/get-vehicle-status" -> ok(mapOf("keyId" to keyId, "counter" to key.counter,
                "version" to (b.int("version") ?: 0), "remoteStatusData" to key.vehicleStatus, "remoteLatestStatusData" to key.vehicleStatus))
            else -> Reply(404, mapOf("message" to "no route ${call.path}"))
        }
    }

    private fun statusCode(key: Key) = when (key.status) { "ACTIVE" -> 1; "SUSPENDED" -> 2; else -> 3 }

    private fun profile(request: Map<String, Any?>) = mapOf(
        "vehicleModel" to (request.str("vehicleBrandId") ?: "") + "/" + (request.str("vehicleId") ?: ""),
        "rkeFunctions" to emptyList<Any>(), "remoteFunctions" to emptyList<Any>(), "keyAccessProfiles" to emptyList<Any>(),
        "shareLimit" to 5, "passiveEntries" to emptyList<Any>(), "cardImgResId" to "")
}
