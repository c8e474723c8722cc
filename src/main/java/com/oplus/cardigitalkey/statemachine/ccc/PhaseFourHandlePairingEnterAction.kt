/*
 * On entry to pairing phase four, parses the configured endpoint certificate and uploads it as
 * hex, tagged "endpoint_cert" with the vehicle OEM name and hex vehicle identifier. With no
 * certificate it does nothing, and a failed upload or any exception is only logged, so the state
 * machine is not told.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import app.carkey.crypto.CertificateHelper
import com.oplus.cardigitalkey.dkf.task.net.UploadCertNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 配对第四阶段进入时上传端点证书
 */
internal class PhaseFourHandlePairingEnterAction(
    private val machine: CarKeyPairingStateMachine
) : () -> Unit {

    override fun invoke() {
        try {
            val configuredCert = machine.endpoint.endpointCert
            if (configuredCert != null) {
                val certificate = CertificateHelper.parseCertificate(configuredCert)

                val uploadTask = UploadCertNetTask()
                // Uploads the re-encoded parsed certificate, not the raw configured bytes.
                val success = uploadTask.execute(
                    ByteUtils.toHex(certificate.encoded),
                    "endpoint_cert",
                    5,
                    machine.endpoint.vehicleOemName,
                    ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier)
                )

                if (!success) {
                    Logger2.error("CarKeyPairingStateMachine", "Cert upload failed")
                }
            }
        } catch (ignored: Exception) {
            Logger2.error("CarKeyPairingStateMachine", "Cert not valid, deinit")
        }
    }
}
