/*
 * Runs an applet upgrade driven by a remote script service: execute posts an init request carrying
 * the CPLC, the UPGRADE action and the AID, then loops over batches of APDU commands returned by
 * the server until the reply's nextStep is "EOF". Each command runs on the secure element. A
 * select command opens a fresh raw channel through CarKeySeService, and any other command goes
 * through SendToSeTask on the current service. Each response is checked against the command's
 * checker regex and the batch results are posted back. The mIsInstalling flag, cleared at the
 * start and set after a successful init reply, makes getUrl switch from the script-init path to
 * the script-request path.
 */
package com.oplus.cardigitalkey.dkf.task.net

import app.cardkey.task.SendToSeTask
import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

class UpdateAppletNetTask : BasicNetTask() {

    /**
     * Relative path chosen by install state: script-init until the init reply has succeeded,
     * script-request for every batch report after that.
     */
    override fun getUrl(): String {
        return if (!mIsInstalling) {
            "nfc/car-key/ccc/tsm/install/v1/script-init"
        } else {
            "nfc/car-key/ccc/tsm/install/v1/script-request"
        }
    }

    /** True means APDU installation process had been started */
    private var mIsInstalling: Boolean = false

    /**
     * Returns false on no network, an empty or unparsable reply, a reply with success false, or a
     * failed OMA init. The only other way out is the EOF path.
     */
    fun execute(): Boolean {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }
        // Reset so a reused task starts from the init endpoint again.
        mIsInstalling = false
        val cplc: String = ByteUtils.toHex(ConfigUtil.ConfigHelper.cplc())
        val requestObj: MutableMap<String, Any?> = java.util.HashMap<String, Any?>()
        requestObj["cplc"] = cplc
        requestObj["actionType"] = UPGRADE
        requestObj["aid"] = ByteUtils.toHex(TlvTags.aid())
        Logger2.error(TAG, "init body  " + Gson().toJson(requestObj))
        // The raw reply is kept in result and overwritten by each batch reply. The final return
        // value is taken from it.
        var result = post(Gson().toJson(requestObj))
        Logger2.debug(TAG, "POST RESULT = $result")
        if (result.isEmpty()) {
            return false
        }
        val rspObj: InstallInitResponse
        try {
            rspObj = Gson().fromJson(result, InstallInitResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return false
        }

        // mIsInstalling stays false here, so getUrl still points at script-init.
        if (!rspObj.success) {
            return false
        }
        mIsInstalling = true

        var session: String
        var nextStep: String
        var commands: List<CommandObject>

        session = rspObj.data.session
        nextStep = rspObj.data.nextStep
        commands = rspObj.data.commands

        /** APDU command result from SE */
        var cmdResult: ByteArray? = ByteArray(0)
        // Length of the select header 00A40400 (CLA, INS, P1, P2) in bytes. The Lc byte holding
        // the AID length comes right after it.
        val SELECT_HEAD_LEN = 4

        Logger2.debugLong(TAG, "response: $result")

        // Lives across all batches, so a non-select command runs on the channel from the most
        // recent select, even one from an earlier batch.
        var service: CarKeySeService? = null
        // Counts commands across every batch, not per batch. Only the very first command skips
        // closing a previous service.
        var index = 0
        while (nextStep != "EOF") {
            /* verify each command result, send at a time */
            var isSucceed = true
            for (command in commands) {
                index++
                Logger2.debug(TAG, "command $index: ${command.command}")
                val cmdInHex = ByteUtils.hexToBytes(command.command)
                // Case-insensitive prefix match, so lower-case hex from the server is still
                // treated as a select.
                if (command.command.startsWith(SELECT_HEAD, true)) {
                    Logger2.debug(TAG, "Select command(will handle with basic ch)")

                    // Close the channel and release the service of the previous applet before
                    // selecting a new one.
                    if (index != 1) {
                        service?.closeChannel()
                        service?.deInit()
                    }

                    // The AID length byte follows the 4-byte select header
                    val aidLenOffset = (SELECT_HEAD_LEN).toByte()
                    // Example: for 00A4040003112233, the byte at offset 4 is 03, so aidLen is 3
                    // and the AID is bytes 5 to 7, which is 112233.
                    val aidLen: Int = cmdInHex[aidLenOffset.toInt()].toInt()
                    val aid = cmdInHex.copyOfRange(aidLenOffset + 1, aidLenOffset + 1 + aidLen)
                    Logger2.debug(
                        TAG,
                        "preLen: " + SELECT_HEAD_LEN + "; aidLen: " + aidLen + ", aid: " + ByteUtils.toHex(aid)
                    )

                    // isRaw is true and no callback is given. A new service is built for each
                    // selected applet.
                    service = CarKeySeService(
                        AppUtil.getAppContext(),
                        callback = null,
                        aid = aid,
                        isRaw = true
                    )
                    if (service.isInitialized) {
                        val isChOpened = service.openChannel(aid, false)
                        Logger2.debug(TAG, "isChOpened: $isChOpened")
                        // For a select, the checked result is the channel's stored select
                        // response, not a separately sent APDU.
                        cmdResult = service.currentChannel?.selectResponse
                    } else {
                        Logger2.error(TAG, "Init OMA Failed")
                        service.deInit()
                        return false
                    }
                } else { /* other command, no need to open channel  */
                    Logger2.debug(TAG, "APDU command")
                    if (service != null) {
                        cmdResult = SendToSeTask(service, cmdInHex).send()
                    }
                }

                Logger2.debug(
                    TAG, "apduResp: ${ByteUtils.toHex(cmdResult)}"
                )

                // verify the result
                val cmdResultHexStr: String = ByteUtils.toHex(cmdResult).uppercase()
                // Regex.matches must match the whole upper-case hex string, status word included,
                // not just a part of it.
                val checker = Regex(command.checker)
                if (!checker.matches(cmdResultHexStr)) {
                    Logger2.debug(TAG, "apduResp end_byte do not match the TSM's checker")
                    isSucceed = false
                    // On a mismatch the failing response is recorded and the rest of the batch is
                    // skipped. The whole commands list is still reported with succeed set to
                    // false.
                    command.result = cmdResultHexStr
                    // 验证失败，不继续往后传APDU命令，上报当前结果
                    break
                } else {
                    Logger2.debug(TAG, "response to TSM: $cmdResultHexStr")
                    command.result = cmdResultHexStr
                }
            }

            // Report to TSM in batches
            val commandResultsMap: MutableMap<String?, Any?> = hashMapOf()
            commandResultsMap["succeed"] = isSucceed
            commandResultsMap["results"] = commands
            val upgradeRequestBodyMap: MutableMap<String, Any?> = hashMapOf()
            upgradeRequestBodyMap["cplc"] = ByteUtils.toHex(ConfigUtil.ConfigHelper.cplc())
            // currentStep echoes the step the server asked for, so the server can tell which batch
            // these results answer.
            upgradeRequestBodyMap["currentStep"] = nextStep
            upgradeRequestBodyMap["session"] = session
            upgradeRequestBodyMap["commandResults"] = commandResultsMap
            upgradeRequestBodyMap["actionType"] = UPGRADE
            upgradeRequestBodyMap["aid"] = ByteUtils.toHex(TlvTags.aid())
            val upgradeRequestBodyJson = Gson().toJson(upgradeRequestBodyMap)
            Logger2.debug(TAG, "upgradeRequestBody is  $upgradeRequestBodyJson")


            result = post(upgradeRequestBodyJson)
            Logger2.debug(TAG, "POST RESULT = $result")

            if (result.isEmpty()) {
                Logger2.debug(TAG, "postResult is empty")
                // Every failure exit after a select releases the current service before returning.
                service?.deInit()
                return false
            }

            val batchInstallResp: InstallInitResponse
            try {
                batchInstallResp = Gson().fromJson(result, InstallInitResponse::class.java)
            } catch (e: JsonSyntaxException) {
                Logger2.error(TAG, "Json parsing failure")
                service?.deInit()
                return false
            }

            if (!batchInstallResp.success) {
                service?.deInit()
                return false
            }

            // The next loop test checks this new nextStep. An "EOF" here ends the loop without
            // running the returned commands.
            session = batchInstallResp.data.session
            nextStep = batchInstallResp.data.nextStep
            commands = batchInstallResp.data.commands
        }

        service?.deInit()
        // Reached only after a non-empty reply, so this returns true.
        return result.isNotEmpty()
    }


    /**
     * Gson fills these by field name from the JSON reply, and data holds the session, the next
     * step and the batch of commands.
     */
    data class InstallInitResponse(var success: Boolean, var data: CommandRspVO)

    data class CommandRspVO(
        var session: String,
        var nextStep: String,
        var commands: List<CommandObject>,
    )

    /**
     * checker is a regex for the expected hex response. result is filled in locally and sent back
     * with the command in the batch report.
     */
    data class CommandObject(
        var index: String, var command: String, var checker: String, var result: String,
    )

    data class CommandResultsVO(var succeed: Boolean, var results: List<CommandObject>)

    companion object {
        private const val TAG: String = "UpdateAppletNetTask"

        const val SELECT_HEAD = "00A40400"
        const val UPGRADE = "UPGRADE"
    }
}
