// Stand-in for the car-control cloud (Network.kt postCarLinkCloud's host, getCarControlUrl()):
// api/car/v4/car-info/ability-valid answers whether a car model supports an ability, from the
// abilities it was given per (brand, model). Requests without the signed headers
// (appId, ts, nonce, sign) are refused with 401.
package standin.server

class CarControlCloudServer(
    /** (brandBizId, modelBizId) to the ability ids the model supports. */
    private val abilities: Map<Pair<String, String>, Set<Int>> = emptyMap(),
) : JsonServer() {
    override fun route(call: Call): Reply {
        if (listOf("appId", "ts", "nonce", "sign").any { call.headers[it].isNullOrEmpty() }) return Reply(401, null)
        if (!call.path.endsWith("/api/car/v4/car-info/ability-valid")) return Reply(404, null)
        val brand = call.body.str("brandBizId") ?: return fail(400, "brandBizId missing")
        val model = call.body.str("modelBizId") ?: return fail(400, "modelBizId missing")
        val ability = call.body.int("abilityId") ?: return fail(400, "abilityId missing")
        val supported = abilities[brand to model].orEmpty()
        return ok(mapOf("support" to (ability in supported), "carPlusModelPicLink" to url("pic/$brand/$model.png")))
    }
}
