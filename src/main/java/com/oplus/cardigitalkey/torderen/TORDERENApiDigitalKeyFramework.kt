/*
 * Routes digital-key method calls, whether made in-process or over Binder, to task factories
 * registered by name. Callers must first run initialize: it sets a flag with compare-and-set,
 * starts each helper, starts the task-processing job and has the dispatcher register its methods
 * into the TaskRouter. Both entry points refuse work until that flag is set. They record in a
 * thread-local whether the call came from this process. The router then names the caller, finds
 * the factory, checks permission and hands the built task to the task manager, while dispose
 * undoes setup.
 */
package com.oplus.cardigitalkey.torderen

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyUAManager
import com.oplus.cardigitalkey.torderen.ble.DataProcessManager
import com.oplus.cardigitalkey.torderen.ble.OAFBleScanManager
import com.oplus.cardigitalkey.torderen.ble.rke.VehicleStatusObservableManager
import com.oplus.cardigitalkey.torderen.core.CallerInfo
import com.oplus.cardigitalkey.torderen.core.disposeWorkScope
import com.oplus.cardigitalkey.torderen.core.getTaskWorkScope
import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.torderen.task.TORDERENTaskManager
import com.oplus.cardigitalkey.torderen.task.TorderenTask
import com.oplus.cardigitalkey.torderen.task.TaskType
import com.oplus.cardigitalkey.torderen.task.createRequest
import com.oplus.cardigitalkey.torderen.task.reportException
import com.oplus.cardigitalkey.torderen.task.reportThrowable
import com.oplus.cardigitalkey.torderen.task.toClientCallback
import com.oplus.cardigitalkey.utils.AppSignatureVerifier
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.concurrent.getOrSet
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.KeyManagerBase
import org.torderen.android.digitalkey.KeyRequestService
import org.torderen.android.digitalkey.ResultCallback

@SuppressLint("StaticFieldLeak")
object TORDERENApiDigitalKeyFramework : KeyManagerBase(), KeyRequestService, DisposableHandle {
    private const val TAG = "TORDERENApiDigitalKeyFramework"
    private lateinit var context: Application
    /**
     * Gates execute and request. It is set only by the compare-and-set in initialize and cleared
     * by dispose or by a failed initialize.
     */
    private val initialized = MutableStateFlow(false)
    private val apiDigitalKeyFrameworkDispatcher by lazy { DigitalKeyFrameworkApi() }
    /**
     * Holds the job returned by syncProcessingTasks. TaskRouter.request replaces it when it is
     * null or no longer active, and dispose cancels it.
     */
    private val taskJobState = MutableStateFlow<Job?>(null)

    /**
     * True when the current thread entered through execute (in-process) and false when it came
     * through request (Binder). Both entry points set it on every call, because a reused thread
     * could otherwise keep a stale value.
     */
    private val threadLocal: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    override fun dispose() {
        Logger2.d(TAG, "dispose ${initialized.value}")
        // The flag is cleared before teardown, so calls that arrive during dispose get
        // "uninitialized". A second dispose without a new initialize returns here and does
        // nothing.
        if (initialized.value) initialized.value = false else {
            Logger2.w(TAG, "dispose: not initialized, skip")
            return
        }
        taskJobState.value?.cancel()
        taskJobState.value = null
        disposeWorkScope()
        apiDigitalKeyFrameworkDispatcher.dispose()
        VehicleStatusObservableManager.dispose()
        BroadcastUtils.unregister(AppUtil.getAppContext())
        // Helpers are disposed in the order they were added, after the task job and work scope are
        // gone.
        initializers.forEach { it.dispose() }
    }

    /**
     * Builds the task of one method from the request Bundle (the receiver); any argument error
     * throws ApiException.
     */
    fun interface TaskFactory<T> {
        @Throws(RemoteException::class, ApiException::class)
        fun create(params: Bundle, clientCallback: ResultCallback<T>): TorderenTask
    }

    /**
     * Helpers listed in initializers: initialize calls initialize on each one, and dispose calls
     * dispose on each one.
     */
    interface ApiInitializer : DisposableHandle {
        fun initialize(context: Context)
    }

    interface TaskRegistry {
        /**
         * The returned handle removes the registration by its method name.
         */
        fun <T> register(method: String, taskType: TaskType = TaskType.SYNC, taskFactory: TaskFactory<T>): DisposableHandle

        /** The form the method table uses: a Bundle-receiver lambda taking the callback. */
        fun register(
            methodId: String,
            taskType: TaskType = TaskType.SYNC,
            factory: Bundle.(callback: ResultCallback<Any?>) -> TorderenTask
        ): DisposableHandle = register(methodId, taskType, TaskFactory<Any?> { params, cb -> params.factory(cb) })
    }


    private data class TaskFactoryInfo<T>(
        val method: String,
        val taskType: TaskType,
        val taskFactory: TaskFactory<T>
    )

    /**
     * Kept in insertion order, which is the order initialize starts the helpers and dispose stops
     * them.
     */
    private val initializers = ArrayList<ApiInitializer>()

    init {
        initializers.add(OAFBleScanManager)
        initializers.add(DataProcessManager)
        initializers.add(VehicleStatusObservableManager)
        initializers.add(SEServiceManager)
    }

    fun initialize(context: Context) {
        Logger2.d(TAG, "initialize ${initialized.value}")
        // The compare-and-set lets only the first caller run setup. A failure inside is logged,
        // and the flag is cleared so setup can run again.
        if (initialized.compareAndSet(false, true).not()) return
        kotlin.runCatching {
            initializers.forEach { it.initialize(context) }
            // applicationContext must be an Application. Otherwise the cast throws inside
            // runCatching and the flag is reset, after the helpers above have already been
            // started.
            this.context = context.applicationContext as Application
            taskJobState.value = TORDERENTaskManager.syncProcessingTasks()
            // Registration needs taskRouter to exist and uses it before any request can pass the
            // initialized check.
            apiDigitalKeyFrameworkDispatcher.registerTasks(context, taskRouter)
            BroadcastUtils.register(context.applicationContext)
            CarKeyUAManager.getOrCreateInstance(context)
        }.exceptionOrNull()?.let {
            Logger2.e(TAG, "initialize error: $it")
            initialized.value = false
        }
    }

    private class TaskRouter : TaskRegistry, DisposableHandle, KeyRequestService {
        /**
         * Keyed by method name, so registering the same name again replaces the earlier entry. Any
         * handle for that name removes whichever entry currently holds it.
         */
        private val taskFactories = HashMap<String, TaskFactoryInfo<*>>()

        /**
         * 是否有调用权限
         */
        private fun hasPermission(context: Context, callerInfo: CallerInfo): Boolean {
            if (callerInfo.self) return true
            val packageName = callerInfo.packageName
            if (AppSignatureVerifier.isSystemUidPackage(packageName)) return true
            if (CarKeyConfigureManager.hasPermission(
                    context,
                    "com.oppo.permission.safe.BLUETOOTH",
                    packageName
                )
            ) {
                return true
            }
            if (!permissionMethods.contains(callerInfo.method)) {
                return AppSignatureVerifier.isKnownSigner(context, packageName)
            }
            return false
        }

        private fun removeTaskFactory(method: String) {
            taskFactories.remove(method)
        }

        override fun dispose() {
            taskFactories.clear()
        }

        override fun <T> register(
            method: String,
            taskType: TaskType,
            taskFactory: TaskFactory<T>
        ): DisposableHandle {
            taskFactories[method] = TaskFactoryInfo(method, taskType, taskFactory)
            return DisposableHandle { removeTaskFactory(method) }
        }

        override fun request(
            method: String,
            params: Bundle,
            callback: IDigitalKeyCallback
        ) {
            // In-process calls are attributed to this app's own package, and Binder calls to the
            // package of the calling uid.
            val selfCall = threadLocal.getOrSet { false }
            val packageName = if (selfCall) {
                context.packageName
            } else {
                val uid = Binder.getCallingUid()
                // Binder calls are named by their calling uid. If the uid has no package name,
                // the request is denied.
                context.packageManager.getNameForUid(uid) ?: run {
                    Logger2.e(TAG, "uid $uid has no package name, permission deny")
                    callback.reportThrowable(ApiException(20021, "No interface permission"))
                    return
                }
            }
            val taskInfo = (taskFactories[method] as? TaskFactoryInfo<*>)
            Logger2.d(TAG, "request self = $selfCall, packageName = $packageName -> $method")
            // An unknown method is rejected with 20011 before any permission check, so even a
            // caller without permission learns that the method is missing.
            if (taskInfo == null) {
                callback.reportThrowable(ApiException(20011, "$method Not implemented"))
                Logger2.e(TAG, "$method Not implemented")
                return
            }
            // Any throwable raised while building the request, checking permission, creating the
            // task or executing it is sent to the client callback instead of propagating to the
            // Binder caller.
            runCatching {
                val request = createRequest(method, selfCall, packageName, taskInfo.taskType)
                if (!hasPermission(context, request)) {
                    Logger2.e(TAG, "packageName $packageName permission deny")
                    throw ApiException(20021, "No interface permission")
                }
                val task = taskInfo.taskFactory.create(
                    params,
                    callback.toClientCallback(getTaskWorkScope(), selfCall)
                )
                // Restarts the processing job if it is missing or finished. If the replacement is
                // still null or inactive, this only logs, and the task is submitted anyway.
                taskJobState.updateAndGet {
                    if (it == null || !it.isActive) {
                        TORDERENTaskManager.syncProcessingTasks()
                    } else {
                        it
                    }
                }.also { job ->
                    if (job == null || !job.isActive) {
                        Logger2.e(TAG, "taskJob active is false")
                    }
                }
                TORDERENTaskManager.executeTask(context, request, task)
            }.exceptionOrNull()?.let(callback::reportThrowable)
        }
    }

    /**
     * Methods that a caller without the BLUETOOTH permission cannot reach through a known
     * signature. Only self, system-uid or permission-holding callers may use them.
     */
    private val permissionMethods = hashSetOf(
        "DigitalKeyFramework.startBluetoothPair",
        "DigitalKeyFramework.needBluetoothPair",
        "DigitalKeyFramework.manageKey",
        "DigitalKeyFramework.createDigitalKey",
        "DigitalKeyFramework.remoteVehicleControl",
        "DigitalKeyFramework.queryRemoteVehicleStatus",
        "DigitalKeyFramework.getVehicleProfile",
    )


    private val taskRouter = TaskRouter()
    /**
     * In-process entry point. It marks the thread as a self-call and then hands the router to the
     * action, which runs on this same thread and so sees the flag.
     */
    override fun execute(digitalKeyCallback: ResultCallback<*>, callback: KeyManagerBase.RequestAction) {
        if (initialized.value) {
            threadLocal.set(true)
            callback.invoke(taskRouter)
        } else {
            digitalKeyCallback.reportException(ApiException(-1, "uninitialized"))
        }
    }

    override fun request(
        method: String,
        params: Bundle,
        callback: IDigitalKeyCallback
    ) {
        if (initialized.value) {
            // Marks the thread as a Binder call so the router resolves the caller from
            // Binder.getCallingUid.
            threadLocal.set(false)
            taskRouter.request(method, params, callback)
        } else {
            callback.reportThrowable(ApiException(-1, "uninitialized"))
        }
    }
}
