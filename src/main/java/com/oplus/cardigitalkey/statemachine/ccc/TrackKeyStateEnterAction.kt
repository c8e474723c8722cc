/*
 * On entry to the friend-sharing track-key state, parses the state handler's endpoint certificate
 * when present and uploads its re-encoded form as hex with tag "endpoint_cert", the vehicle OEM
 * name and the hex vehicle identifier. A failed upload and any exception, including a null
 * endpoint hit by the !! checks, are only logged.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import app.carkey.crypto.CertificateHelper
import com.oplus.cardigitalkey.dkf.task.net.UploadCertNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 跟踪密钥状态：上传端点证书
 */
internal class TrackKeyStateEnterAction(
    private val machine: CarKeySharingFriendStateMachine
) : () -> Unit {

    override fun invoke() {
        try {
            if (machine.stateHandler.endpoint!!.endpointCert != null) {
                val parseCertificate = CertificateHelper.parseCertificate(machine.stateHandler.endpoint!!.endpointCert!!)
                val uploadCertNetTask = UploadCertNetTask()
                val hex = ByteUtils.toHex(parseCertificate.encoded)
                val vehicleOemName: String? = machine.stateHandler.endpoint!!.vehicleOemName
                // The upload result only feeds this log line.
                if (!uploadCertNetTask.execute(hex, "endpoint_cert", 5, vehicleOemName, ByteUtils.toHex((machine.stateHandler.endpoint!!).endpointConfiguration.vehicleIdentifier))) {
                    Logger2.error("CarKeySharingFriendStateMachine", "endpoint cert upload failed")
                }
            }
        } catch (e: Exception) {
            Logger2.error("CarKeySharingFriendStateMachine", "Cert not valid")
        }
    }
}
