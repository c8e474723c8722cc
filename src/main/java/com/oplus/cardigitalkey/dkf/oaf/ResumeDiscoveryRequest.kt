/*
 * Function object that resumes discovery for one key id on the DiscoveryClient it is given. It
 * uses the type built by manager.joinWithDash and returns the service's code as is.
 */
package com.oplus.cardigitalkey.dkf.oaf

import com.heytap.accessory.plugin.discovery.DiscoveryClient

class ResumeDiscoveryRequest(
    private val manager: OplusDiscoverManager,
    private val type: String,
    private val appId: String,
    private val keyId: String
) : (DiscoveryClient) -> Int {
    override fun invoke(client: DiscoveryClient): Int {
        return client.resumeDiscovery(PACKAGE_NAME,manager.joinWithDash(type, appId),listOf(keyId))
    }

    private companion object {
        private const val PACKAGE_NAME = "com.heytap.accessory.plugin.opluscarlink"
    }
}
