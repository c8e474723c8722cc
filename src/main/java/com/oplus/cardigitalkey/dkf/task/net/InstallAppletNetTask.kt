/*
 * Runs an applet install or delete as a scripted exchange between a remote service and the secure
 * element. execute posts an init request, then loops. Each reply carries a session, a nextStep and
 * a batch of hex APDU commands. The commands go to the element one by one, each response is
 * checked against its checker and stored in result, and the batch is posted back until nextStep is
 * "EOF". mIsInstalling is the state shared with getUrl: it is false for the init call and true for
 * every later report. For "torderen" deletes, existing keys are terminated first, and every
 * request body also carries an aid.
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
import oma.ListAllDkTask
import org.torderen.android.digitalkey.ResultCallback
import org.torderen.android.digitalkey.DigitalKeyManager2
import org.torderen.android.digitalkey.ConnectionCallback

/**
 * 下发小卡安装的任务
 */
internal class InstallAppletNetTask : BasicNetTask() {

    /**
     * 默认是在init安装初始化数据阶段
     */
    private var mIsInstalling = false
    /**
     * One scripted step. command is the hex APDU, and checker is a regex that the uppercase hex
     * response must match in full. result is overwritten with that response before the batch is
     * posted back.
     */
    internal data class CommandObject(var index: String, var command: String,
                                      var checker:String, var result: String)
    internal data class CommandResultsVO(var succeed: Boolean, var results: MutableList<CommandObject>)
    /**
     * Payload of every server reply. A nextStep of "EOF" ends the loop in execute; any other value
     * is sent back as currentStep together with session.
     */
    internal data class CommandRspVO(var session: String, var nextStep: String, var commands: MutableList<CommandObject>)

    internal data class InstallInitResponse(var success: Boolean, var data: CommandRspVO)

    /**
     * 将安装或删除小卡所需要的数据传递给服务端
     * @param [install] 标识安装或者卸载
     * @return [Boolean] 安装卸载是否成功
     */
    fun execute(install: Boolean, appletType: String): Boolean {
        // 如果网络处在断开状态就不执行
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }

        /**
         * This string is sent as actionType in both the init body and every report body.
         */
        val action = if (install) INSTALL else UNINSTALL

        //卸载Iccoa小卡前先删除已有的密钥
        if(appletType == "torderen" && !install){
            // Runs before the init request, so keys are terminated before the server is asked to
            // delete. It can block for DELETE_COST_TIME per listed key.
            deleteWalletKey()
        }

        /**
         * Reset so getUrl gives the script-init path for this first post, even if an earlier call
         * on the same instance left the flag true.
         */
        mIsInstalling = false
        var result = executeGetInitPostResult(appletType, action)
        Logger2.debug(TAG, "POST RESULT = $result")
        if (result.isEmpty()) {
            return false
        }

        val response = try {
            Gson().fromJson(result, InstallInitResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return false
        }

        if (!response.success) {
            return false
        }

        /**
         * From here on getUrl gives the script-request path, which every report in the loop uses.
         */
        mIsInstalling = true
        var session = response.data.session
        var nextStep = response.data.nextStep
        var commandRspVO = response.data.commands

        var apduRes: ByteArray? = byteArrayOf()

        Logger2.debugLong(TAG, "response: $result")

        /**
         * Counts commands across all batches, not per batch, so only the first command of the
         * whole exchange skips closeChannel.
         */
        var index = 0
        var carKeySeService: CarKeySeService? = null

        while(nextStep != "EOF") {
            var succeed = true
            for(command in commandRspVO) {
                index++
                Logger2.debug(TAG, "command $index: ${command.command}")

                val apdu = ByteUtils.hexToBytes(command.command)

                // 如果接收到的命令是SELECT指令，则需要解析出SE使用的AID
                if (command.command.startsWith(SELECT_HEAD, true)) {
                    Logger2.debug(TAG, "Select command(will handle with basic ch)")

                    // 在送出下一个select之前将已打开的逻辑通道关闭
                    if (index != 1) carKeySeService?.closeChannel()
                    // A service from an earlier SELECT is closed and released before a new one is
                    // built, so each SELECT works on its own channel.
                    carKeySeService?.deInit()

                    //AID长度就在PRE之后的一个字节
                    var aidLen = apdu[4]
                    //AID的数值从后面的字节开始
                    val aidByte = apdu.copyOfRange(5, 5 + aidLen)
                    // Byte 4 of the SELECT APDU is the AID length and the AID starts at byte 5.
                    // For example, 00A4040008 followed by eight bytes gives aidLen 8 and copies
                    // bytes 5 to 12.
                    Logger2.debug(TAG, "preLen: 4; aidLen: $aidLen, aid: ${ByteUtils.toHex(aidByte)}")

                    // A fresh service is built for each SELECT and bound to the AID just parsed.
                    // Later non-SELECT commands go through it until the next SELECT.
                    carKeySeService = CarKeySeService(AppUtil.getAppContext(),
                        null, aidByte, true)

                    if (carKeySeService.isInitialized) {
                        // The open result is only logged; the response checked below comes from
                        // currentChannel.
                        val isChOpened = carKeySeService.openChannel(aidByte, false)
                        Logger2.debug(TAG, "isChOpened: $isChOpened")
                    } else {
                          Logger2.error(TAG, "Init OMA Failed")
                          carKeySeService.deInit()
                          // Returns without reporting to the server, so the remote script gets no
                          // result for this batch.
                          return false
                    }

                    // The response from opening the channel is used as this command's response;
                    // the SELECT bytes are not sent again through SendToSeTask.
                    apduRes = carKeySeService.currentChannel?.selectResponse
                } else {
                    Logger2.debug(TAG, "APDU command")
                    //首先判断se是否可用，保证之前获取过selectRsp
                    if (carKeySeService != null) {
                        // If no SELECT has built a service yet, nothing is sent. apduRes then
                        // keeps its previous value, starting as the empty array, and that value is
                        // checked and reported.
                        val sendToSeTask = SendToSeTask(carKeySeService, apdu)
                        apduRes = sendToSeTask.send()
                    }
                }
                Logger2.debug(TAG, "apduRes: ${ByteUtils.toHex(apduRes)}")
                // Uppercased so the hex compares against checkers written in uppercase.
                val resp = ByteUtils.toHex(apduRes).uppercase()
                //判断返回结果是否符合TSM下发的checker
                if (Regex(command.checker).matches(resp)) {
                    Logger2.debug(TAG, "response to TSM: $resp")
                    // matches needs the whole string to fit. For example, the checker .*9000
                    // accepts 6F109000, while a checker of just 9000 accepts only a bare 9000.
                    command.result = resp
                } else {
                    Logger2.debug(TAG, "apduRes end_byte do not match the TSM's checker")
                    succeed = false
                    command.result = resp
                    // Stops the batch at the first mismatch. Later commands are not sent and keep
                    // whatever result the server gave them. The report is still posted with
                    // succeed false, and the server chooses the next step.
                    break
                }
            }

            // Posts the whole batch back, including commands skipped after a break, as
            // commandResults with the succeed flag.
            val installRequest = executeGetInstallRequestBody(appletType, nextStep, session,
                                            action, hashMapOf("succeed" to succeed, "results" to commandRspVO))
            Logger2.debug(TAG, "installRequestBody is  $installRequest")

            result = post(installRequest)
            Logger2.debug(TAG, "POST RESULT = $result")
            if (result.isEmpty()) {
                Logger2.debug(TAG, "postResult is empty")
                // Every failure exit inside the loop releases the current service first.
                carKeySeService?.deInit()
                return false
            }

            val tmpResponse = try {
                Gson().fromJson(result, InstallInitResponse::class.java)
            } catch (e: JsonSyntaxException) {
                Logger2.error(TAG, "Json parsing failure")
                carKeySeService?.deInit()
                return false
            }

            if (!tmpResponse.success) {
                carKeySeService?.deInit()
                return false
            }

            //第一次的结果存在response中，从第二次开始的结果存在新的本地变量tmpResponse
            session = tmpResponse.data.session
            // The next pass runs this new batch; if nextStep is "EOF", the loop ends without
            // running it.
            nextStep = tmpResponse.data.nextStep
            commandRspVO = tmpResponse.data.commands
        }

        carKeySeService?.deInit()
        Logger2.debug(TAG, "install/uninstall success")

        /**
         * Every empty post returned earlier, so result is non-empty here and this always returns
         * true.
         */
        return result.isNotEmpty()
    }

    /**
     * Terminates each key that ListAllDkTask lists, one at a time, and returns whether the last
     * one handled reported success.
     */
    fun deleteWalletKey(): Boolean {
        var deleteResult = false
        var listAllKeys = ListAllDkTask(AppUtil.getAppContext()).listAllKeys()
        // app到iccoa列出所有密钥
        if(listAllKeys != null) {
            // 在删除密钥之前必须先连接iccoa服务
            DigitalKeyManager2.getInstance().bind(AppUtil.getAppContext(),
                object : ConnectionCallback {
                    override fun onFailed() {
                        Logger2.warn(TAG, "DigitalKeyFramework init fail")

                    }

                    override fun onSuccess() {
                        Logger2.warn(TAG, "DigitalKeyFramework init success")

                        deleteResult = false

                    }
                })

            // Each key is terminated locally. The callback sets deleteResult, and the sleep gives
            // it time to do so before the flag is read.
            for (item in listAllKeys) {
                Logger2.error(TAG, "current key aid is ${ByteUtils.toHex(item.digitalKeyId)}")
                var resultCallback: ResultCallback<Void?> = object : ResultCallback<Void?> {
                    override fun onError(code: Int, detail1: String, detail2: String) {
                        Logger2.warn(TAG, "DeleteTorderenKey error: $code, $detail1, $detail2")
                        deleteResult = false
                    }

                    override fun onResult(result: Void?) {
                        Logger2.warn(TAG, "DeleteTorderenKey success")
                        deleteResult = true
                    }
                }

                DigitalKeyManager2.getInstance().manageKey(item.digitalKeyId,
                    "TERMINATE", "DEVICE_LOCAL", resultCallback)

                try {
                    Thread.sleep(DELETE_COST_TIME)
                } catch (e: InterruptedException) {
                    Logger2.warn(TAG, "Thread was interrupt")
                }
                // Stops at the first key whose flag is still false, whether onError set it or no
                // callback came within the wait. A non-null but empty list skips the loop and
                // returns the starting false.
                if (!deleteResult)
                    return deleteResult
            }
        }else{
            // With no key list there is nothing to terminate, so this counts as success.
            deleteResult = true
            Logger2.error(TAG,"torderen car key list is null" )
        }
            return deleteResult
    }

    /**
     * The endpoint depends only on mIsInstalling, so execute must set the flag before each post.
     */
    override fun getUrl(): String {
        return if (!mIsInstalling) {
            //执行第一次初始化
            "nfc/car-key/ccc/tsm/install/v1/script-init"
        } else {
            //执行执行第二次以后的结果上报
            "nfc/car-key/ccc/tsm/install/v1/script-request"
        }
    }

    //获取执行安装所需的POST信息
    fun executeGetInitPostResult(appletType: String, action: String):String {
        // Both branches post a JSON body with the hex CPLC and the action; "torderen" also adds
        // the hex AID from TlvTags. The raw reply string is returned, and execute treats an empty
        // one as failure.
        val map : HashMap<String,String>
        val result : String
        // Only torderen requests carry the aid. Others send just cplc and actionType.
        if(appletType == "torderen"){
            map =  hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.getCplc()), "actionType" to action, "aid" to ByteUtils.toHex(TlvTags.getAid()))
            // 发起请求，参数为设备CPLC、AID、ACTION_TYPE
            Logger2.error(TAG, "init body  ${Gson().toJson(map)}")
            result = post(Gson().toJson(map))
        }else{
            map = hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.getCplc()), "actionType" to action)
            // 发起请求，参数为设备CPLC、ACTION_TYPE
            Logger2.error(TAG, "init body  ${Gson().toJson(map)}")
            result = post(Gson().toJson(map))
        }
        Logger2.debug(TAG, "executeGetInitPostResult POST RESULT = $result")
        return result
    }

    //获取执行安装所需的POST信息
    fun executeGetInstallRequestBody(appletType: String, currentStep: String?,
                                   session: String, action: String,
                                   commandResults: HashMap<String,Any>):String {
        val installRequest : String

       // The torderen body matches the other one, plus aid.
       if(appletType == "torderen"){
           // Gson writes commandResults as a nested object, so the body holds succeed and the
           // results array with each command's index, command, checker and result.
           val map: HashMap<String,Any?> =  hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.getCplc()),
                                                     "currentStep" to currentStep,
                                                     "session" to session,
                                                     "commandResults" to commandResults,
                                                     "actionType" to action,
                                                     "aid" to ByteUtils.toHex(TlvTags.getAid()))
           installRequest = Gson().toJson(map)
       }else{
           val map: HashMap<String,Any?> =  hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.getCplc()),
                                                     "currentStep" to currentStep,
                                                     "session" to session,
                                                     "commandResults" to commandResults,
                                                     "actionType" to action)
           //请求参数为设备CPLC、当前步骤Step、会话ID Session、命令结果Commands、ACTION_TYPE
           installRequest = Gson().toJson(map)
           Logger2.debug(TAG, "executeGetInstallRequestBody installRequestBody is  $installRequest")
       }
        return installRequest
    }

    companion object {
        private const val TAG = "InstallAppletTask"
        private const val DBG = false

        // 发送Select命令时的消息头，读取过程通过它标记出select命令
        const val SELECT_HEAD = "00A40400"

        // ISD AID
        const val ISD_AID = "A000000151000000"
        /**
         * INSTALL and UNINSTALL are the actionType values sent to the server.
         */
        const val INSTALL = "CREATE_SSD"
        const val UNINSTALL = "DELETE"
        /**
         * Milliseconds deleteWalletKey waits after each terminate request before it reads the
         * result flag.
         */
        const val DELETE_COST_TIME: Long = 3000
    }
}
