/*
 * Wraps another CommandExecutor2 for one key, delegating isOpen, close and execution. The block
 * passed to execute is handed to withTransmitter together with a Respondent that forwards each
 * transmitter and APDU to respond. Commands with INS 0x81 are transmitted normally, but their
 * response is replaced by one built in getLocalControlFlowData. That method updates the
 * connector's BLE auth status, reports statistics through updateAuthResult, and may launch key
 * activation in the background. Every other APDU's response is returned unchanged.
 */
package unnamed

import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.CommandExecutor2
import com.oplus.cardigitalkey.torderen.se.command.withTransmitter
import com.oplus.cardigitalkey.torderen.se.respondent.Respondent
import com.oplus.cardigitalkey.torderen.se.toApduResponse
import com.oplus.cardigitalkey.torderen.se.transmitter.Transmitter
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BleCommandExecutor(
    private val keyId: ByteArray,
    private val commandExecutor: CommandExecutor2
) : CommandExecutor2 {
    override fun isOpen(): Boolean = commandExecutor.isOpen()

    override suspend fun <R> execute(block: suspend CoroutineScope.() -> R): R {
        return commandExecutor.execute {
            withTransmitter(object : Respondent {
                override suspend fun respond(transmitter: Transmitter, apdu: Apdu): ApduResponse =
                    this@BleCommandExecutor.respond(transmitter, apdu)
            }, block)
        }
    }

    override fun close() {
        commandExecutor.close()
    }

    /**
     * The card's bytes only decide whether activation is launched, through a whole-array
     * comparison; the returned answer depends on P1 and P2 alone.
     */
    private fun getLocalControlFlowData(apdu: Apdu, resp: ByteArray): ByteArray {
        // 响应匹配时在后台处理钥匙激活事件
        if (resp.contentEquals(ApduResponse.PREFIX_BYTES)) {
            // Activation runs on the work scope, so the reply is returned without waiting for it.
            getWorkScope().launch {
                DigitalKeyManager.getInstance(AppUtil.getAppContext()).handleActivatedEvent(keyId)
            }
        }
        Logger2.debug("BleCommandExecutor", "getLocalControlFlowData ${ByteUtils.toHex(apdu.toBytes())}")
        // P1 0x01 sets the BLE auth status to 2, reports the auth result and answers notFound.
        // Otherwise the auth status becomes 1 unless P2 is 0x03, and the answer is success.
        if (apdu.p1.toInt() == 0x01){
            TORDERENBleConnectorManager.findConnectorById(keyId)?.setBleAuthStatus(2)
            updateAuthResult(apdu)
            return ApduResponse.REFERENCED_DATA_NOT_FOUND.toBytes()
        }
        // For example, P1 0x00 with P2 0x02 sets status 1, reports a fast-auth success and answers
        // SUCCESS, while P2 0x03 leaves the status untouched.
        if (apdu.p2.toInt() != 0x03) {
            TORDERENBleConnectorManager.findConnectorById(keyId)?.setBleAuthStatus(1)
        }
        updateAuthResult(apdu)
        return ApduResponse.SUCCESS.toBytes()
    }

    private suspend fun respond(transmitter: Transmitter, apdu: Apdu): ApduResponse {
        Logger2.error("BleCommandExecutor","respond: $apdu")
        // 0x81 指令的响应需要经过本地控制流处理
        return if (apdu.ins != 0x81.toByte()) {
            transmitter.transmit(apdu)
        } else {
            val resp = transmitter.transmit(apdu)
            // The transmitted response is still sent before being replaced, so the card sees the
            // command either way.
            getLocalControlFlowData(apdu, resp.toBytes()).toApduResponse()
        }
    }

    /**
     * Reporting happens only for P1 0 or 1 combined with P2 1 or 2. P2 1 goes to
     * reportAuthRetryResult and P2 2 to reportAuthResult, with result -1 for P1 1 and 0 for P1 0.
     * If the key lookup finds nothing, the key fields are passed as null.
     */
    private fun updateAuthResult(apdu: Apdu) {
        val keyEntity: TorderenDkDatabean? = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)
        if (apdu.p1.toInt() == 1) {
            if (apdu.p2.toInt() == 1) {
                DigitalKeyStatistics.AuthStatistics.reportAuthRetryResult(
                    AppUtil.getAppContext(),
                    keyEntity?.vehicleOemId,
                    keyEntity?.keyId,
                    -1,
                    keyEntity?.keyType,
                    "BLE"
                )
                Logger2.debug("BleCommandExecutor", "标准认证失败 ")
            } else if (apdu.p2.toInt() == 2) {
                Logger2.debug("BleCommandExecutor", "快速认证失败 ")
                DigitalKeyStatistics.AuthStatistics.reportAuthResult(
                    AppUtil.getAppContext(),
                    keyEntity?.vehicleOemId,
                    keyEntity?.keyId,
                    -1,
                    keyEntity?.keyType,
                    "BLE"
                )
            }
        }
        // Because P1 cannot be both 0 and 1, at most one report is sent per APDU.
        if (apdu.p1.toInt() == 0) {
            if (apdu.p2.toInt() == 1) {
                DigitalKeyStatistics.AuthStatistics.reportAuthRetryResult(
                    AppUtil.getAppContext(),
                    keyEntity?.vehicleOemId,
                    keyEntity?.keyId,
                    0,
                    keyEntity?.keyType,
                    "BLE"
                )
                Logger2.debug("BleCommandExecutor", "标准认证成功 ")
            } else if (apdu.p2.toInt() == 2) {
                DigitalKeyStatistics.AuthStatistics.reportAuthResult(
                    AppUtil.getAppContext(),
                    keyEntity?.vehicleOemId,
                    keyEntity?.keyId,
                    0,
                    keyEntity?.keyType,
                    "BLE"
                )
                Logger2.debug("BleCommandExecutor", "快速认证成功 ")
            }
        }
    }

    companion object
}
