/*
 * Request for an automaker's CA certificates: getUrl gives the relative path, and execute returns
 * an OemCertificateInfo. As shown, execute makes no network call and builds its result from two
 * hex constants decoded into byte arrays, so every call yields the same certificate bytes.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.utils.ByteUtils

class TorderenDownloadOemCertificateRequest(
    private val oemID: String
) : BaseNetRequest<TorderenDownloadOemCertificateRequest.OemCertificateInfo>() {

    /**
     * The path is relative, with no leading slash and no query part.
     */
    override fun getUrl(): String {
        return "car-key/torderen/ca/v1/query-cer"
    }

    /**
     *  CaProcess 设备OEM CA证书
     */
    private val TEST_DATA_DEVICE_OEM_CERT: ByteArray =
        ByteUtils.hexToBytes(
            "308201b83082015ea00302010202090093741f63c0d348c3300a06082a8648ce3d040302301d311b301906035504030c124d4f434b2d4341522d524f4f542d43412d45301e170d3231313230363130343335385a170d3236313230353130343335385a30263124302206035504030c1b446576696365204f454d20526f6f742043657274696669636174653059301306072a8648ce3d020106082a8648ce3d0301070342000410ef966f13b6aa1ca88c69286a95ffe4487c7a06704fcedb909f3dec594f9191f905f8d437ffe4e87cafc16b1fab9185bb7600875f7f24a2e7328606a84951eda37e307c301d0603551d0e04160414979e2dd5867893c03fdd40b35ed207d20b74c386301f0603551d230418301680144f7e2ff298a4860254dd2e0fe59a2c89d5928eb230120603551d130101ff040830060101ff020101300e0603551d0f0101ff0404030202043016060a2b0601040182c46905020101ff04053003020101300a06082a8648ce3d0403020348003045022018f16954c09ea34fdac5734f9b3cb7f421c2e8e81a4c43250c9c56df14c9e6bd022100dc08c0ef90dd3a635b575acfbc6dd5150e9b4376137c67c0ffbd3a0fc6cc3f8a"
        )

    /**
     * OCP 车OEM CA证书
     */
    private val TEST_DATA_VEHICLE_OEM_CERT: ByteArray =
        ByteUtils.hexToBytes(
            "308201ac30820153a003020102020900a628635333f5da35300a06082a8648ce3d040302301d311b301906035504030c124d4f434b2d4341522d524f4f542d43412d45301e170d3230313230333131313331385a170d3231313230333131313331385a301d311b301906035504030c124d4f434b2d4341522d524f4f542d43412d453059301306072a8648ce3d020106082a8648ce3d030107034200048dd6dc0cade924318ca8814a7336c428f482be1a587e948aa0df936c6f8153637b157ddbb8d1aedc58c8342e04a0ec2393bb12c2c7998718e7730fc0f8987716a37c307a301d0603551d0e041604144f7e2ff298a4860254dd2e0fe59a2c89d5928eb2301f0603551d230418301680144f7e2ff298a4860254dd2e0fe59a2c89d5928eb230120603551d130101ff040830060101ff020101300e0603551d0f0101ff0404030202043014060a2b0601040182c46905090101ff0403020101300a06082a8648ce3d0403020347003044022014caa6f5a697a63bfc20e168e9b00fe8828656fb2731a2881ce45b63b7dfb1fc02206c81d17d699a13b30ef366671fd620abec25569f8acc8dff42499c68272272fd"
        )

    /**
     * The vehicle constant goes into oemCaCertificate and the device constant into
     * deviceCaCertificate, so this argument order must match the data class's parameters. Both
     * arrays are decoded once, when the instance is constructed, so repeated execute calls on one
     * request share the same array objects. The return type is nullable, but this body never
     * returns null.
     */
    override fun execute(): OemCertificateInfo? {
        return OemCertificateInfo(
            TEST_DATA_VEHICLE_OEM_CERT,
            TEST_DATA_DEVICE_OEM_CERT
        )
    }

    /**
     * Both properties are var ByteArray, and the generated equals and hashCode compare array
     * references rather than contents, so two instances holding equal bytes in separate arrays are
     * not equal.
     */
    data class OemCertificateInfo(var oemCaCertificate: ByteArray, var deviceCaCertificate: ByteArray)
}
