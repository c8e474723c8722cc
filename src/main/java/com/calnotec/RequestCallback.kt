/*
 * Merges concurrent asynchronous requests that share a methodId, so one underlying call serves
 * every caller waiting on it. executeAsync hands off to the scheduler executor, where
 * executeAsyncImpl records a start time and queues the caller's callback. It launches the request
 * on the pool only when none is in flight for that id. Completion returns through a per-request
 * RequestFinishCallback, hops back onto the scheduler executor, and dispatchResponse fans it out
 * to each queued callback and then clears that id's state. There is no timer: a request older than
 * timeoutMillis is failed only when the next call for the same id arrives.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

/**
 * 按methodId合并同时发起的异步请求，结果分发给所有等待的callback
 */
class RequestCallback(private val tag: String, private val baseAppId: String) {
    private var timeoutMillis: Long = 30000 //超时时间

    fun getTimeoutMillis() = timeoutMillis
    /**
     * Start time of the in-flight request per methodId; a missing entry means the id is idle.
     */
    private val lastStartTimes = HashMap<String, Long?>()
    /**
     * Callers waiting for the current request of each methodId, in the order they joined.
     */
    private val pendingCallbacks = HashMap<String, ArrayList<AcInnerCallbackWrapper>>()

    //只用返回对象，错误类型全部放到AcApiResponse中，所以可以不用设置泛型
    private val timeoutCallbacks = HashMap<String, AcCallback<Any?>?>()

    fun setTimeoutMillis(timeoutMillis: Long) {
        this.timeoutMillis = timeoutMillis
    }

    private fun <T : Any> executeAsyncImpl(
        methodId: String,
        traceId: String,
        callback: AcCallback<AcApiResponse<T>>,
        run: (AcCallback<Any?>) -> Unit
    ) {
        val currentTime = System.currentTimeMillis()
        var tmpLastStartTime = lastStartTimes[methodId]
        // On the first call for an id, the previous start counts as 0 (idle), and now becomes the
        // recorded start.
        tmpLastStartTime ?: kotlin.run { // the stdlib run, not the parameter run
            tmpLastStartTime = 0
            lastStartTimes[methodId] = currentTime
        }

        // A stored start time above 0 means a request is already in flight for this id.
        var isExecuting = tmpLastStartTime!! > 0

        //能运行到这里的可能：
        //1.一次调用触发 2.连续调用中触发 3.TIMEOUT以后第二次调用触发
        if ((isExecuting && (currentTime - tmpLastStartTime!!) > timeoutMillis)
            || tmpLastStartTime!! > currentTime
        ) {
            // With a 30000 ms timeout, a start at 1000 and a call at 32000 give 31000 > 30000, so
            // the old request is failed. A start time later than now is handled the same way.
            AcLogUtil.e(tag, "onAsyncTimeout, methodId: $methodId, appId: $baseAppId")

            // The timeout is delivered here, so the waiting callbacks get it before this call
            // starts a new request.
            timeoutCallbacks.remove(methodId)?.run {
                ResponseEnum.ERROR_REQUEST_TIMEOUT.also {
                    AcApiResponse<Any>(it.code, it.remark)
                        .let { response ->
                        dispatchResponse(methodId, response)
                    }
                }
            }

            //reset
            lastStartTimes[methodId] = currentTime
            // dispatchResponse removed the start time, so it is set again above, and this call
            // goes on to launch a fresh request.
            isExecuting = false
        }

        AcLogUtil.i(
            tag,
            "executeAsyncImpl $methodId , isExecuting: $isExecuting, appId: $baseAppId, traceId: $traceId"
        )

        // The unchecked cast lets callbacks with different T share one list.
        val innerCallback = AcInnerCallbackWrapper(traceId, callback as AcCallback<Any?>)
        pendingCallbacks[methodId]?.run {
            add(innerCallback)
        } ?: kotlin.run {
            pendingCallbacks[methodId] = ArrayList<AcInnerCallbackWrapper>().apply {
                add(innerCallback)
            }
        }

        // A caller joining a running request only waits for that request's shared result.
        if (isExecuting) {
            return
        }
        // The request gets RequestFinishCallback, so a finished request is dispatched only while
        // its callback is still the current one for this methodId.
        RequestFinishCallback(traceId, methodId).also { callback ->
            timeoutCallbacks[methodId] = callback
            // The request body runs on the pool, off the scheduler thread.
            TaskRunner.dispatcher.runOnPool {
                AcLogUtil.i(tag, "executeAsyncImpl $methodId on ${Thread.currentThread().id}, appId: $baseAppId")
                run(callback)
            }
        }
    }

    fun <T : Any> executeAsync(
        methodId: String,
        traceId: String,
        callback: AcCallback<AcApiResponse<T>>,
        run: (AcCallback<Any?>) -> Unit
    ) {
        AcLogUtil.i(tag, "executeAsync $methodId , appId: $baseAppId, traceId: $traceId")

        // All map reads and writes happen inside schedulerExecutor tasks.
        TaskRunner.schedulerExecutor.execute {
            executeAsyncImpl(methodId, traceId, callback, run)
        }
    }

    private fun onRequestFinish(traceId: String, methodId: String, response: Any?, callback: AcCallback<Any?>) {
        AcLogUtil.i(
            tag,
            "requestFinish response traceId:$traceId $methodId on ${Thread.currentThread().id}" +
                    ",appId: $baseAppId}"
        )
        TaskRunner.schedulerExecutor.execute {
            // The identity check drops a late result from a request that a timeout has replaced or
            // cleared.
            if (timeoutCallbacks[methodId] === callback) {
                dispatchResponse(methodId, response)
            }
        }
    }

    private fun dispatchResponse(methodId: String, response: Any?) {
        // The response must be an AcApiResponse, or this cast throws.
        response as AcApiResponse<*>
        AcLogUtil.i(
            tag,
            "requestFinishImpl response $methodId on ${Thread.currentThread().id}" +
                    ", code: ${response.code}" +
                    ", appId: $baseAppId" +
                    ", size: ${pendingCallbacks[methodId]?.size}"
        )
        // The list is removed before the callbacks run, so callers that join later start a new
        // request.
        pendingCallbacks.remove(methodId)?.run {
            for (pendingCallback in this) {
                AcLogUtil.i(tag, "requestFinishImpl callback traceId: ${pendingCallback.traceId}")
                TaskRunner.callbackExecutor.execute {
                    AcLogUtil.i(tag, "runOnSchedulerCallBackThread callback call traceId: ${pendingCallback.traceId}")
                    pendingCallback.callback.run {
                        call(response)
                    }
                }
            }
        }
        // Clearing both entries leaves the id idle for the next call.
        timeoutCallbacks.remove(methodId)
        lastStartTimes.remove(methodId)
    }

    /**
     * There is one instance per launched request, and its identity marks which request is current.
     */
    private inner class RequestFinishCallback(private val traceId: String, private val methodId: String) : AcCallback<Any?> {
        override fun call(response: Any?) {
            onRequestFinish(traceId, methodId, response, this)
        }
    }
}
