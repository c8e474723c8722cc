/*
 * Holds the digital-key configuration as static companion state, loads it once from the
 * "digitalKey" preference store and writes changes back through the save methods. The first
 * getInstance call builds the singleton, whose init block runs initProperties. That step records
 * UWB support, restores the CPLC bytes and picks a chipset type from them, reads the preference
 * and RKE values, and unwraps the plain and Torderen SCP03 key sets from their stored hex pairs.
 * Setters change memory only, while save methods set and then persist. Any method that touches
 * mContext throws until getInstance has assigned it, because it is lateinit.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import app.prefs.SharedPreferenceUtils
import app.prefs.SharedPreferenceUtils.getBoolean
import app.prefs.SharedPreferenceUtils.getInt
import app.prefs.SharedPreferenceUtils.getLong
import app.prefs.SharedPreferenceUtils.getString
import app.prefs.SharedPreferenceUtils.putBoolean
import app.prefs.SharedPreferenceUtils.putInt
import app.prefs.SharedPreferenceUtils.putLong
import app.prefs.SharedPreferenceUtils.putString
import app.prefs.SharedPreferenceUtils.remove
import com.allawn.cryptography.EncryptException
import com.allawn.cryptography.exception.InvalidArgumentException
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.AppSignatureVerifier
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.ConfigUtil.CHIPSET_TYPE
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.SystemPropertyUtil
import org.solrafen.android.ccc.digitalkey.exception.AccessControlException

class CarKeyConfigureManager private constructor(context: Context) {

    /**
     * mContext must be assigned before initProperties runs, because every preference read in it
     * goes through mContext. Since the constructor is private and only getInstance calls it, this
     * block and the load run once per process.
     */
    init {
        mContext = context;
        seProcess = false
        initProperties()
    }

    companion object {
        /**
         * The stored instance is built from the application context by getInstance, not from the
         * caller's context.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: CarKeyConfigureManager? = null

        /**
         * Assigned only in init. All preference, install-status and permission methods that use
         * mContext depend on getInstance having been called first.
         */
        private lateinit var mContext: Context

        private var endpoint: CarKeyEndpoint? = null

        private var preferred = false

        /**
         * Starts as "", the same default initProperties uses, so a fresh store and a never-loaded
         * state look alike.
         */
        private var digitalKeyId: String? = ""

        private var newVehiclePolicy = false

        /**
         * Initial values here match the defaults passed to the preference reads, so an empty store
         * leaves these fields unchanged.
         */
        private var rkeConfigId = 1

        /**
         * Written only by applyRkeConfig (seconds times 1000) or setRkeTimeoutId, and persisted by
         * applyRkeConfig.
         */
        private var rkeTimeoutId = 0L

        private var rkeUaPolicy = 0

        /**
         * Recomputed from the endpoint registry by updateSeProcess and reset to false on
         * construction.
         */
        private var seProcess = false

        /**
         * Holds the key bytes returned by AesUtils after loading, or raw bytes from saveScp03Info.
         * Null means the entry was missing, malformed or failed to load.
         */
        private var kenc: ByteArray? = null

        private var kmac: ByteArray? = null

        private var krmac: ByteArray? = null

        private var kencTorderen: ByteArray? = null

        private var kmacTorderen: ByteArray? = null

        private var krmacTorderen: ByteArray? = null

        /**
         * -1 means no version is known. hasScp03Keys treats -1 as "no key set" even when all three
         * keys are present.
         */
        private var keySetVersion: Int = -1

        private var keySetVersionTorderen: Int = -1

        private const val TAG ="CarKeyConfigureManager"

        /**
         * Synchronized so two threads cannot both see null and run initProperties twice. After the
         * first call the context argument is ignored, e.g. a later call from an activity still
         * returns the instance built from the application context.
         */
        @Synchronized
        fun getInstance(context: Context): CarKeyConfigureManager {
            if (instance == null) {
                instance = CarKeyConfigureManager(context.applicationContext)
            }
            return instance!!
        }

        /**
         * Called only from init. Fields are filled in order: CPLC and chipset, then preferences,
         * then the key sets, and finally the key-set versions, which are read after any cleanup.
         */
        private fun initProperties() {
            Logger2.debug(TAG, "init property")
            val pm = mContext.packageManager
            // These two feature checks only log. UWB support is decided by the system property
            // below, not by PackageManager.
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Logger2.debug(TAG, "device is support ble")
            }
            if (pm.hasSystemFeature("android.hardware.uwb")) {
                Logger2.debug(TAG, "device is support uwb")
            }
            // Only the exact string "true" enables UWB. Null, "1", "TRUE" or any other value takes
            // the unsupported branch.
            var uwbSupport = SystemPropertyUtil.getSystemProperty(mContext, "persist.sys.uwb.support")
            if(uwbSupport == "true"){
                ConfigUtil.setUwbSupported(true)
            } else {
                Logger2.debug(TAG, "device is not support uwb")
                ConfigUtil.setUwbSupported(false)
            }
            // With no stored CPLC the value becomes a zero-length array, so later size checks (as
            // in saveCplc) see it as absent. The chipset type is then left as ConfigUtil already
            // had it.
            if (SharedPreferenceUtils.getString(mContext, "digitalKey", "dkf_cplc", null) == null) {
                ConfigUtil.setCplc(byteArrayOf())
            } else {
                val cplcPref = SharedPreferenceUtils.getString(mContext, "digitalKey", "dkf_cplc", null)
                ConfigUtil.setCplc(ByteUtils.hexToBytes(cplcPref!!))
                // Each test compares the whole hex form of the CPLC, ignoring letter case, to one
                // constant, so extra leading or trailing bytes match nothing. If no branch
                // matches, the chipset type is not set here.
                if(ByteUtils.toHex(ConfigUtil.getCplc()).equals("354647" ,true)) {
                    ConfigUtil.setChipsetType(CHIPSET_TYPE.NXP_SN100)
                }else if(ByteUtils.toHex(ConfigUtil.getCplc()).equals("355834" ,true)){
                    ConfigUtil.setChipsetType(CHIPSET_TYPE.NXP_SN110)
                }else if(isNxpSn220(ConfigUtil.getCplc())){
                    ConfigUtil.setChipsetType(CHIPSET_TYPE.NXP_SN220)
                }else if(ByteUtils.toHex(ConfigUtil.getCplc()).equals("000000" ,true)){
                    ConfigUtil.setChipsetType(CHIPSET_TYPE.TMS_THN31S)
                }

                Logger2.debug(TAG, "Cplc(pref) = " + ByteUtils.toHex(ConfigUtil.getCplc()) + "; SE ChipSet: " + ConfigUtil.getChipsetType())
            }
            // Each default mirrors the field's initial value, so a key that was never saved leaves
            // the in-memory state as declared.
            preferred = getBoolean(mContext, "digitalKey", "Preferred", false)
            digitalKeyId = getString(mContext, "digitalKey", "digitalKeyId", "")
            newVehiclePolicy = getBoolean(mContext, "digitalKey", "newVehiclePolicy", false)
            rkeConfigId = getInt(mContext, "digitalKey", "rkeConfigId", 1)
            rkeTimeoutId = getLong(mContext, "digitalKey", "rkeTimeoutId", 0L)
            rkeUaPolicy = getInt(mContext, "digitalKey", "rkeUaPolicy", 0)

            // Each stored entry is two hex strings joined by ';'. The part written first by
            // encryptKeyPair is passed as the first argument. For example, "a1;b2" splits into
            // ["a1","b2"] and is used, while "a1" or "a1;b2;c3" is skipped and the field stays
            // null.
            try {
                val keyPair = getString(mContext, "digitalKey", "kenc", "")
                if(!keyPair.isNullOrEmpty()) {
                    val keyPairArray = keyPair.split(";")
                    if(keyPairArray.size == 2){
                        kenc = AesUtils.encryptWithKeyStore(ByteUtils.hexToBytes(keyPairArray[0].toString()), ByteUtils.hexToBytes(keyPairArray[1].toString()))
                        Logger2.info(TAG, "Successfully decrypt enc")
                    }
                }

                val keyMacPair = getString(mContext, "digitalKey", "kmac", "")
                if(!keyMacPair.isNullOrEmpty()){
                    val keyPairArray = keyMacPair.split(";")
                    if(keyPairArray.size == 2){
                        kmac = AesUtils.encryptWithKeyStore(ByteUtils.hexToBytes(keyPairArray[0].toString()), ByteUtils.hexToBytes(keyPairArray[1].toString()))
                        Logger2.info(TAG, "Successfully decrypt mac")
                    }
                }

                val keyRmacPair = getString(mContext, "digitalKey", "krmac", "")
                if(!keyRmacPair.isNullOrEmpty()){
                    val krmacPairArray = keyRmacPair.split(";")
                    if(krmacPairArray.size == 2){
                        krmac = AesUtils.encryptWithKeyStore(ByteUtils.hexToBytes(krmacPairArray[0].toString()), ByteUtils.hexToBytes(krmacPairArray[1].toString()))
                        Logger2.info(TAG, "Successfully decrypt rmac")
                    }
                }

                val keyEncTorderen = getString(mContext, "digitalKey", "kenc_torderen", "")
                if(!keyEncTorderen.isNullOrEmpty()) {
                    val keyPairArray = keyEncTorderen.split(";")
                    if(keyPairArray.size == 2){
                        kencTorderen = AesUtils.encryptWithKeyStore (ByteUtils.hexToBytes(keyPairArray[0]), ByteUtils.hexToBytes(keyPairArray[1]))
                        Logger2.info(TAG, "Successfully decrypt mKenc_torderen")
                    }
                }

                val keyMacTorderen = getString(mContext, "digitalKey", "kmac_torderen", "")
                if(!keyMacTorderen.isNullOrEmpty()){
                    val keyPairArray = keyMacTorderen.split(";")
                    if(keyPairArray.size == 2){
                        kmacTorderen = AesUtils.encryptWithKeyStore (ByteUtils.hexToBytes((keyPairArray[0])), ByteUtils.hexToBytes((keyPairArray[1])))
                        Logger2.info(TAG, "Successfully decrypt mKmac_torderen")
                    }
                }

                val keyRmacTorderen = getString(mContext, "digitalKey", "krmac_torderen", "")
                if(!keyRmacTorderen.isNullOrEmpty()){
                    val krmacPairArray = keyRmacTorderen.split(";")
                    if(krmacPairArray.size == 2){
                        krmacTorderen = AesUtils.encryptWithKeyStore (ByteUtils.hexToBytes((krmacPairArray[0])), ByteUtils.hexToBytes((krmacPairArray[1])))
                        Logger2.info(TAG, "Successfully decrypt mKrmac_torderen")
                    }
                }

            }catch (e: InvalidArgumentException){
                e.printStackTrace()
            }catch (e: EncryptException){
                e.printStackTrace()
            }

            // A key that loaded as a zero-length array invalidates the whole plain set: storage is
            // cleared through removeScp03Keys and all three fields are nulled, even if the other
            // two loaded fine. A null key does not trigger this branch.
            if((kenc?.contentEquals(ByteArray(0)) == true)
                ||(kmac?.contentEquals(ByteArray(0)) == true)
                ||(krmac?.contentEquals(ByteArray(0)) == true)) {
                Logger2.debug(TAG, "scp03 keys empty, remove")
                removeScp03Keys()
                kenc = null
                kmac = null
                krmac = null
            }
            // Read after the possible removal, so when the set was just deleted the stored version
            // is gone and this yields -1, keeping hasScp03Keys false.
            keySetVersion = getInt(mContext, "digitalKey", "KeySetVersion", -1)

            // This check uses the same empty-array rule for the TORDEREN set, and it removes only
            // the stored entries with the _torderen suffix.
            if((kencTorderen?.contentEquals(ByteArray(0)) == true)
                ||(kmacTorderen?.contentEquals(ByteArray(0)) == true)
                ||(krmacTorderen?.contentEquals(ByteArray(0)) == true)) {
                Logger2.debug(TAG, "scp03 keys empty, remove")
                remove(mContext, "digitalKey", "kenc_torderen")
                remove(mContext, "digitalKey", "kmac_torderen")
                remove(mContext, "digitalKey", "krmac_torderen")
                remove(mContext, "digitalKey", "KeySetVersion_torderen")
                kencTorderen = null
                kmacTorderen = null
                krmacTorderen = null
            }
            // Read after the Torderen cleanup for the same reason: a deleted set leaves
            // keySetVersionTorderen at -1.
            keySetVersionTorderen = getInt(mContext, "digitalKey", "KeySetVersion_torderen", -1)
        }

        /**
         * True when the CPLC hex equals any one of the four constants, ignoring case. As above,
         * the whole array must match.
         */
        private fun isNxpSn220( cplc: ByteArray): Boolean{
            return ByteUtils.toHex(cplc).equals("564338" ,true)
                    || ByteUtils.toHex(cplc).equals("365233" ,true)
                    || ByteUtils.toHex(cplc).equals("384256" ,true)
                    || ByteUtils.toHex(cplc).equals("34324A" ,true)
        }

        /**
         * Needs all three keys plus a version other than -1. For example, keys loaded with no
         * stored version still report false.
         */
        fun hasScp03Keys(): Boolean {
            return kenc != null && kmac != null && krmac != null && keySetVersion != -1
        }

        /**
         * Same four-part rule as hasScp03Keys, applied to the Torderen fields.
         */
        fun hasTorderenScp03Keys():Boolean {
            return kencTorderen != null && kmacTorderen != null && krmacTorderen != null&& keySetVersionTorderen != -1
        }

        fun getEndpoint(): CarKeyEndpoint? {
            return endpoint
        }

        fun isPreferred(): Boolean {
            return preferred
        }

        fun getDigitalKeyId(): String? {
            return digitalKeyId
        }

        fun isNewVehiclePolicy(): Boolean {
            return newVehiclePolicy
        }

        fun getRkeConfigId(): Int {
            return rkeConfigId
        }

        fun getRkeTimeoutId(): Long {
            return rkeTimeoutId
        }

        fun getRkeUaPolicy(): Int {
            return rkeUaPolicy
        }

        fun isSeProcess(): Boolean {
            return seProcess
        }

        fun getKenc(): ByteArray? {
            return kenc
        }

        fun getKencTorderen(): ByteArray? {
            return kencTorderen
        }

        fun getKmac(): ByteArray? {
            return kmac
        }

        fun getKmacTorderen(): ByteArray? {
            return kmacTorderen
        }

        fun getKrmac(): ByteArray? {
            return krmac
        }

        fun getKrmacTorderen(): ByteArray? {
            return krmacTorderen
        }

        fun getKeySetVersion(): Int {
            return keySetVersion
        }

        fun getKeySetVersionTorderen(): Int {
            return keySetVersionTorderen
        }

        /**
         * This and the other setters below change only memory. To survive a restart, values must
         * go through the matching save method, e.g. saveScp03Info for keys.
         */
        fun setKenc(kenc: ByteArray?) {
            CarKeyConfigureManager.kenc = kenc
        }

        fun setKencTorderen(kencTorderen: ByteArray?) {
            CarKeyConfigureManager.kencTorderen = kencTorderen
        }

        fun setKmac(kmac: ByteArray?) {
            CarKeyConfigureManager.kmac = kmac
        }

        fun setKmacTorderen(kmacTorderen: ByteArray?) {
            CarKeyConfigureManager.kmacTorderen = kmacTorderen
        }

        fun setKrmac(krmac: ByteArray?) {
            CarKeyConfigureManager.krmac = krmac
        }

        fun setKrmacTorderen(krmacTorderen: ByteArray?) {
            CarKeyConfigureManager.krmacTorderen = krmacTorderen
        }

        fun setKeySetVersion(keySetVersion: Int) {
            CarKeyConfigureManager.keySetVersion = keySetVersion
        }

        fun setKeySetVersionTorderen(keySetVersionTorderen: Int) {
            CarKeyConfigureManager.keySetVersionTorderen = keySetVersionTorderen
        }

        fun setSeProcess(seProcess: Boolean) {
            CarKeyConfigureManager.seProcess = seProcess
        }

        fun setRkeTimeoutId(rkeTimeoutId: Long) {
            CarKeyConfigureManager.rkeTimeoutId = rkeTimeoutId
        }

        fun setNewVehiclePolicy(newVehiclePolicy: Boolean) {
            CarKeyConfigureManager.newVehiclePolicy = newVehiclePolicy
        }

        fun setPreferred(preferred: Boolean) {
            CarKeyConfigureManager.preferred = preferred
        }

        fun setDigitalKeyId(digitalKeyId: String?) {
            CarKeyConfigureManager.digitalKeyId = digitalKeyId
        }

        fun setRkeConfigId(rkeConfigId: Int) {
            CarKeyConfigureManager.rkeConfigId = rkeConfigId
        }

        fun setRkeUaPolicy(rkeUaPolicy: Int) {
            CarKeyConfigureManager.rkeUaPolicy = rkeUaPolicy
        }

        /**
         * Takes a copy of the registry list while holding its monitor, then scans the copy.
         * Endpoints added or removed during the loop are therefore not seen. The result is true as
         * soon as one endpoint has mIsSeProsse set, and false for an empty registry.
         */
        fun updateSeProcess() {
            val endpoints = CarKeyEndpointRegistry.getEndpoints()
            var seProcess = false
            for (endpoint in synchronized(endpoints) { endpoints.toList() }) {
                if (endpoint.mIsSeProsse) {
                    seProcess = true
                    break
                }
            }
            setSeProcess(seProcess)
        }
        /**
         * Read from storage on every call rather than cached, so it reflects the latest
         * saveDkaInstallStatus at once.
         */
        fun isDkaInstalled(): Boolean {
            return getBoolean(mContext, "digitalKey", "isInstall", false)
        }

        fun isTorderenInstalled(): Boolean {
            return getBoolean(mContext, "digitalKey", "isTorderenInstall", false)
        }

        /**
         * An empty CPLC is never written. The stored value is thus either absent or non-empty,
         * which is what the branch in initProperties expects.
         */
        fun saveCplc() {
            val cplcBin = ConfigUtil.getCplc()
            if (cplcBin.size == 0) {
                return
            }
            putString(mContext, "digitalKey", "dkf_cplc", ByteUtils.toHex(cplcBin))
        }

        /**
         * Memory is updated first and the stored values are then read back through the getters, so
         * preference and field always agree. A null id is passed on to putString as is.
         */
        fun saveDigitalKeyPreference(digitalKeyId: String?, preferred: Boolean) {
            setPreferred(preferred)
            setDigitalKeyId(digitalKeyId)
            putBoolean(mContext, "digitalKey", "Preferred", isPreferred())
            putString(mContext, "digitalKey", "digitalKeyId", getDigitalKeyId())
        }

        /**
         * Sets the field, then persists the value read back from it.
         */
        fun saveNewVehiclePolicy(newVehiclePolicy: Boolean) {
            setNewVehiclePolicy(newVehiclePolicy)
            putBoolean(mContext, "digitalKey", "newVehiclePolicy", isNewVehiclePolicy())
        }

        /**
         * Updates and persists the config id that applyRkeConfig later compares against.
         */
        fun saveRkeConfigId(rkeConfigId: Int) {
            setRkeConfigId(rkeConfigId)
            putInt(mContext, "digitalKey", "rkeConfigId", getRkeConfigId())
        }

        fun saveDkaInstallStatus(isInstalled: Boolean) {
            Logger2.debug(TAG, "saveDkaInstallStatus")
            putBoolean(mContext, "digitalKey", "isInstall", isInstalled)
        }

        fun saveTorderenInstallStatus(isInstalled: Boolean) {
            Logger2.debug(TAG, "saveDkaInstallStatus")
            putBoolean(mContext, "digitalKey", "isTorderenInstall", isInstalled)
        }

        /**
         * Stored as free text. getDkaDownloadStatus returns "" until something is saved.
         */
        fun saveDkaDownloadStatus(downloadStatus: String) {
            Logger2.debug(TAG, "saveDKADownloadStatus")
            putString(mContext, "digitalKey", "isDkaDownloaded", downloadStatus)
        }

        fun getDkaDownloadStatus(): String? {
            return getString(mContext, "digitalKey", "isDkaDownloaded", "")
        }

        /**
         * Returns 1 without changing anything when the requested type clashes with the stored
         * config id: type 1 with config 4 or 5, type 2 with config 3, or type 0 with config 2 or
         * 5. Otherwise the type becomes rkeUaPolicy and both values are persisted, returning 0.
         * For example, stored config 1 with call (2, 10) sets the timeout to 10000, sets policy 2
         * and returns 0. Types other than 2 keep the current timeout but still write it out.
         */
        fun applyRkeConfig(rkeConfigId: Int, rkeTimeoutId: Int): Int {
            if (rkeConfigId == 1 && (getRkeConfigId() == 4 || getRkeConfigId() == 5)) {
                Logger2.error(TAG, "Type and config id do not match type is $rkeConfigId , config is ${getRkeConfigId()}")
                return 1
            }
            if (rkeConfigId == 2) {
                if (getRkeConfigId() == 3) {
                    Logger2.error(TAG, "Type and config id do not match type is $rkeConfigId , config is ${getRkeConfigId()}")
                    return 1
                } else {
                    // the timeout is kept in milliseconds
                    setRkeTimeoutId((rkeTimeoutId * 1000).toLong())
                }
            }
            if (rkeConfigId == 0 &&
                    (getRkeConfigId() == 2 || getRkeConfigId() == 5)) {
                Logger2.error(TAG, "Type and config id do not match type is $rkeConfigId , config is ${getRkeConfigId()}")
                return 1
            }
            setRkeUaPolicy(rkeConfigId)
            putLong(mContext, "digitalKey", "rkeTimeoutId", getRkeTimeoutId())
            putInt(mContext, "digitalKey", "rkeUaPolicy", rkeConfigId)
            return 0
        }

        /**
         * The fields get the raw key bytes, while storage gets each key wrapped by encryptKeyPair
         * in the "iv;data" form that initProperties splits on load. The version is stored
         * unwrapped.
         */
        fun saveScp03Info(kenc: ByteArray,
                          kmac: ByteArray,
                          krmac: ByteArray,
                          version: Int
        ) {
            Logger2.info(TAG, "saveScp03Info")
            setKenc(kenc);
            setKmac(kmac);
            setKrmac(krmac);
            setKeySetVersion(version);
            putString(mContext, "digitalKey", "kenc", encryptKeyPair(kenc));
            putString(mContext, "digitalKey", "kmac", encryptKeyPair(kmac));
            putString(mContext, "digitalKey", "krmac", encryptKeyPair(krmac));
            putInt(mContext, "digitalKey", "KeySetVersion", version);
        }

        /**
         * Mirrors saveScp03Info for the Torderen set, using the _torderen preference keys that
         * initProperties and its cleanup read.
         */
        fun saveTorderenScp03Info(kenc: ByteArray,
                               kmac: ByteArray,
                               krmac: ByteArray,
                               version: Int
        ) {
            Logger2.info(TAG, "saveIccoaScp03Info")
            setKencTorderen(kenc);
            setKmacTorderen(kmac);
            setKrmacTorderen(krmac);
            setKeySetVersionTorderen(version);
            putString(mContext, "digitalKey", "kenc_torderen", encryptKeyPair(kenc));
            putString(mContext, "digitalKey", "kmac_torderen", encryptKeyPair(kmac));
            putString(mContext, "digitalKey", "krmac_torderen", encryptKeyPair(krmac));
            putInt(mContext, "digitalKey", "KeySetVersion_torderen", version);
        }

        /**
         * Deletes only the stored plain set and its version. The in-memory fields keep their
         * values, so hasScp03Keys can stay true until clearScp03Keys runs. initProperties nulls
         * the fields itself after calling this.
         */
        fun removeScp03Keys() {
            Logger2.debug(TAG, "removeScp03Keys")
            remove(mContext, "digitalKey", "kenc");
            remove(mContext, "digitalKey", "kmac");
            remove(mContext, "digitalKey", "krmac");
            remove(mContext, "digitalKey", "KeySetVersion");
        }

        /**
         * Removes any key in the same "digitalKey" store, including ones that dedicated methods
         * manage.
         */
        fun removePreference(id: String) {
            remove(mContext, "digitalKey", id)
        }

        /**
         * Returns "" for a key that was never stored.
         */
        fun getPreference(id: String): String?{
            return getString(mContext, "digitalKey", id, "")
        }

        /**
         * Both checks must pass, or AccessControlException is thrown. The permission must be
         * granted to appName (checked through mContext), and AppSignatureVerifier.isRusSigner must
         * accept it (checked with the passed context).
         */
        fun checkCallerPermission(context: Context, permission: String, appName: String) {
            val flag = mContext.packageManager.checkPermission(permission, appName) == PackageManager.PERMISSION_GRANTED
            Logger2.debug(TAG, "appName is $appName permission is $permission")
            if (!flag) {
                throw AccessControlException()
            } else if (!AppSignatureVerifier.isRusSigner(context, appName)) {
                throw AccessControlException()
            }
        }

        /**
         * Order matters. A system-UID package returns before any check. A missing permission
         * throws unless the package is "com.oplus.cardigitalkey" itself. Every non-system caller,
         * including that package, must then pass isAllowedSigner or be whitelisted, or it throws.
         */
        fun verifyAppAccess(context: Context, permission: String, appName: String) {
            if (AppSignatureVerifier.isSystemUidPackage(appName)) {
                Logger2.debug(TAG, "app is system app")
                return
            }
            val flag = mContext.packageManager.checkPermission(permission, appName) == PackageManager.PERMISSION_GRANTED
            Logger2.debug(TAG, "appName is $appName permission is $permission")
            if (!flag && "com.oplus.cardigitalkey" != appName) {
                throw AccessControlException()
            } else if (!AppSignatureVerifier.isAllowedSigner(context, appName) &&
                !AppSignatureVerifier.isWhitelistedPackage(appName)
            ) {
                throw AccessControlException()
            } else {
                Logger2.debug(TAG, "appName is $appName in native or white list ")
            }
        }

        /** True for the OS brand's own apps (those holding the component-safe permission). */
        fun checkThirdPartyApps(context: Context, appName: String): Boolean = !isUnsafeComponent(context, appName)

        /**
         * Uses the passed context rather than mContext, so this works even before getInstance. It
         * returns true when the package lacks the component-safe permission.
         */
        fun isUnsafeComponent(context: Context, appName: String): Boolean {
            return !hasPermission(context, "oppo.permission.OPPO_COMPONENT_SAFE", appName)
        }

        /**
         * Also works without mContext. It asks the package manager of the given context whether
         * appName holds the permission.
         */
        fun hasPermission(context: Context, permission: String, appName: String): Boolean {
            return context.packageManager.checkPermission(permission, appName) ==
                    PackageManager.PERMISSION_GRANTED
        }

        // stored as two hex parts joined by ';'
        private fun encryptKeyPair(origin: ByteArray): String?{
            // Hex-encodes the two values returned by encryptWithKeyStoreAndGenerateKey, second one
            // first, matching the order initProperties passes them back. If the result or either
            // value is null, it returns null instead of a partial string.
            var stringBuilder = StringBuilder()
            val results = AesUtils.encryptWithKeyStoreAndGenerateKey(origin)
            val keyPair = results?.a()
            val iv = results?.b()

            if (keyPair != null && iv != null) {
                stringBuilder.append(ByteUtils.toHex(iv)).append(";").append(ByteUtils.toHex(keyPair))
                return stringBuilder.toString();
            }
            return null
        }

        /**
         * Clears both sets in memory and resets both versions to -1, so both has...Scp03Keys
         * checks turn false. Stored entries are not touched and are loaded again when a new
         * process builds the instance.
         */
        fun clearScp03Keys() {
            setKrmac(null);
            setKmac(null);
            setKenc(null);
            setKeySetVersion(-1);

            setKrmacTorderen(null);
            setKmacTorderen(null);
            setKencTorderen(null);
            setKeySetVersionTorderen(-1);
        }

    }
}
