// Stand-in for the system account app (the sign-in service behind the account SDK): its signed-in
// user, the binder requests the SDK sends it, and its logout broadcast. Not the real service.
package com.heytap.usercenter.accountsdk

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.UUID

object UserCenterService {
    /** broadcast sent to the apps on the device when the user signs out */
    const val ACTION_LOGOUT = "com.heytap.usercenter.action.ACCOUNT_LOGOUT"

    /** result codes of the account library */
    const val CODE_SUCCESS = "1000"
    const val CODE_NOT_LOGIN = "3040"

    class User(val ssoid: String, val token: String, val userName: String)

    @Volatile
    private var user: User? = null

    /** one id per device, handed out with every token */
    val deviceId: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    /**
     * Signs ssoid in (a decimal number, as the account server's ids are) and issues a fresh token.
     */
    @Synchronized
    fun signIn(ssoid: String, userName: String = ""): User {
        require(ssoid.isNotEmpty() && ssoid.all { it.isDigit() }) { "ssoid must be numeric" }
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return User(ssoid, Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), userName)
            .also { user = it }
    }

    /**
     * Signs the user out and tells the apps with ACTION_LOGOUT.
     */
    @Synchronized
    fun logout(context: Context) {
        if (user == null) return
        user = null
        context.sendBroadcast(Intent(ACTION_LOGOUT))
    }

    fun currentUser(): User? = user

    private val gson = Gson()

    private fun reply(code: Int, msg: String?, data: Any?): String =
        gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data))

    /**
     * The binder entry the SDK calls (AcRequestHelper.requestIpc): -1000 login state (1 in, 2 out),
     * -1001 sign-in token for an app, -1002 profile. Replies {code, msg, data} in JSON; 0 is
     * success, 4042 not signed in. Other request types are not served.
     */
    fun transact(context: Context?, requestType: Int, basicInfo: String?, paramsJson: String?): String {
        requireNotNull(context) { "no context to bind the account service" }
        val current = user
        return when (requestType) {
            -1000 -> reply(0, null, if (current != null) 1 else 2)
            -1001 -> {
                if (current == null) return reply(4042, "not login", null)
                val params = JsonParser.parseString(paramsJson ?: "{}").asJsonObject
                val appId = params.get("appId")?.asString ?: ""
                val now = System.currentTimeMillis()
                reply(0, null, mapOf(
                    "idToken" to idToken(current.ssoid, appId, now),
                    "accessToken" to current.token,
                    "refreshToken" to current.token.reversed(),
                    "pkgSign" to "",
                    "deviceId" to deviceId,
                    "host" to null,
                    "accessTokenExp" to now + 3_600_000L,
                    "refreshTokenExp" to now + 30L * 86_400_000L,
                    "accessTokenRfAdv" to 60L,
                    "refreshTokenRfAdv" to 60L
                ))
            }
            -1002 -> if (current == null) reply(4042, "not login", null) else reply(0, null, mapOf(
                "avatarUrl" to "", "userName" to current.userName, "accountName" to current.userName, "ssoid" to current.ssoid
            ))
            else -> reply(-203, "request $requestType not served", null)
        }
    }

    /** an unsigned JWT whose "sub" is the ssoid */
    private fun idToken(ssoid: String, appId: String, now: Long): String {
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val header = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags)
        val payload = Base64.encodeToString(gson.toJson(mapOf("sub" to ssoid, "aud" to appId, "iat" to now / 1000)).toByteArray(), flags)
        return "$header.$payload."
    }
}
