/*
 * Turns incoming DigitalKeyFramework method calls into TorderenTask objects; each call carries an
 * Android Bundle of arguments and a result callback. registerTasks binds each method id string to
 * a factory lambda whose receiver is the request Bundle. When the registry runs a factory, it
 * reads the named keys through the Bundle extension helpers and builds one task. The
 * required-value helpers throw ApiException with code 20000 and a "<key> is null" message when a
 * key is missing, so a malformed request fails before any task is constructed. Listener binders
 * sent by the caller are wrapped so that later key-status events go back over IPC only while the
 * remote side is alive.
 */
package com.oplus.cardigitalkey.torderen

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import androidx.core.os.bundleOf
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.torderen.task.BleConnectionCheckTask
import com.oplus.cardigitalkey.torderen.task.BleDisabledStateTask
import com.oplus.cardigitalkey.torderen.task.CheckKeyDataTask
import com.oplus.cardigitalkey.torderen.task.ConfirmDigitalKeySharingTask
import com.oplus.cardigitalkey.torderen.task.ConnectionStateTask
import com.oplus.cardigitalkey.torderen.task.ConsecutiveRkeActionTask
import com.oplus.cardigitalkey.torderen.task.CreateDigitalKeyTask
import com.oplus.cardigitalkey.torderen.task.GetDigitalKeyInfoTask
import com.oplus.cardigitalkey.torderen.task.GetVehicleProfileTask
import com.oplus.cardigitalkey.torderen.task.GrantPermissionTask
import com.oplus.cardigitalkey.torderen.task.TorderenTask
import com.oplus.cardigitalkey.torderen.task.KeyCounterTask
import com.oplus.cardigitalkey.torderen.task.KeyExistsTask
import com.oplus.cardigitalkey.torderen.task.KeyIndexTask
import com.oplus.cardigitalkey.torderen.task.ManageKeyTask
import com.oplus.cardigitalkey.torderen.task.NoOpBleTask
import com.oplus.cardigitalkey.torderen.task.QueryRemoteVehicleStatus
import com.oplus.cardigitalkey.torderen.task.ReadMailBoxTask
import com.oplus.cardigitalkey.torderen.task.RegisterVehicleStatusListenerTask
import com.oplus.cardigitalkey.torderen.task.RegisterVehicleStatusTask
import com.oplus.cardigitalkey.torderen.task.RemoteVehicleControlTask
import com.oplus.cardigitalkey.torderen.task.RequestRkeActionTask
import com.oplus.cardigitalkey.torderen.task.RequestSignatureTask
import com.oplus.cardigitalkey.torderen.task.RequestVehicleProprietaryDataTask
import com.oplus.cardigitalkey.torderen.task.RequestVehicleStatusTask
import com.oplus.cardigitalkey.torderen.task.ServiceStatusTask
import com.oplus.cardigitalkey.torderen.task.SetKeyBleDisabledTask
import com.oplus.cardigitalkey.torderen.task.SetKeyPassiveEntryStatusTask
import com.oplus.cardigitalkey.torderen.task.ShareDigitalKeyTask
import com.oplus.cardigitalkey.torderen.task.SyncKeyInfoTask
import com.oplus.cardigitalkey.torderen.task.TaskType
import com.oplus.cardigitalkey.torderen.task.ResetKeyTask
import com.oplus.cardigitalkey.torderen.task.SubscribeKeyTask
import com.oplus.cardigitalkey.torderen.task.RemoveRkeyTask
import com.oplus.cardigitalkey.torderen.task.UpdateKeyOemDataTask
import com.oplus.cardigitalkey.torderen.task.WriteMailBoxTask
import kotlinx.coroutines.DisposableHandle
import org.torderen.android.digitalkey.DigitalKeyData
import org.torderen.android.digitalkey.IKeyStatusChangeListener
import org.torderen.android.digitalkey.ResultCallback
import org.torderen.android.digitalkey.DataConsumer
import java.io.Serializable
import java.time.LocalDateTime
import kotlin.reflect.KClass

/**
 * Holds no fields, so everything a request needs arrives per call in the Bundle and the callback,
 * and one instance can serve any number of requests. It implements DisposableHandle, but dispose
 * releases nothing.
 */
internal class DigitalKeyFrameworkApi : DisposableHandle {

    private fun Bundle.sessionId(): String = getRequiredString("sessionId")

    private fun Bundle.shareId(): String = getRequiredString("shareId")

    private fun Bundle.shareableKeys(): Int = getRequiredInt("shareableKeys")

    /**
     * The shared key name "status" is read by createSetKeyBleDisabledTask as its disabled flag. A
     * missing key throws instead of defaulting to false.
     */
    private fun Bundle.status(): Boolean = getRequiredBoolean("status")

    /**
     * Optional: an absent or null entry gives null and no exception, unlike the getRequired
     * helpers. createDigitalKey and confirmDigitalKeySharing both pass the result on as it is.
     */
    private fun Bundle.thirdPartyPackageName(): String? = getOptionalString("thirdPartyPackageName")

    /**
     * The same "type" key feeds the mode of setKeyUAEnabled and the keyType of getKeyUAEnabled.
     */
    private fun Bundle.type(): Int = getRequiredInt("type")

    private fun Bundle.value(): String = getRequiredString("value")

    /**
     * valueType becomes the controlCode of RemoteVehicleControlTask.
     */
    private fun Bundle.valueType(): Int = getRequiredInt("valueType")

    /**
     * Required: an absent or null vehicleId aborts createDigitalKey with ApiException.
     */
    private fun Bundle.vehicleId(): ByteArray = getRequiredByteArray("vehicleId")

    /**
     * This is the only byte-array accessor with a fallback. An absent vehicleOemId yields an empty
     * array instead of an exception, so createDigitalKey can proceed without it.
     */
    private fun Bundle.vehicleOemId(): ByteArray = getByteArray("vehicleOemId") ?: ByteArray(0)

    private fun Bundle.vehicleProprietaryData(): String = getRequiredString("vehicleProprietaryData")

    /**
     * Each call wraps the caller's binder in a new VehicleStatusListenerImpl. A missing binder
     * throws before the wrapper is built.
     */
    private fun Bundle.vehicleStatusListener(): VehicleStatusListenerImpl =
        VehicleStatusListenerImpl(
            getRequiredBinder("vehicleStatusListener"),
        )

    private fun Bundle.wirelessCapabilities(): ArrayList<String> = getRequiredStringArrayList("wirelessCapabilities")

    /**
     * Bundle.getInt returns 0 for an absent key, so the value alone cannot tell a missing key from
     * a real 0; the containsKey check does that. Example: a Bundle holding offset=0 returns 0, and
     * one without offset throws ApiException(20000, "offset is null"). A key stored under another
     * type still passes containsKey and yields the 0 default.
     */
    private fun Bundle.getRequiredInt(key: String): Int {
        val value = this.getInt(key)
        if (!this.containsKey(key)) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * The array and object helpers test the value itself for null, because their getters return
     * null for an absent key. An explicitly stored null fails the same way.
     */
    private fun Bundle.getRequiredIntArray(key: String): IntArray {
        val value = this.getIntArray(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * A key that is present but holds a null String counts as missing here.
     */
    private fun Bundle.getRequiredString(key: String): String {
        val value = this.getString(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * Follows the same containsKey pattern as getRequiredInt, because getBoolean returns false for
     * an absent key. An explicit false is accepted.
     */
    private fun Bundle.getRequiredBoolean(key: String): Boolean {
        val value = this.getBoolean(key)
        if (!this.containsKey(key)) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * No check at all: callers get null for both absent and null values.
     */
    private fun Bundle.getOptionalString(key: String): String? {
        return this.getString(key)
    }

    /**
     * Used for listener binders. Only the reference is checked here, not whether the remote
     * process is alive.
     */
    private fun Bundle.getRequiredBinder(key: String): IBinder {
        val value = this.getBinder(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    private fun Bundle.getRequiredByteArray(key: String): ByteArray {
        val value = this.getByteArray(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * Only ctrlInfo goes through this helper.
     */
    private fun Bundle.getRequiredStringArray(key: String): Array<String> {
        val value = this.getStringArray(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * Only wirelessCapabilities goes through this helper.
     */
    private fun Bundle.getRequiredStringArrayList(key: String): ArrayList<String> {
        val value = this.getStringArrayList(key)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    /**
     * The typed getSerializable overload takes a Java class, hence clazz.java. Only endDate uses
     * this helper, with LocalDateTime.
     */
    private fun <T : Serializable> Bundle.getRequiredSerializable(
        key: String,
        clazz: KClass<T>,
    ): T {
        val value = this.getSerializable(key, clazz.java)
        if (value == null) {
            throw ApiException(20000, "$key is null")
        }
        return value
    }

    // === Task factories (grouped) ===
    private fun createGetServiceStatusTask(bundle: android.os.Bundle, callback: ResultCallback<Any?>): TorderenTask {
        // Reads nothing from the bundle, so getServiceStatus never fails on a missing key here.
        return ServiceStatusTask(callback.cast())
    }

    private fun createGetDigitalKeyInfoTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // keyId is optional here: keyIdOrNull passes null when the caller sends none, while the
        // other keyed factories require it.
        return GetDigitalKeyInfoTask(
            keyId = bundle.keyIdOrNull(),
            callback = callback.cast(),
        )
    }

    private fun createRegisterVehicleStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // isRegister is passed straight through as enable. Both keyId and isRegister must be
        // present.
        return RegisterVehicleStatusTask(
            keyId = bundle.keyId(),
            enable = bundle.isRegister(),
            callback = callback.cast(),
        )
    }

    private fun createRequestVehicleProprietaryDataTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // keyId and data are both required byte arrays, read in that order. A bundle missing both
        // therefore reports "keyId is null".
        return RequestVehicleProprietaryDataTask(
            keyId = bundle.keyId(),
            data = bundle.data(),
            callback = callback.cast(),
        )
    }

    private fun createRequestSignatureTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // Same argument shape as requestVehicleProprietaryData: a required keyId and a required
        // data array.
        return RequestSignatureTask(
            keyId = bundle.keyId(),
            data = bundle.data(),
            callback = callback.cast(),
        )
    }

    private fun createQueryVehicleConnectionStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // queryVehicleConnectionStatus maps to BleConnectionCheckTask, which receives only the
        // keyId.
        return BleConnectionCheckTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun notifyKeyStatusChanged(
        binder: IBinder,
        data: DigitalKeyData,
    ) {
        // A listener whose process has died is skipped silently rather than called.
        if (binder.isBinderAlive) {
            // asInterface returns a proxy for a remote binder, or the local object in-process. It
            // is resolved again on every notification.
            val listener = IKeyStatusChangeListener.Stub.asInterface(binder)
            // The event reaches the listener as a Bundle whose single entry "data" holds the
            // DigitalKeyData.
            listener.onNotify(bundleOf("data" to data))
        }
    }

    private fun createSetKeyBleDisabledTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // The "status" boolean becomes disabled. Both true and false are valid; only an absent key
        // fails.
        return SetKeyBleDisabledTask(
            keyId = bundle.keyId(),
            disabled = bundle.status(),
            callback = callback.cast(),
        )
    }

    private fun createSetKeyPassiveEntryStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // passiveEntryStatus is a required boolean, passed through unchanged.
        return SetKeyPassiveEntryStatusTask(
            keyId = bundle.keyId(),
            passiveEntryStatus = bundle.passiveEntryStatus(),
            callback = callback.cast(),
        )
    }

    private fun createGetKeyPassiveEntryStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // getKeyPassiveEntryStatus is served by KeyCounterTask, built from the keyId alone.
        return KeyCounterTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createGetKeyBleAuthStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // getKeyBleAuthStatus is served by ConnectionStateTask, with only the keyId.
        return ConnectionStateTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createCreateDigitalKeyTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // Named arguments are evaluated top to bottom, so the first missing required key names the
        // exception. Example: with friendlyName present and both vehicleOemId and vehicleId
        // absent, the result is "vehicleId is null", because vehicleOemId falls back to an empty
        // array. thirdPartyPackageName may be absent and arrives as null.
        return CreateDigitalKeyTask(
            friendlyName = bundle.friendlyName(),
            vehicleOemId = bundle.vehicleOemId(),
            vehicleId = bundle.vehicleId(),
            sessionId = bundle.sessionId(),
            brandId = bundle.brandId(),
            authedModel = bundle.authedModel(),
            wirelessCapabilities = bundle.wirelessCapabilities(),
            thirdPartyPackageName = bundle.thirdPartyPackageName(),
            callback = callback.cast(),
        )
    }

    private fun createManageKeyTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // action and requestFrom are required strings, read after keyId.
        return ManageKeyTask(
            keyId = bundle.keyId(),
            action = bundle.action(),
            requestFrom = bundle.requestFrom(),
            callback = callback.cast(),
        )
    }

    private fun createShareDigitalKeyTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // shareableKeys feeds keyLevel, and endDate must be a serialized LocalDateTime.
        // ownerSessionId is read last, so its absence is reported only when every earlier key is
        // present.
        return ShareDigitalKeyTask(
            keyId = bundle.keyId(),
            friendlyName = bundle.friendlyName(),
            endDate = bundle.endDate(),
            keyPrivilege = bundle.keyPrivilege(),
            keyLevel = bundle.shareableKeys(),
            ownerSessionId = bundle.ownerSessionId(),
            callback = callback.cast(),
        )
    }

    private fun createNeedBluetoothPairTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // needBluetoothPair maps to CheckKeyDataTask, with only the keyId.
        return CheckKeyDataTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createStartBluetoothPairTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // startBluetoothPair maps to NoOpBleTask, but the bundle must still carry keyId or the
        // request fails.
        return NoOpBleTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createCheckPermissionTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // checkPermission maps to KeyExistsTask, with only the keyId.
        return KeyExistsTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createGrantPermissionTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // grantPermission reads nothing but keyId.
        return GrantPermissionTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createGetKeyBleDisabledTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // getKeyBleDisabled maps to BleDisabledStateTask, with only the keyId.
        return BleDisabledStateTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createConfirmDigitalKeySharingTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // No keyId is read here. authedModel feeds authModel, and the optional
        // thirdPartyPackageName feeds ownerId, which may be null. friendSessionId and shareId are
        // both required.
        return ConfirmDigitalKeySharingTask(
            friendlyName = bundle.friendlyName(),
            friendSessionId = bundle.friendSessionId(),
            shareId = bundle.shareId(),
            brandId = bundle.brandId(),
            wirelessCapabilities = bundle.wirelessCapabilities(),
            authModel = bundle.authedModel(),
            ownerId = bundle.thirdPartyPackageName(),
            callback = callback.cast(),
        )
    }

    private fun createSyncKeyInfoTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // keyStatus is a required Int, so a keyStatus of 0 is accepted while an absent one fails.
        return SyncKeyInfoTask(
            keyId = bundle.keyId(),
            keyStatus = bundle.keyStatus(),
            vehicleProprietaryData = bundle.vehicleProprietaryData(),
            callback = callback.cast(),
        )
    }

    private fun createRemoteVehicleControlTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // valueType supplies controlCode. ctrlInfo must be stored as a String array, not a list;
        // Bundle returns null for a type mismatch, so a list under that key fails here.
        return RemoteVehicleControlTask(
            keyId = bundle.keyId(),
            funcName = bundle.funcName(),
            controlCode = bundle.valueType(),
            value = bundle.value(),
            ctrlInfo = bundle.ctrlInfo(),
            callback = callback.cast(),
        )
    }

    private fun createQueryRemoteVehicleStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // queryRemoteVehicleStatus needs only the keyId.
        return QueryRemoteVehicleStatus(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createGetVehicleProfileTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // getVehicleProfile needs only the keyId.
        return GetVehicleProfileTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createSetKeyUaEnabledTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // setKeyUAEnabled builds UpdateKeyOemDataTask: the "type" Int becomes mode, and
        // "bypassDuration" becomes limitOperationMode.
        return UpdateKeyOemDataTask(
            keyId = bundle.keyId(),
            mode = bundle.type(),
            limitOperationMode = bundle.bypassDuration(),
            callback = callback.cast(),
        )
    }

    private fun createGetKeyUaEnabledTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // getKeyUAEnabled builds KeyIndexTask and reads the same "type" key as the setter, here as
        // keyType.
        return KeyIndexTask(
            keyId = bundle.keyId(),
            keyType = bundle.type(),
            callback = callback.cast(),
        )
    }

    private fun createWriteMailBoxTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // Reads keyId, offset and data in that order. The offset value is passed as the task's
        // keyStatus argument.
        return WriteMailBoxTask(
            keyId = bundle.keyId(),
            keyStatus = bundle.offset(),
            data = bundle.data(),
            callback = callback.cast(),
        )
    }

    private fun createReadMailBoxTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // offset and length are required Ints passed on as given. No range check happens here, so
        // negative or zero values reach the task unchanged.
        return ReadMailBoxTask(
            keyId = bundle.keyId(),
            offset = bundle.offset(),
            length = bundle.length(),
            callback = callback.cast(),
        )
    }

    private fun createRegisterKeyChangeEventListenerTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // The listener consumer is created now, while its binder is fetched from the bundle. The
        // task holds the consumer, and any later event goes through notifyKeyStatusChanged.
        return SubscribeKeyTask(
            keyId = bundle.keyId(),
            listener = bundle.keyStatusChangeListener(),
            callback = callback.cast(),
        )
    }

    private fun createUnregisterKeyChangeEventListenerTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // unregisterKeyChangeEventListener builds ResetKeyTask from the keyId only. No binder is
        // read, so the caller need not resend the listener.
        return ResetKeyTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createRequestRkeActionTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // functionId becomes actionCode, and actionId becomes actionParam.
        return RequestRkeActionTask(
            keyId = bundle.keyId(),
            actionCode = bundle.functionId(),
            actionParam = bundle.actionId(),
            callback = callback.cast(),
        )
    }

    private fun createConsecutiveRkeActionTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // Uses the same functionId and actionId keys as requestRkeAction, with functionId passed
        // as actionType here, plus a required data array.
        return ConsecutiveRkeActionTask(
            keyId = bundle.keyId(),
            actionType = bundle.functionId(),
            actionParam = bundle.actionId(),
            data = bundle.data(),
            callback = callback.cast(),
        )
    }

    private fun createRegisterVehicleStatusListenerTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // The listener binder is wrapped by vehicleStatusListener, which throws if the key is
        // missing.
        return RegisterVehicleStatusListenerTask(
            keyId = bundle.keyId(),
            vehicleStatusListener = bundle.vehicleStatusListener(),
            callback = callback.cast(),
        )
    }

    private fun createUnregisterVehicleStatusListenerTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // unregisterVehicleStatusListener builds RemoveRkeyTask from the keyId alone.
        return RemoveRkeyTask(
            keyId = bundle.keyId(),
            callback = callback.cast(),
        )
    }

    private fun createRequestVehicleStatusTask(
        bundle: android.os.Bundle,
        callback: ResultCallback<Any?>,
    ): TorderenTask {
        // entityIds must be an int array, and requestAll becomes enabled.
        return RequestVehicleStatusTask(
            keyId = bundle.keyId(),
            entityIds = bundle.entityIds(),
            enabled = bundle.requestAll(),
            callback = callback.cast(),
        )
    }

    private fun Bundle.isRegister(): Boolean = getRequiredBoolean("isRegister")

    /**
     * Required by most factories. getDigitalKeyInfo uses keyIdOrNull instead.
     */
    private fun Bundle.keyId(): ByteArray = getRequiredByteArray("keyId")

    private fun Bundle.data(): ByteArray = getRequiredByteArray("data")

    private fun Bundle.bypassDuration(): Int = getRequiredInt("bypassDuration")

    private fun Bundle.funcName(): String = getRequiredString("funcName")

    private fun Bundle.ctrlInfo(): Array<String> = getRequiredStringArray("ctrlInfo")

    /**
     * Returns null instead of throwing when keyId is absent.
     */
    private fun Bundle.keyIdOrNull(): ByteArray? = getByteArray("keyId")

    // The binder is resolved up front; the listener only forwards while it is alive.
    private fun Bundle.keyStatusChangeListener(): DataConsumer {
        val binder = getRequiredBinder("keyStatusChangeListener")
        // The lambda captures both the binder and this DigitalKeyFrameworkApi, because
        // notifyKeyStatusChanged is a member function.
        return DataConsumer { data ->
            notifyKeyStatusChanged(
                binder,
                data,
            )
        }
    }

    /**
     * Shared by readMailBox and writeMailBox.
     */
    private fun Bundle.offset(): Int = getRequiredInt("offset")

    private fun Bundle.requestAll(): Boolean = getRequiredBoolean("requestAll")

    private fun Bundle.requestFrom(): String = getRequiredString("requestFrom")

    private fun Bundle.entityIds(): IntArray = getRequiredIntArray("entityIds")

    private fun Bundle.friendlyName(): String = getRequiredString("friendlyName")

    private fun Bundle.ownerSessionId(): String = getRequiredString("ownerSessionId")

    private fun Bundle.friendSessionId(): String = getRequiredString("friendSessionId")

    private fun Bundle.authedModel(): String = getRequiredString("authedModel")

    private fun Bundle.brandId(): String = getRequiredString("brandId")

    private fun Bundle.length(): Int = getRequiredInt("length")

    private fun Bundle.action(): String = getRequiredString("action")

    private fun Bundle.keyPrivilege(): String = getRequiredString("keyPrivilege")

    /**
     * functionId and actionId are shared by both RKE factories.
     */
    private fun Bundle.functionId(): Int = getRequiredInt("functionId")

    private fun Bundle.actionId(): Int = getRequiredInt("actionId")

    private fun Bundle.passiveEntryStatus(): Boolean = getRequiredBoolean("passiveEntryStatus")

    private fun Bundle.keyStatus(): Int = getRequiredInt("keyStatus")

    /**
     * Read as a Serializable, so the sender must store a LocalDateTime object under endDate.
     */
    private fun Bundle.endDate(): LocalDateTime = getRequiredSerializable("endDate", LocalDateTime::class)
    /**
     * Each register call only stores a factory. Nothing is read from a Bundle until the registry
     * runs that factory for a request. Inside the lambda, this is that request's Bundle, because
     * each create function takes it as its bundle argument. Any ApiException for a missing key is
     * therefore raised per request, inside the factory, and never during registration.
     */
    fun registerTasks(
        context: Context,
        registry: TORDERENApiDigitalKeyFramework.TaskRegistry,
    ) {
        // Registrations that name TaskType.ASYNC set the type explicitly. Those without one take
        // the default declared by register.
        registry.register(
            methodId = "DigitalKeyFramework.getServiceStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGetServiceStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.getDigitalKeyInfo",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGetDigitalKeyInfoTask(this, callback)
            },
        )
        // No taskType is given, so shareDigitalKey runs under register's default type.
        registry.register(
            methodId = "DigitalKeyFramework.shareDigitalKey",
            factory = { callback ->
                createShareDigitalKeyTask(this, callback)
            },
        )
        // Registering and unregistering the key change listener are both ASYNC. The unregister
        // factory reads only keyId.
        registry.register(
            methodId = "DigitalKeyFramework.registerKeyChangeEventListener",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRegisterKeyChangeEventListenerTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.unregisterKeyChangeEventListener",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createUnregisterKeyChangeEventListenerTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.requestRkeAction",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRequestRkeActionTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.consecutiveRkeAction",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createConsecutiveRkeActionTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.registerVehicleStatusListener",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRegisterVehicleStatusListenerTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.unregisterVehicleStatusListener",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createUnregisterVehicleStatusListenerTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.requestVehicleStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRequestVehicleStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.registerVehicleStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRegisterVehicleStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.requestVehicleProprietaryData",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createRequestVehicleProprietaryDataTask(this, callback)
            },
        )
        // requestSignature omits taskType, unlike requestVehicleProprietaryData just above, though
        // both build their tasks from keyId and data.
        registry.register(
            methodId = "DigitalKeyFramework.requestSignature",
            factory = { callback ->
                createRequestSignatureTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.queryVehicleConnectionStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createQueryVehicleConnectionStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.setKeyBleDisabled",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createSetKeyBleDisabledTask(this, callback)
            },
        )
        // setKeyPassiveEntryStatus and getKeyPassiveEntryStatus both use the default type.
        registry.register(
            methodId = "DigitalKeyFramework.setKeyPassiveEntryStatus",
            factory = { callback ->
                createSetKeyPassiveEntryStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.getKeyPassiveEntryStatus",
            factory = { callback ->
                createGetKeyPassiveEntryStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.getKeyBleAuthStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGetKeyBleAuthStatusTask(this, callback)
            },
        )
        // createDigitalKey and manageKey also take the default type.
        registry.register(
            methodId = "DigitalKeyFramework.createDigitalKey",
            factory = { callback ->
                createCreateDigitalKeyTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.manageKey",
            factory = { callback ->
                createManageKeyTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.needBluetoothPair",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createNeedBluetoothPairTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.startBluetoothPair",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createStartBluetoothPairTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.checkPermission",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createCheckPermissionTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.grantPermission",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGrantPermissionTask(this, callback)
            },
        )
        // getKeyBleDisabled uses the default type, while setKeyBleDisabled is ASYNC.
        registry.register(
            methodId = "DigitalKeyFramework.getKeyBleDisabled",
            factory = { callback ->
                createGetKeyBleDisabledTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.confirmDigitalKeySharing",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createConfirmDigitalKeySharingTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.syncKeyInfo",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createSyncKeyInfoTask(this, callback)
            },
        )
        // remoteVehicleControl uses the default type, while queryRemoteVehicleStatus is ASYNC.
        registry.register(
            methodId = "DigitalKeyFramework.remoteVehicleControl",
            factory = { callback ->
                createRemoteVehicleControlTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.queryRemoteVehicleStatus",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createQueryRemoteVehicleStatusTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.getVehicleProfile",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGetVehicleProfileTask(this, callback)
            },
        )
        // setKeyUAEnabled and getKeyUAEnabled read the same "type" key with different meanings.
        registry.register(
            methodId = "DigitalKeyFramework.setKeyUAEnabled",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createSetKeyUaEnabledTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.getKeyUAEnabled",
            taskType = TaskType.ASYNC,
            factory = { callback ->
                createGetKeyUaEnabledTask(this, callback)
            },
        )
        // Both mailbox methods use the default type.
        registry.register(
            methodId = "DigitalKeyFramework.writeMailBox",
            factory = { callback ->
                createWriteMailBoxTask(this, callback)
            },
        )
        registry.register(
            methodId = "DigitalKeyFramework.readMailBox",
            factory = { callback ->
                createReadMailBoxTask(this, callback)
            },
        )
    }

    /**
     * The class holds no fields, so there is nothing to reset. Factories already handed to the
     * registry are not affected by this call.
     */
    override fun dispose() {
        // No resources to release.
    }

    /**
     * The router hands every factory one callback for any result type; each task reports its own
     * type through it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ResultCallback<Any?>.cast(): ResultCallback<T> = this as ResultCallback<T>
}
