/*
 * Loads an XML whitelist of car-key apps and answers lookups from it. It prefers the downloaded
 * update text from ConfigReader and falls back to a bundled asset. Both sources go through
 * parseData, which empties the three row sets and refills them from tags picked by name prefix.
 * URL and ranging fields are overwritten only by the tags that carry them. onConfigUpdated re-runs
 * the remote load when an update arrives, and parsing and every lookup lock on this instance, so
 * no lookup runs while a parse is under way.
 */
package com.oplus.cardigitalkey.rus

import android.content.Context
import android.util.Xml
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.Logger
import romupdate.ConfigReader
import romupdate.XmlParserHelper
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * App白名单RUS文件处理类
 */
class AppWhiteListRusHandler(private val mContext: Context) : RusBroadcastReceiver.RusRomUpdateListener {

    /**
     * One whitelist row; the same type serves all three sets, and fields a tag kind does not read
     * keep these defaults, e.g. CCC rows always carry versionCode 0 and rssi -90. Being a data
     * class, two rows with equal fields count as one entry in a LinkedHashSet.
     */
    data class OEMWhiteListData(
        val OEMID: String = "",
        val packageName: String = "",
        val signature: String = "",
        val versionCode: Int = 0,
        val name: String = "",
        val authType: String = "",
        val autoConnection: Boolean = false,
        val pauseOAF: Boolean = false,
        val rssi: Int = -90,
        val supportIrk: Boolean = false,
        val remoteVersion: Int? = null
    )

    /**
     * Sets keep insertion order, so every find or any below returns the first row parsed for a key
     * when a key repeats; exact duplicate rows collapse into one.
     */
    private val torderenWhiteList: LinkedHashSet<OEMWhiteListData> = LinkedHashSet<OEMWhiteListData>()
    private val cccWhiteList: LinkedHashSet<OEMWhiteListData> = LinkedHashSet<OEMWhiteListData>()
    private val createKeyWhiteList: LinkedHashSet<OEMWhiteListData> = LinkedHashSet<OEMWhiteListData>()

    /**
     * These defaults stay until an OEM_server_URL tag supplies the matching attribute;
     * clearWhiteLists does not reset them, so a later file without the tag keeps the last parsed
     * values.
     */
    private var oemServerUrl = "https://oem-server.example"
    private var relayServerUrl = "https://forwarding-test.example/relay-server/ccc/v1/m"
    private var walletUrl = "https://wallet-api.example"
    private var carControlUrl = "https://vehicle-api.example"
    /**
     * A CS_ranging_config tag that omits one of these attributes sets it back to the default shown
     * here; like the URLs, these fields survive clearWhiteLists.
     */
    private var rangingTimeout = 180
    private var rangingInterval = 900
    private var maxForcedStart = 10
    private var statisticsEnabled = true

    /**
     * 解析RUS下发文件和Assets文件数据
     */
    @Throws(IOException::class, XmlPullParserException::class)
    @Synchronized
    private fun parseData(parser: XmlPullParser): Boolean {
        Logger.debug(TAG, "real parseData")
        // 解析前先清理所有白名单
        clearWhiteLists()
        // The loop ends only when the parser reaches END_DOCUMENT, so it depends on readTags
        // moving the event forward on each pass; each tag name is tested against every prefix
        // below independently, not as an else-if chain.
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            // 由辅助类推进解析器
            XmlParserHelper.readTags(parser)
            // name is null for non-tag events, and the ?.startsWith(...) == true checks treat that
            // as no match.
            val name = parser.name
            // 以DKF_TORDEREN_开头的是ICCOA白名单信息, 包含OEMID、包名、签名信息
            if (name?.startsWith("DKF_TORDEREN_") == true) {
                val packageName = parser.getAttributeValue(null, "packageName")
                val signature = parser.getAttributeValue(null, "signature")
                val oemId = parser.getAttributeValue(null, "OEMID")
                // An absent versionCode means Integer.MAX_VALUE; this conversion is not wrapped in
                // try, so a non-numeric value raises NumberFormatException out of parseData.
                val versionCode = parser.getAttributeValue(null, "versionCode")?.toInt() ?: Integer.MAX_VALUE
                val authType = parser.getAttributeValue(null, "authType")

                val pauseOaf = try {
                    val value = parser.getAttributeValue(null, "pauseOAF")
                    value?.toBoolean() ?: false
                } catch (e: Throwable) {
                    false
                }
                // Both a missing and an unparsable rssi give -90, e.g. rssi="-70" yields -70 and
                // rssi="abc" yields -90.
                val rssi = try {
                    val value = parser.getAttributeValue(null, "rssi")
                    value?.toInt() ?: -90
                } catch (e: Throwable) {
                    -90
                }

                val supportIrk = try {
                    val value = parser.getAttributeValue(null, "supportIrk")
                    value?.toBoolean() ?: false
                } catch (e: Throwable) {
                    false
                }

                // Left null when absent or not numeric. getRemoteVersion reads that as 1, but
                // isTorderenEnabled reads it as false.
                val remoteVersion = try {
                    val value = parser.getAttributeValue(null, "remoteVersion")
                    value?.toInt()
                } catch (e: Throwable) {
                    null
                }

                Logger.debug(TAG, "parseData TORDEREN[$oemId]=${packageName}  versionCode:" + versionCode +
                        " packageName:$packageName authType:$authType pauseOAF:$pauseOaf")
                // name is empty and autoConnection false for these rows; a null authType is stored
                // as an empty string, so getTorderenAuthType returns "" rather than null for a
                // listed OEMID that has none.
                torderenWhiteList.add(OEMWhiteListData(oemId, packageName, signature, versionCode, "", authType ?: "", false, pauseOaf, rssi, supportIrk, remoteVersion))
            }

            // 以DKF_CCC_开头的是CCC白名单信息, 包含OEMID、包名、签名信息
            if (name?.startsWith("DKF_CCC_") == true) {
                // A tag such as DKF_CCC_CREATE_KEY_1 also starts with DKF_CCC_, so it lands here
                // as a CCC row and again in the create-key block below.
                val packageName = parser.getAttributeValue(null, "packageName")
                val signature = parser.getAttributeValue(null, "signature")
                val oemId = parser.getAttributeValue(null, "OEMID")
                val name1 = parser.getAttributeValue(null, "name")
                val autoConnection = try {
                    val value = parser.getAttributeValue(null, "autoConnection")
                    value?.toBoolean() ?: false
                } catch (e: Throwable) {
                    false
                }
                Logger.debug(TAG, "parseData CCC[$oemId][$name1] = packageName: $packageName autoConnection: $autoConnection")
                // CCC rows keep the name attribute, which is what getOemIdByName and
                // getNameByOemId search.
                cccWhiteList.add(OEMWhiteListData(oemId, packageName, signature, 0, name1, "", autoConnection, false, -90, false, null))
            }

            // 以DKF_CCC_CREATE_KEY开头的是 CCC createKey 白名单信息, 包含OEMID、包名、签名信息
            if (name?.startsWith("DKF_CCC_CREATE_KEY") == true) {
                val packageName = parser.getAttributeValue(null, "packageName")
                val signature = parser.getAttributeValue(null, "signature")
                val oemId = parser.getAttributeValue(null, "OEMID")
                val name1 = parser.getAttributeValue(null, "name")
                // Only package, signature, OEMID and name are read; getCreateKeySignature is the
                // only reader of this set.
                createKeyWhiteList.add(OEMWhiteListData(oemId, packageName, signature, 0, name1, ""))
            }

            // URL信息
            if (name?.startsWith("OEM_server_URL") == true) {
                // Each attribute replaces its field only when present, so a tag carrying just URL
                // keeps the previous relay, wallet and car-control values.
                parser.getAttributeValue(null, "URL")?.let { oemServerUrl = it }
                parser.getAttributeValue(null, "RELAY_SERVER_URL")?.let { relayServerUrl = it }
                // The wallet and car-control hosts of the second maker's keys; kept when absent.
                parser.getAttributeValue(null, "WALLET_URL")?.let { walletUrl = it }
                parser.getAttributeValue(null, "CAR_CONTROL_URL")?.let { carControlUrl = it }
            }

            // 超距配置
            if (name?.startsWith("CS_ranging_config") == true) {
                val timeout = parser.getAttributeValue(null, "timeout")
                // Unlike the URL tag, a missing attribute here resets the field, e.g. a tag with
                // only timeout="60" sets rangingTimeout to 60 and puts interval back to 900 and
                // maxForcedStart to 10.
                rangingTimeout = timeout?.toInt() ?: 180
                val interval = parser.getAttributeValue(null, "interval")
                rangingInterval = interval?.toInt() ?: 900
                val maxForcedStartValue = parser.getAttributeValue(null, "maxForcedStart")
                maxForcedStart = maxForcedStartValue?.toInt() ?: 10
                Logger.debug(TAG, "real parseData CS_ranging_config: timeout = $rangingTimeout, interval = $rangingInterval, maxForcedStart = $maxForcedStart")
            }
        }
        // Always true; failures surface only as thrown exceptions.
        return true
    }

    /**
     * Empties only the three row sets; URL and ranging fields are left as they are.
     */
    private fun clearWhiteLists() {
        torderenWhiteList.clear()
        cccWhiteList.clear()
        createKeyWhiteList.clear()
    }

    /**
     * 加载RUS下发配置文件
     * @return true 成功加载RUS文件 false RUS文件不存在
     */
    private fun loadRemoteWhiteList(): Boolean {
        // An empty string means no downloaded file; then nothing is parsed or cleared, and false
        // tells loadWhiteList to use the asset.
        val rusContent = ConfigReader.readConfig(mContext, WHITELIST_FILE_NAME)
        if (rusContent.isNotEmpty()) {
            Logger.debug(TAG, "parseRemoteData")
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(rusContent))
            try {
                parseData(parser)
            } catch (e: Exception) {
                Logger.error(TAG, "parseRemoteData failed " + e.message)
                // On a parse failure the asset is parsed instead; that parseData call clears the
                // sets again first, so rows read before the failure are dropped.
                loadLocalWhiteList()
            }
        }
        // Returns true for any non-empty content, even when parsing failed and the asset was used.
        return rusContent.isNotEmpty()
    }

    fun loadWhiteList() {
        // The asset is read only when ConfigReader returns no downloaded content.
        if (!loadRemoteWhiteList()) {
            loadLocalWhiteList()
        }
    }


    /**
     * 加载Assets内白名单文件,当RUS更新文件不存在时被调用
     */
    private fun loadLocalWhiteList() {
        try {
            Logger.debug(TAG, "parseLocalData")
            // use closes the asset stream after parsing; only IOException is caught here, so
            // parser exceptions propagate to the caller.
            mContext.getAssets().open(WHITELIST_ASSETS_FILE_NAME).use { inputStream: InputStream ->
                val parser = Xml.newPullParser()
                parser.setInput(inputStream, "UTF-8")
                parseData(parser)
            }
        } catch (e: IOException) {
            Logger.error(TAG, "IOException " + e.message)
        }
    }

    /**
     * RUS更新成功的回调方法
     */
    override fun onConfigUpdated() {
        Logger.info(TAG, "AppWhiteListRusHandler has a RUS update")
        // Unlike loadWhiteList, no asset fallback runs when the update content is empty, so the
        // current sets stay in place.
        loadRemoteWhiteList()
    }

    // 根据oem name找到OEMID
    @Synchronized
    fun getOemIdByName(oemName: String): String {
        // The first CCC row with that name wins; an unknown name gives an empty string, not null.
        for (data in cccWhiteList) {
            if (data.name == oemName) {
                return data.OEMID
            }
        }
        Logger.error(TAG, "getOemNameById failed, oemName[$oemName] not in whitelist")
        return ""
    }

    // 获取白名单里OEM_ID对应的oem name
    @Synchronized
    fun getNameByOemId(OEMID: String): String {
        for (data in cccWhiteList) {
            if (data.OEMID == OEMID) {
                return data.name
            }
        }
        Logger.error(TAG, "getOemNameById failed, oemId not in whitelist")
        return ""
    }

    /**
     * 查询packageName的对应的versionCode
     */
    @Synchronized
    fun getVersionCodeByPackage(packageName: String): Int {
        for (whiteListData in torderenWhiteList) {
            if (whiteListData.packageName == packageName) {
                return whiteListData.versionCode
            }
        }
        // Returns 0 for an unlisted package, while a listed one without versionCode gives
        // Integer.MAX_VALUE.
        return 0
    }

    /**
     * 查询oemId对应的remoteVersion，未配置时为1
     */
    @Synchronized
    fun getRemoteVersion(oemId: String): Int {
        // The OEMID is matched ignoring case here and in isTorderenEnabled, but exactly in every
        // other OEMID lookup.
        val remoteVersion = torderenWhiteList.find {
            // e.g. oemId "abc" matches a row whose OEMID is "ABC".
            it.OEMID.equals(oemId, ignoreCase = true)
        }?.remoteVersion
        return remoteVersion ?: 1
    }

    /**
     * 获取验证方式
     */
    fun getTorderenAuthType(oemId: String?, packageName: String?): String? {
        synchronized(this) {
            Logger.debug(TAG, "getTorderenAuthType oemID:$oemId  packageName$packageName")
            // A null or empty packageName falls back to matching OEMID alone and returns the first
            // such row's authType; otherwise both OEMID and packageName must match.
            if (packageName == null || packageName.isEmpty()) {
                for (it in torderenWhiteList) {
                    Logger.debug(TAG, "it.OEMID :" + it.OEMID + "   " + it.authType)
                    if (it.OEMID == oemId) {
                        return it.authType
                    }
                }
                return null
            } else {
                return torderenWhiteList.find {
                    it.OEMID == oemId && it.packageName == packageName
                }?.authType
            }
        }
    }

    /**
     * 查询packageName的对应的签名
     * @param packageName 应用包名
     * @return 包名对应的签名
     */
    fun getSignatureByPackage(packageName: String): String? {
        return synchronized(this) {
            torderenWhiteList.find {
                it.packageName == packageName
            }?.signature
        }
    }

    /**
     * 查询packageName是否支持irk
     * @param packageName 应用包名
     * @return 是否支持irk
     */
    fun isSupportIrkByPackage(packageName: String): Boolean {
        return synchronized(this) {
            torderenWhiteList.find {
                it.packageName == packageName
            }?.supportIrk ?: false
        }
    }

    /** Packages of the car makers' apps the CCC whitelist admits. */
    @Synchronized
    fun getCccWhitePackages(): List<String> = cccWhiteList.map { it.packageName }

    /** OAF scanning is on for a brand the whitelist lists and does not pause. */
    @Synchronized
    fun isOafScanSupported(oemId: String): Boolean {
        // With two rows for one OEMID, one paused and one not, both this and isPauseOafByOemId
        // return true.
        return torderenWhiteList.any { it.OEMID == oemId && !it.pauseOAF }
    }

    /**
     * 查询oemId是否暂停OAF
     */
    @Synchronized
    fun isPauseOafByOemId(oemId: String): Boolean {
        return torderenWhiteList.any {
            it.OEMID == oemId && it.pauseOAF
        }
    }

    /**
     * 查询OEMID对应的RSSI
     */
    fun getRssiByOemId(oemId: String): Int {
        return synchronized(this) {
            // An unlisted OEMID gives -90, the same default as an absent rssi attribute.
            torderenWhiteList.find {
                it.OEMID == oemId
            }?.rssi ?: -90
        }
    }

    // 根据packageName查询OEMID
    fun getOemIdByPackage(packageName: String?): String? {
        return synchronized(this) {
            torderenWhiteList.find {
                it.packageName == packageName
            }?.OEMID
        }
    }

    // OEM服务器地址不含"test"时视为正式环境
    @Synchronized
    fun isProductionEnv(): Boolean {
        // The match is case-sensitive and anywhere in the string, so any URL containing "test"
        // counts as non-production; only the parsed field is checked, not the test-config URL from
        // getOemServerUrl.
        return !oemServerUrl.contains("test")
    }

    // 判断oemId是否开启自动连接
    @Synchronized
    fun isAutoConnectByOemId(oemId: String): Boolean {
        return cccWhiteList.any {
            it.OEMID == oemId && it.autoConnection
        }
    }

    // 判断packageName对应的oemId是否开启自动连接
    @Synchronized
    fun isAutoConnectByPackage(packageName: String): Boolean {
        // Looks only at the first CCC row for the package, whereas isAutoConnectByOemId accepts
        // any row with the OEMID.
        return cccWhiteList.find {
            it.packageName == packageName
        }?.autoConnection ?: false
    }

    @Synchronized
    fun getOemServerUrl(): String {
        val testManager = TestDigitalKeyApiManager
        // The test manager is queried on every call, so switching test mode takes effect without
        // reloading the whitelist.
        return if (testManager.getInstance().isTestEnabled) { testManager.getInstance().getTestConfig().getOemServerUrl() } else { oemServerUrl }
    }

    @Synchronized
    fun getRelayServerUrl(): String {
        val testManager = TestDigitalKeyApiManager
        return if (testManager.getInstance().isTestEnabled) { testManager.getInstance().getTestConfig().getRelayServerUrl() } else { relayServerUrl }
    }

    @Synchronized
    fun getWalletUrl(): String {
        val testManager = TestDigitalKeyApiManager
        return if (testManager.getInstance().isTestEnabled) { testManager.getInstance().getTestConfig().getWalletUrl() } else { walletUrl }
    }

    @Synchronized
    fun getCarControlUrl(): String {
        val testManager = TestDigitalKeyApiManager
        return if (testManager.getInstance().isTestEnabled) { testManager.getInstance().getTestConfig().getCarControlUrl() } else { carControlUrl }
    }

    @Synchronized
    fun isStatisticsEnabled(): Boolean {
        return statisticsEnabled
    }

    @Synchronized
    fun getRangingTimeout(): Int {
        return rangingTimeout
    }

    @Synchronized
    fun getMaxForcedStart(): Int {
        return maxForcedStart
    }

    @Synchronized
    fun getRangingInterval(): Int {
        return rangingInterval
    }

    /**
     * 根据 packageName 获取 CCC 的所有签名
     */
    @Synchronized
    fun getCccSignaturesByPackage(packageName: String): List<String> {
        val result = ArrayList<String>()
        // Collects every matching CCC row in insertion order, so a package listed under several
        // tags yields several signatures; returns an empty list when none match.
        cccWhiteList.forEach { if (it.packageName == packageName) result.add(it.signature) }
        return result
    }

    /**
     * 根据 packageName 获取 createKey 函数所需签名
     */
    fun getCreateKeySignature(packageName: String): String? {
        return synchronized(this) {
            // Returns the first create-key row's signature for the package, or null when none is
            // listed.
            createKeyWhiteList.find {
                it.packageName == packageName
            }?.signature
        }
    }

    /**
     * 判断oemId是否配置了remoteVersion为1
     */
    @Synchronized
    fun isTorderenEnabled(oemId: String): Boolean {
        // Requires an explicit remoteVersion of 1; a row with the attribute absent or non-numeric
        // holds null and does not count.
        return torderenWhiteList.any {
            it.OEMID.equals(oemId, ignoreCase = true) && it.remoteVersion == 1
        }
    }

    companion object {
        private const val TAG = "AppWhiteListRusHandler"
        /**
         * Name passed to ConfigReader for the downloaded copy; the asset name differs only by the
         * .xml suffix.
         */
        private const val WHITELIST_FILE_NAME = "app_dkf_torderen_app_white_list"
        private const val WHITELIST_ASSETS_FILE_NAME = "app_dkf_torderen_app_white_list.xml"
    }
}
