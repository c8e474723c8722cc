/*
 * Builds and wires the HTTP DNS components around a HeyCenter and serves as its DnsProvider. The
 * constructor creates a DeviceResource first, because every later logic object takes it. It then
 * builds the server host manager and the white-list logic, and builds the combined-DNS,
 * domain-unit and IP-service logic only when a DNS mode is enabled. Refresh handlers are
 * registered with HeyCenter. A process-wide TaskQueue is held in the companion object, separate
 * from any instance.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import api.ActivityStarter
import api.BootstrapRequest
import api.DnsProvider
import net.client.SessionProvider
import com.heytap.httpdns.allnetHttpDns.AllnetDnsConfig
import com.heytap.httpdns.allnetHttpDns.AllnetHttpDnsLogic
import com.heytap.httpdns.command.GlsbHandler
import com.heytap.httpdns.dns.DnsCombineLogic
import com.heytap.httpdns.dns.DnsCombineLogicRefresh
import com.heytap.httpdns.dnsList.DnsIPServiceLogic
import com.heytap.httpdns.domainUnit.DomainUnitLogic
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.EnvVar
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.DnsServerHostGet
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.whilteList.DomainWhiteLogic
import com.heytap.httpdns.whilteList.DomainWhiteLogicRefresh
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.StatHandler
import extension.ClientExtension
import task.TaskQueue
import java.util.concurrent.ExecutorService

class HttpDnsCore(
    private val heyCenter: HeyCenter,
    private val envVar: EnvVar,
    private val httpDnsConfig: HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    extension: ClientExtension?,
    private val executor: ExecutorService?
) : DnsProvider {

    /**
     * Assigned once in init; the private setter keeps outside code from replacing it.
     */
    var serverHostManager: ServerHostManager
        private set

    val deviceResource: DeviceResource

    val domainWhiteLogic: DomainWhiteLogic

    /**
     * These three stay null unless enableHttpDns or allnet is enabled, so callers must handle
     * null.
     */
    private var dnsCombineLogic: DnsCombineLogic? = null
    private var domainUnitLogic: DomainUnitLogic? = null
    private var dnsIPServiceLogic: DnsIPServiceLogic? = null

    init {
        // The !! throws during construction if HeyCenter has no SessionProvider registered, while
        // a missing StatHandler is passed on as null.
        val sessionProvider = heyCenter.getComponent(SessionProvider::class.java)!!
        val statistics = heyCenter.getComponent(StatHandler::class.java)
        deviceResource = DeviceResource(
            heyCenter.context,
            heyCenter.logger,
            spConfig,
            sessionProvider,
            executor ?: HeyCenter.defaultExecutor()
        )

        serverHostManager = ServerHostManager(
            envVar,
            httpDnsConfig,
            deviceResource,
            dnsDao,
            statistics
        )

        // Passing this lazy value to DomainWhiteLogic below reads it, so the client is built at
        // that point, and DnsCombineLogic receives the same instance.
        val serverClient by lazy {
            DnsServerClient(
                envVar,
                deviceResource.logger,
                null,
                DnsServerHostGet.create(envVar, serverHostManager),
                deviceResource
            )
        }

        domainWhiteLogic = DomainWhiteLogic(
            envVar,
            httpDnsConfig,
            deviceResource,
            dnsDao,
            serverClient,
            statistics
        )

        // Runs on the IO executor, so the constructor can return before the inner white list has
        // been added.
        deviceResource.ioExecutor.execute {
            domainWhiteLogic.addWhiteList(httpDnsConfig.getInnerWhiteList())
        }

        heyCenter.registerHandler(DomainWhiteLogicRefresh(domainWhiteLogic, heyCenter.logger))

        // Either flag alone is enough, so allnet-only setups still get the combine, unit and
        // IP-service logic.
        if (httpDnsConfig.enableHttpDns || allnetDnsConfig.enable) {

            val dnsCombine = DnsCombineLogic(
                envVar,
                httpDnsConfig,
                deviceResource,
                dnsDao,
                serverClient,
                statistics
            )

            // allnet
            AllnetHttpDnsLogic.setEnv(envVar.env)

            // The refresh handler is given both flags and extDns, so it can tell which DNS sources
            // are active.
            heyCenter.registerHandler(
                DnsCombineLogicRefresh(
                    dnsCombine,
                    heyCenter.logger,
                    httpDnsConfig.enableHttpDns,
                    allnetDnsConfig.enable,
                    allnetDnsConfig.extDns,
                )
            )

            dnsCombineLogic = dnsCombine

            domainUnitLogic = DomainUnitLogic(
                httpDnsConfig,
                deviceResource,
                dnsDao,
                statistics
            )

            dnsIPServiceLogic = DnsIPServiceLogic(
                httpDnsConfig,
                deviceResource,
                dnsDao
            )
        }

        // Kept apart from the block above: allnet SDK setup needs its app credentials and happens
        // only when allnet itself is enabled.
        if (allnetDnsConfig.enable) {
            AllnetHttpDnsLogic.init(
                deviceResource.context,
                allnetDnsConfig.appId,
                allnetDnsConfig.appKey,
                allnetDnsConfig.appSecret,
                executor ?: HeyCenter.defaultExecutor(),
                deviceResource
            )
        }

        heyCenter.registerActivityStarter(object : ActivityStarter {

        })

        heyCenter.registerBootstrapRequest(object : BootstrapRequest {

        })
    }

    private val glsbHandler by lazy {
        GlsbHandler(this)
    }

    /**
     * Delegates to the white-list logic, with no check here of whether a refresh is due.
     */
    fun refreshWhiteList() {
        domainWhiteLogic.updateWhiteList()
    }



    companion object {

        @Volatile
        private var instance: TaskQueue<String>? = null

        /**
         * Uses double-checked locking, so the executor from the first call that creates a queue is
         * kept. Executors passed on later calls are ignored. If create returns null, the next call
         * tries again.
         */
        fun getInstance(executor: ExecutorService): TaskQueue<String>? {
            if (instance == null) {
                synchronized(HttpDnsCore::class.java) {
                    if (instance == null) {
                        instance = TaskQueue.create(executor)
                    }
                }
            }
            return instance
        }

    }
}
