/*
 * Request for the automaker list: getUrl gives the relative path, and execute builds a new list on
 * each call holding one fixed entry, without any network call.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

class TorderenQueryOemListRequest : BaseNetRequest<List<TorderenQueryOemListRequest.OemInfo>>() {

    override fun getUrl(): String {
        return "nfc/car-key/torderen/key/v1/query-automaker-info"
    }

    data class OemInfo(
        var oemID: String,
        var oemName: String,
        var oemPackageName: String
    )

    override fun execute(): List<OemInfo>? {
        val result = ArrayList<OemInfo>()
        result.add(OemInfo("10000", "test", "com.torderen.carkey"))
        return result
    }
}
