/*
 * Tracks car-key sharing dialogs in memory in the shared dialogMap, keyed by mailbox id, and
 * builds new dialogs. A dialog made from a key id takes its endpoint from CarKeyEndpointManager
 * and gets a random session id, a fresh AES secret, a device claim and the relay server host. A
 * dialog made from an invitation URL instead parses its secret, mailbox id and server host out of
 * the URL and is registered in dialogMap at once. restoreDialogs first purges expired dialogs
 * through SharingDialogHelper, then attaches a new OwnerSharingFlow to each stored OWNER dialog.
 * Access to dialogMap is serialized by synchronizing on the map itself.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.content.Context
import app.cardkey.task.DeleteEndpointTask
import app.carkey.flow.OwnerSharingFlow
import app.carkey.provider.Scp03Executors
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.DeviceUtil
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.SharingDialogHelper
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import java.net.URI
import java.util.UUID

/**
 * 共享过程对话管理类
 *
 * 内部维护对话列表dialogMap，并提供对话列表的增删查改。
 * 内部还包含几种创建CarKeySharingDialog的方法：
 *
 * 从邀请链接（到车）创建对话[makeDialogFromUrl]
 * 从车端创建对话[makeDialogFromKeyId]
 * 从本地数据库恢复对话[restoreDialogs]
 */

class CarKeySharingDialogManager {
    companion object {
        private const val TAG = "CarKeySharingDialogManager"

        // 保存[MailboxId] - CarKeySharingDialog列表
        val dialogMap: HashMap<String, CarKeySharingDialog> = hashMapOf()

        /**
         * 删除过期的数据
         *
         * 当删除非owner端对话时，同步删除carkeyendpoint记录
         */
        private fun deleteExpiredDialogs() {
            Logger2.debug(TAG,"deleteExpiredDialogs")
            // getExpiredDialogs may return null, in which case nothing is deleted.
            val dialogList = SharingDialogHelper.getExpiredDialogs()
            if (dialogList != null) {
                Logger2.debug(TAG,"delete expired dialogs, size = ${dialogList.size}")
                dialogList.forEach { dialog ->
                    Logger2.info(TAG, "delete dialog: mailboxId = ${dialog.mailboxId}, type = ${dialog.endpoint!!.type}")
                    // Every expired dialog loses its stored record, keyed by mailbox id plus
                    // endpoint type; each one must carry an endpoint, since endpoint!! is
                    // dereferenced for all of them.
                    SharingDialogHelper.deleteDialogByMailboxId(dialog.mailboxId, dialog.endpoint!!.type)
                    // OWNER dialogs stop here; for other types the endpoint itself is also removed
                    // below.
                    if (dialog.endpoint!!.type == "OWNER") return@forEach
                    // A null keyId skips both steps. Otherwise DeleteEndpointTask runs with the
                    // key id on the executor from Scp03Executors.createCccExecutor(), and the
                    // local endpoint record is deleted by the hex of its vehicle identifier.
                    dialog.endpoint!!.keyId?.apply {
                        DeleteEndpointTask(this, AppUtil.getAppContext(), Scp03Executors.createCccExecutor()).execute()
                        // 删除carkeyendpoint
                        CarKeyEndpointManager.deleteByVehicleIdentifier(ByteUtils.toHex(dialog.endpoint!!.endpointConfiguration.vehicleIdentifier))
                    }
                }
            }
        }

        /**
         * 启动所有的对话
         *
         * 标记对话轮询进行中，并为每个对话创建共享流程
         */
        private fun startAllDialogs(context: Context) {
            Logger2.info(TAG,"startAllDialogs")
            // Only dialogs stored with type OWNER are restarted; dialogs of other types are left
            // untouched.
            val dialogList = SharingDialogHelper.getAll("OWNER")
            if (dialogList != null) {
                for (dialog in dialogList) {
                    // Each restarted dialog is marked as polling and given a new OwnerSharingFlow
                    // built with its own appName.
                    dialog.isPollingOngoing = true
                    // 为对话创建共享流程
                    dialog.flow = OwnerSharingFlow(dialog, context, dialog.appName)
                }
            }
        }

        /**
         * 添加对话
         *
         * map中有相同dialog也允许添加，直接替换
         */
        fun addDialog(dialog: CarKeySharingDialog) {
            synchronized(dialogMap) {
                // Both branches end with the new instance stored under its mailboxId. Removing
                // first in the replace branch gives the same result as a plain put, so only the
                // log line differs.
                if (!dialogMap.containsKey(dialog.mailboxId)) {
                    Logger2.info(TAG,"dialog added into map, mailbox id: ${dialog.mailboxId}")
                    dialogMap[dialog.mailboxId] = dialog
                } else {
                    Logger2.info(TAG,"replace with a new dialog , mailbox id: ${dialog.mailboxId}")
                    dialogMap.remove(dialog.mailboxId)
                    dialogMap[dialog.mailboxId] = dialog
                }
            }
        }

        /**
         * 删除对话
         */
        fun removeDialog(dialog: CarKeySharingDialog) {
            synchronized(dialogMap) {
                Logger2.info(TAG,"dialog removed from map, mailbox id: ${dialog.mailboxId}")
                // Removal is by key, so whatever dialog is stored under this mailboxId goes, even
                // if it is a different instance from the argument; an absent key changes nothing.
                dialogMap.remove(dialog.mailboxId)
            }
        }

        /**
         * 通过mailboxId查找dialog
         */
        fun findDialogByMailboxId(mailboxId: String): CarKeySharingDialog? {
            Logger2.info(TAG,"findDialogByMailboxId mailboxId = $mailboxId")
            synchronized(dialogMap) {
                // A linear scan that matches keys with ==, equivalent to dialogMap[mailboxId]; it
                // returns null when no key matches.
                for ((key, value) in dialogMap) {
                    if (key == mailboxId) {
                        Logger2.info(TAG,"findDialogByMailboxId success")
                        return value
                    }
                }
                return null
            }
        }

        // ---------------------------- create dialogs methods ----------------------------

        /**
         * 重新启动对话
         *
         * 1 从数据库删除过期对话
         * 2 启动所有对话
         */
        fun restoreDialogs() {
            // Expired dialogs are handed to deleteDialogByMailboxId before startAllDialogs reads
            // the stored OWNER dialogs.
            deleteExpiredDialogs()
            val context = AppUtil.getAppContext()
            startAllDialogs(context)
        }

        // -------------------- other public APIs --------------------

        /**
         * list all mailbox id
         */
        fun listAllMailboxIds() : List<String> {
            Logger2.info(TAG,"listAllMailboxIds")
            // Copies the keys into a new list under the lock, so callers get a snapshot that later
            // map changes do not alter.
            val list = mutableListOf<String>()
            synchronized(dialogMap) {
                for ((key, _) in dialogMap) {
                    list.add(key)
                }
            }
            return list
        }

        /**
         * 从车端创建dialog
         *
         * 找不到有效endpoint时，测试模式下加载测试数据，否则返回空。
         *
         * @param keyId 钥匙id
         * @param appName app名称
         * @param keyType 钥匙类型
         */
        fun makeDialogFromKeyId(keyId: String, appName: String, keyType: String): CarKeySharingDialog? {
            Logger2.info(TAG,"makeDialogFromKeyId")

            // The dialog starts with a fresh session and, unlike in makeDialogFromUrl, is not put
            // into dialogMap here.
            val dialog = CarKeySharingDialog(DigitalKeySharingSession())

            // 从链表获取endpoint
            dialog.endpoint = CarKeyEndpointManager.findEndpointById(keyId)
            // The endpoint is usable only if its pre-create payload, protocol versions and
            // long-term shared secret are all non-empty, with null counting as empty through !=
            // true. When activation is required, activation options must also be present. A null
            // endpoint fails the first test, which short-circuits before the activation check's !!
            // is reached.
            if (dialog.endpoint?.mWriteDataPayloadBeforeCreate?.isNotEmpty() != true
                || dialog.endpoint?.mDkaProtocolVersions?.isNotEmpty() != true
                || dialog.endpoint?.mLongTermSharedSecret?.isNotEmpty() != true
                || (dialog.endpoint?.mActivationRequired!! && dialog.endpoint?.mActivationOptions == null)) {
                // 对于异常数据，加载test数据
                if (ConfigUtil.isTestEnabled()) {
                    Logger2.error(TAG,"Add test endpoint into map")
                    synchronized(CarKeyEndpointManager.getLock()) {
                        val endpoint = CarKeyEndpoint(keyType);
                        endpoint.keyId = ByteUtils.hexToBytes(keyId)
                        endpoint.mWriteDataPayloadBeforeCreate =
                            ByteUtils.hexToBytes("7f4a81cc4d086363635f746573744601134701835c0201005b41040e57f1b48dada7171f8efc7dd0dc3257856f1ed13e9446c39bbc27d967c6a691ce8d235ddcfb8ec936049e945e5f6073e5c7fe95cb70d28862b20b1c146b8998510f32303232303632333037333433325a520f39393939313233313233353935395a494104d4a0f77eb3266fd343858edc5e7c08c96830aaf1a3e7b17a32de5491106da2ed904ecfc13d1bdcde925efdb97f7bec28ed6971909417495a13fbb75be902e4424a0200804b0203324e06007b000000097f4b8201be308201ba30820160a003020102020402777bfa300a06082a8648ce3d04030230233121301f06035504030c18534d4143432d494e5445524d4544494154452d43484e2d453020170d3232303632303034353034315a180f39393939313233313233353935395a302b3129302706035504031320562e424d57312e4348452e424d57312e363030434134303330363732464536343059301306072a8648ce3d020106082a8648ce3d030107034200048b2e8cf2b623f45a638a4cac8900b2d784c240398bef9e5ec99e2d1b6edff050f4a228c9439272b88a04c91a2a06aa4175de91a45e13f07f34af1bb83cf30a79a37830763016060a2b0601040182c46905010101ff04053003020101300c0603551d130101ff04023000300e0603551d0f0101ff040403020780301f0603551d230418301680146cb60a0b428cfd6a283ff6efb2f7eca7c87c05be301d0603551d0e041604148b4b0d3bbd3fa180d40263402fd8ed19bb271e93300a06082a8648ce3d0403020348003045022006f5bebaf13f0cdc14aa7398e6482aad8e40ca6617540d1316561f0660085114022100fd4808a93549dbc96973de0eb7953413ae0e6df1c8b90c0d4a61df4acd3003b97f4c8201a9308201a53082014ba003020102020103300a06082a8648ce3d04030230163114301206035504030c0b534d4143432d4341312d453020170d3730303130313030303030315a180f39393939313233313233353935395a30233121301f06035504030c18534d4143432d494e5445524d4544494154452d43484e2d453059301306072a8648ce3d020106082a8648ce3d03010703420004124322f2eba4111249658e49e7ba76778aac074edfd79f9d55485b769dca0b2bc2252df912a431bfa99e706dc6b97326be3c849efaef2ca6c5fbad181ce4c04fa37b3079301d0603551d0e041604146cb60a0b428cfd6a283ff6efb2f7eca7c87c05be3013060a2b0601040182c469050804053003020101301f0603551d230418301680143d9dc2a6821618de921fd3c93a7fbe7c5b17538830120603551d130101ff040830060101ff020100300e0603551d0f0101ff040403020204300a06082a8648ce3d0403020348003045022100dbb853c8eefd47229d05102640b1ab16c759fc7dbe4df4da31d9df26641497fd0220641560d25f474730daf4bc92d919026a9a59e0260d8064c1e3e3e7aa10375be67f4d1bd0020000d1020332d20110c0020001c1020002c2020032c30201327f4e0ed70101d80108d901034b030000015f5f00")
                        endpoint.mDkaProtocolVersions =
                            ByteUtils.hexToBytes("01010100")
                        endpoint.mLongTermSharedSecret =
                            ByteUtils.hexToBytes("fbe31e04836ffb3df0b51d43fda66bf3")
                        endpoint.mActivationRequired = true
                        endpoint.mActivationOptions = listOf("ownerKeyActivation", "friendKeyActivation", "keyFobActivation", "sharingPasswordActivation")
                        dialog.endpoint = endpoint
                    }
                } else {
                    Logger2.error(TAG,"Try to find endpoint failed")
                    // Outside test mode, a missing or unusable endpoint yields null.
                    return null
                }
            }

            Logger2.debug(TAG,"data before: ${ByteUtils.toHex(dialog.endpoint!!.mWriteDataPayloadBeforeCreate)}")
            Logger2.debug(TAG,"protocol version: ${ByteUtils.toHex(dialog.endpoint!!.mDkaProtocolVersions)}")
            // Only the length of the long-term secret is logged, not its bytes.
            Logger2.debug(TAG,"long term: ${dialog.endpoint!!.mLongTermSharedSecret.size} bytes")

            // 设置appname
            dialog.appName = appName

            // 设置sessionid
            dialog.session.sessionId = ByteUtils.toHex(ByteUtils.randomBytes(16))

            // 生成secret
            when {
                (dialog.algorithm == "AEAD_AES_128_GCM") -> {
                    dialog.secret = AesUtils.generateAesKey(128)
                }
                (dialog.algorithm == "AEAD_AES_256_GCM") -> {
                    dialog.secret = AesUtils.generateAesKey(256)
                }
            }

            // 设置设备唯一标识
            dialog.deviceClaim = UUID.fromString(DeviceUtil.getDeviceClaim(DeviceUtil.getIMEI(AppUtil.getAppContext())))
            Logger2.debug(TAG,"device claim: ${dialog.deviceClaim}")

            // 设置服务器地址
            val context = AppUtil.getAppContext()
            // The server host comes from the relay server URL held by RusManager's handler.
            dialog.serverHost = RusManager.getInstance(context).handler.getRelayServerUrl()

            Logger2.debug(TAG,"generate key: ${dialog.secret?.size} bytes")
            // secret!! throws NullPointerException here if secret is still null, for example when
            // algorithm matched neither branch above.
            Logger2.debug(TAG,"base 64 generate key length: ${dialog.secret!!.size}")
            return dialog
        }

        /**
         * 从邀请链接获取dialog
         *
         * @param url 邀请链接
         * @param ssoid 单点登录ID
         * @param keyType 钥匙类型
         */
        fun makeDialogFromUrl(url: String, ssoid: String, appName: String, keyType: String)
                : CarKeySharingDialog {
            Logger2.info(TAG,"makeDialogFromUrl")

            val dialog = CarKeySharingDialog(DigitalKeySharingSession())

            // A fresh endpoint carrying keyType and, below, the ssoid; unlike in
            // makeDialogFromKeyId, nothing is looked up in CarKeyEndpointManager.
            dialog.endpoint = CarKeyEndpoint(keyType)

            // 设置appName
            dialog.appName = appName

            // 设置ssoid
            dialog.endpoint!!.mSsoid =ssoid
            // 设置设备唯一标识
            dialog.deviceClaim = UUID.fromString(DeviceUtil.getDeviceClaim(DeviceUtil.getIMEI(AppUtil.getAppContext())))
            Logger2.debug(TAG,"device claim: ${dialog.deviceClaim}")

            // 设置session url
            dialog.session.sharingURL = URI.create(url)

            // 从链接#后的部分解析secret，并补齐Base64填充
            val common = url.indexOf("#")
            var key = url.substring(common+1)
            when (key.length % 4) {
                1 -> key += "==="
                2 -> key += "=="
                3 -> key += "="
            }
            dialog.secret = org.bouncycastle.util.encoders.Base64.decode(key)

            // 设置mailboxId
            val start = url.indexOf("/m/")
            val end = url.indexOf("?v=c")
            dialog.mailboxId = url.substring(start+3, end)
            dialog.session.mailboxId = dialog.mailboxId

            // 设置server host
            dialog.serverHost= url.substring(0, start + 2)

            // The dialog is registered at once, replacing any dialog already stored under the same
            // mailboxId.
            addDialog(dialog)

            return dialog
        }
    }
}
