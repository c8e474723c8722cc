/*
 * Turns an optional configuration into a HeyCenter. It builds a logger, pairs the Resolver,
 * Interceptor, AppCredentials, SessionProvider and HttpDnsService class keys with instances, opens
 * shared preferences and a DAO, and builds an HttpDnsCore from them. A null config, or a throw
 * while opening the preferences, yields null instead of a center. The user agent and a
 * NoopListener are applied only after the core exists.
 */
package app.httpdns

import android.content.Context
import com.heytap.common.manager.ApkInfo
import com.heytap.common.manager.ProcessProperties
import com.heytap.common.util.e_2
import com.heytap.common.util.i_2
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.webkit.extension.api.b_2
import com.heytap.nearx.taphttp.core.HeyCenter
import logging.ActivityStarter
import net.client.AppCredentials
import net.client.CenterListener
import net.client.HttpDnsService
import net.client.Interceptor
import net.client.Resolver
import net.client.SessionProvider
import net.client.UserAgentInstaller
import java.util.Locale

object HttpDnsFactory {

    fun create(context: Context, config: b_2?): HeyCenter? {
        return when {
            config == null -> {
                null
            }

            else -> {
                val minLevel = config.g.toLogLevel()
                val logger = ActivityStarter(minLevel)
                // config.g sets the minimum level; config.h, if non-null, is wrapped with
                // toLoggerAdapter and set as the logger's hook.
                config.h?.let { dnsLogger ->
                    logger.setLogHook(dnsLogger.toLoggerAdapter())
                }

                HeyCenter(context, logger).apply {
                    // The Resolver and AppCredentials keys always get an instance, but the
                    // Interceptor key gets one only when config.d is non-null.
                    HeyCenter.k.apply {
                        a(Resolver::class.java, HttpDnsResolver())
                        config.d?.also { dnsAdapter ->
                            a(Interceptor::class.java, dnsAdapter.toDnsAdapter())
                        }
                        a(AppCredentials::class.java, ApkInfo(context, logger))
                    }

                    l(SessionProvider::class.java, com.heytap.common.manager.a_2(
                        context,
                        logger,
                        config.b,
                        config.i
                    ))

                    // A non-blank config.a gets an underscore prefix, so "main" gives "_main"; a
                    // null or blank value gives an empty string.
                    val processName = config.a
                        ?.takeIf { it.isNotBlank() }
                        ?.let { "_$it" }
                        .orEmpty()

                    // The same config.a is used without the prefix, so "main" stays "main" and
                    // null or blank gives an empty string.
                    val appId = config.a?.takeIf { it.isNotBlank() }.orEmpty()

                    val processProperties = ProcessProperties(context, logger, appId)

                    val preferences = try {
                        context.getSharedPreferences(
                            processProperties.f(),
                            Context.MODE_PRIVATE
                        )
                    } catch (e: Throwable) {
                        logger.d(
                            "HeyTap init",
                            e_2.c(e.message)
                        )

                        // apply takes an inline lambda, so this returns null from create itself
                        // and nothing after this point is built.
                        return null
                    }

                    val httpDnsDao = HttpDnsDao.a(
                        context,
                        logger,
                        processProperties.g(),
                        processName
                    )

                    // The environment uses config.c upper-cased in the default locale, while
                    // HttpDnsConfig receives config.c unchanged. Its appId is looked up with the
                    // AppCredentials key, which was given an ApkInfo earlier in this block.
                    val statistics = HttpDnsCore(
                        this,
                        com.heytap.httpdns.env.b_2(
                            config.f.toApiEnv(),
                            config.c.uppercase(Locale.getDefault())
                        ),
                        HttpDnsConfig(
                            true,
                            config.c,
                            e_2.c(
                                HeyCenter.k
                                    .c(AppCredentials::class.java)
                                    ?.appId
                            ),
                            true,
                            config.e
                        ),
                        com.heytap.httpdns.allnetHttpDns.a_2(false, ""),
                        httpDnsDao,
                        preferences,
                        null,
                        null
                    )

                    if (i_2.a.a())
                        statistics.i()

                    this.l(HttpDnsService::class.java, statistics)
                }.apply {
                    UserAgentInstaller.installUserAgent(this, HttpDnsVersion.getUserAgent())
                    d(NoopListener())
                }
            }
        }
    }

    private class NoopListener : CenterListener
}
