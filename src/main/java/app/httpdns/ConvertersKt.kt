/*
 * Adapts the DNS extension's public types to the internal client. The environment and log level
 * get enum mappings, a DnsRequestHandler becomes an Interceptor that routes each request through
 * it, and a DnsLogger becomes a LogHook that forwards log calls to it. The adapters capture their
 * receiver and keep no other state.
 */
package app.httpdns

import com.heytap.common.LogLevel
import com.heytap.httpdns.env.ApiEnv
import com.heytap.httpdns.webkit.extension.util.DnsEnv
import com.heytap.httpdns.webkit.extension.util.DnsLogLevel
import com.heytap.nearx.net.b_2
import com.heytap.nearx.net.c_2
import dnsapi.DnsLogger
import dnsapi.DnsRequest
import dnsapi.DnsRequestHandler
import logging.ActivityStarter
import net.client.Interceptor

fun DnsEnv.toApiEnv(): ApiEnv {
    // The when has no else, so a new DnsEnv constant will not compile until it gets a mapping
    // here.
    return when (this) {
        DnsEnv.RELEASE -> ApiEnv.RELEASE
        DnsEnv.TEST -> ApiEnv.TEST
        DnsEnv.DEV -> ApiEnv.DEV
    }
}

fun DnsLogLevel.toLogLevel(): LogLevel {

    return when (this) {
        DnsLogLevel.LEVEL_VERBOSE -> LogLevel.LEVEL_VERBOSE
        DnsLogLevel.LEVEL_DEBUG -> LogLevel.LEVEL_DEBUG
        DnsLogLevel.LEVEL_INFO -> LogLevel.LEVEL_INFO
        DnsLogLevel.LEVEL_WARNING -> LogLevel.LEVEL_WARNING
        DnsLogLevel.LEVEL_ERROR -> LogLevel.LEVEL_ERROR
        DnsLogLevel.LEVEL_NONE -> LogLevel.LEVEL_NONE
    }
}

fun DnsRequestHandler.toDnsAdapter(): Interceptor {
    return object : Interceptor {
        override fun proceed(request: b_2): c_2 {
            // The incoming b_2 is wrapped in a DnsRequest, handled, and turned back into a
            // response with toResponse. Exceptions from the handler reach the caller.
            return this@toDnsAdapter.handle(DnsRequest(request)).toResponse()
        }
    }
}

fun DnsLogger.toLoggerAdapter(): ActivityStarter.LogHook {
    return object : ActivityStarter.LogHook {
        override fun error(
            tag: String,
            msg: String,
            t: Throwable?,
            vararg ts: Any?,
        ): Boolean {
            // Every hook method drops the vararg ts, passes only tag, message and throwable to the
            // DnsLogger, and returns its Boolean unchanged.
            return this@toLoggerAdapter.e(tag, msg, t)
        }

        override fun verbose(
            tag: String,
            msg: String,
            t: Throwable?,
            vararg ts: Any?,
        ): Boolean {
            return this@toLoggerAdapter.v(tag, msg, t)
        }

        override fun info(
            tag: String,
            msg: String,
            t: Throwable?,
            vararg ts: Any?,
        ): Boolean {
            return this@toLoggerAdapter.i(tag, msg, t)
        }

        override fun debug(
            tag: String,
            msg: String,
            t: Throwable?,
            vararg ts: Any?,
        ): Boolean {
            return this@toLoggerAdapter.d(tag, msg, t)
        }

        override fun warn(
            tag: String,
            msg: String,
            t: Throwable?,
            vararg ts: Any?,
        ): Boolean {
            return this@toLoggerAdapter.w(tag, msg, t)
        }
    }
}
