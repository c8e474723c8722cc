/*
 * Sets up the secure-element applet and certificates so that one vehicle maker's digital key can
 * be used, and runs the whole setup as soon as the object is constructed. Control passes through
 * these steps in order: wait for the channel, install the applet, refresh the instance names, and
 * return early if the maker is already registered. It then checks the package whitelist, fetches
 * certificates from the cloud, creates and signs an instance CA if one is missing, records the
 * maker's public data and deactivates the applet. Each exit path calls mResultCallback.onEnd once,
 * with 0 on success or a nonzero code on failure. State is shared through ConfigureManager's
 * lists.
 */
package app.carkey.flow

import app.cardkey.task.ActivationTask
import app.cardkey.task.CreateCaTask
import app.cardkey.task.DeleteCaTask
import app.cardkey.task.GetInstanceListTask
import app.cardkey.task.StoreDataTask
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeyPublicData
import com.oplus.cardigitalkey.dkf.task.net.QueryCertNetTask
import com.oplus.cardigitalkey.dkf.task.net.SignNetTask
import com.oplus.cardigitalkey.dkf.task.net.UploadCertNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import com.oplus.cardigitalkey.utils.TlvTags
import com.oplus.cardigitalkey.rus.RusManager
import java.security.interfaces.ECPublicKey

/**
 * Car key 初始化流程
 * @param flowResultCallback 初始化流程回调
 * @param vehicleOemPackageName 车厂应用包名
 * @param endpoint 数字钥匙数据端点
 */
class CarKeyInitFlow(
    flowResultCallback: Callback,
    vehicleOemPackageName: String,
    endpoint: CarKeyEndpoint
) : BaseFlow(flowResultCallback) {
    /**
     * The flow runs synchronously inside the constructor, so construction blocks until onEnd has
     * fired. BaseFlow's constructor runs first, so mResultCallback is already set when start uses
     * it.
     */
    init {
        start(vehicleOemPackageName, endpoint)
    }

    private fun start(vehicleOemPackageName: String, endpoint: CarKeyEndpoint) {
        Logger2.debug(TAG, "Select applet AID start")
        // Later steps all talk to the applet over this channel, so the flow stops before any
        // applet work if the channel is not ready.
        if (!CarDigitalKeyService.waitForChannel()) {
            Logger2.error(TAG, "install dka fail")
            DigitalKeyStatistics.setPostInitCode("CODE_SERVICE_ON_CREATE_FAIL")
            mResultCallback.onEnd(30017)
            return
        }

        if (!CarDigitalKeyService.checkAndInstallDka()) {
            Logger2.error(TAG, "checkAndInstallDka fail")
            mResultCallback.onEnd(30017)
            return
        }

        val context = AppUtil.getAppContext()
        // Refreshes the cached instance names from the applet, because the create-instance branch
        // below uses them for its membership test and its size limit.
        ConfigureManager.setOemNames(GetInstanceListTask(
            context,
            Scp03Executors.createCccExecutor()
        ).getInstanceList())

        Logger2.info(TAG, "Install and update applet successfully end")
        // The !! throws NullPointerException when the endpoint carries no maker name. That happens
        // before any callback, so onEnd is never called in that case.
        val publicKeyData = CarKeyPublicData(endpoint.vehicleOemName!!)
        Logger2.info(TAG, "mVehicleOem is ${publicKeyData.mVehicleOem}")
        //判断数据是否已经在列表中
        if (ConfigureManager.getPublicDataList().contains(publicKeyData)) {
            Logger2.debug(TAG, "ome ca is already")
            Logger2.debug(TAG, "trying to deActivate Applet")
            ActivationTask(TlvTags.appletId, AppUtil.getAppContext(), null).deactivate()
            mResultCallback.onEnd(0)
            return
        }

        // Set once a whitelist entry equals the caller's package. Duplicate entries do no harm,
        // and an empty whitelist means the caller is rejected.
        var flag = false
        val whitePackages = RusManager.getInstance(context).handler.getCccWhitePackages()
        // The loop holds the list's own monitor so that it does not iterate while another holder
        // of the same lock changes the list.
        synchronized(whitePackages) {
            for (packageName in whitePackages) {
                if (packageName == vehicleOemPackageName) {
                    flag = true
                }
            }
        }
        if (!flag) {
            Logger2.error(TAG, "package is error.")
            DigitalKeyStatistics.setPostInitCode("CODE_PACKAGE_NOT_IN_WHITE_LIST")
            mResultCallback.onEnd(30017)
            return
        }

        //向服务器查询证书
        Logger2.debug(TAG, "get ca from cloud")
        // The return value is ignored. The null checks that follow read the root certificate, the
        // public key and the certificate fields on publicKeyData that this query is expected to
        // fill.
        QueryCertNetTask().execute(publicKeyData)

        if (ConfigureManager.getRootCertificate() == null
            || ConfigureManager.getPublicKey() == null
            || publicKeyData.mSignedDeviceOemCa == null
            || publicKeyData.mVehicleOemEncCert == null
            || publicKeyData.mVehicleOemSigCert == null
        ) {
            Logger2.error(TAG, "ca is null")
            DigitalKeyStatistics.setPostInitCode("CODE_CERT_NULL")
            mResultCallback.onEnd(30017)
            return
        }

        //create instance
        if (!ConfigureManager.getOemNames().contains(publicKeyData.mVehicleOem) || publicKeyData.mInstanceCa == null) {
            Logger2.debug(TAG, "createInstance start")

            // Only a new maker counts against the limit. With five names already listed, a sixth
            // maker gets 21018, while an existing maker that lacks only its CA continues.
            if (!ConfigureManager.getOemNames().contains(publicKeyData.mVehicleOem)
                && ConfigureManager.getOemNames().size == 5
            ) {
                Logger2.error(TAG, "instance limit exceeded")
                DigitalKeyStatistics.setPostInitCode("CODE_INSTANCE_LIMIT_EXCEEDED")
                mResultCallback.onEnd(21018)
                return
            }

            // Clears any leftover CA for this maker so that creation starts from a clean state.
            DeleteCaTask(
                publicKeyData.mVehicleOem,
                AppUtil.getAppContext(),
                Scp03Executors.createCccExecutor()
            ).execute()

            var caPk = CreateCaTask(
                publicKeyData.mVehicleOem,
                AppUtil.getAppContext(),
                Scp03Executors.createCccExecutor()
            ).createInstanceCa()

            // A null key means creation failed. The flow tries exactly once more, after storing
            // the device OEM CA public key in the applet.
            if (caPk == null) {
                Logger2.error(
                    TAG,
                    "CreateCaTask fail, try to store device oem ca public key to dka again"
                )
                // If the query returns null, the run block reports the failure and returns from
                // start itself, not just from the lambda.
                val deviceOemCa =
                    QueryCertNetTask().execute("BMW1", 0, null)
                        ?: run {
                            Logger2.error(TAG, "device oem ca is null, return false")
                            DigitalKeyStatistics.setPostInitCode("CODE_QUERY_CERT_NET_TASK_FAIL + DEVICE_OEM_CA")
                            mResultCallback.onEnd(30017)
                            return
                        }
                // The cast throws ClassCastException if the certificate holds a key that is not
                // elliptic-curve.
                val deviceOemCaPk = CertificateHelper.encodePublicKey(deviceOemCa.publicKey as ECPublicKey)
                Logger2.info(
                    TAG,
                    "device oem ca pk is ${ByteUtils.toHex(deviceOemCaPk)}"
                )
                StoreDataTask(
                    deviceOemCaPk,
                    AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()
                ).storeData()
                // This second attempt is the last one, and a null result here ends the flow.
                caPk = CreateCaTask(
                    publicKeyData.mVehicleOem,
                    AppUtil.getAppContext(), Scp03Executors.createCccExecutor()
                ).createInstanceCa()
                if (caPk == null) {
                    Logger2.error(
                        TAG,
                        "Store device oem ca cert pk again, but create ca still fail"
                    )
                    DigitalKeyStatistics.setPostInitCode("CODE_CREATE_CA_FAIL")
                    mResultCallback.onEnd(30017)
                    return
                }
            }
            Logger2.debug(
                TAG,
                "Create InstanceCA success! vehicleOEM = ${publicKeyData.mVehicleOem}"
            )

            // The cloud signs the new instance CA public key for this maker and returns the
            // certificate, or null on failure.
            val cert = SignNetTask().execute(caPk, publicKeyData.mVehicleOem)
            Logger2.debug(TAG, "Signed InstanceCa is $cert")
            // The CA that was just created is deleted on failure, so the applet does not keep a CA
            // that was never signed.
            if (cert == null) {
                Logger2.error(TAG, "Signed InstanceCa error")
                DeleteCaTask(
                    publicKeyData.mVehicleOem,
                    AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()
                ).execute()
                DigitalKeyStatistics.setPostInitCode("CODE_SIGN_NET_FAIL")
                mResultCallback.onEnd(30017)
                return
            }

            // The signed certificate is uploaded as hex. If the upload fails, the CA is deleted in
            // the same way as a signing failure.
            if (!UploadCertNetTask().execute(
                    ByteUtils.toHex(cert.encoded),
                    "instance ca cert signed by device oem ca",
                    7,
                    publicKeyData.mVehicleOem,
                    null
                )
            ) {
                Logger2.error(TAG, "UploadCertNet fail")
                DeleteCaTask(
                    publicKeyData.mVehicleOem,
                    AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()
                ).execute()
                DigitalKeyStatistics.setPostInitCode("CODE_UPLOAD_CERT_FAIL")
                mResultCallback.onEnd(30017)
                return
            }
            Logger2.debug(
                TAG,
                "mInstanceCa is ${ByteUtils.toHex(cert.encoded)}"
            )
            // The certificate is assigned only after both signing and upload have succeeded.
            publicKeyData.mInstanceCa = cert
            Logger2.debug(TAG, "CreateCaTask end")
        }

        // The data is added even when the creation branch was skipped. The lock uses the list's
        // own monitor, as with the whitelist.
        synchronized(ConfigureManager.getPublicDataList()) {
            ConfigureManager.getPublicDataList().add(publicKeyData)
        }
        Logger2.debug(
            TAG,
            "mCarKeyPublicDataList size is ${ConfigureManager.getPublicDataList().size}"
        )

        Logger2.debug(TAG, "trying to deActivate Applet")
        // The listen mask is set before deactivation. The already-registered branch does not set
        // it; it only deactivates.
        NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
        ActivationTask(TlvTags.appletId, AppUtil.getAppContext(), null).deactivate()
        mResultCallback.onEnd(0)
    }

    companion object {
        private const val TAG = "CarKeyInitDataFlow"
    }

}
