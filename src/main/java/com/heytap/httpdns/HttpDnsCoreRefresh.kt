package com.heytap.httpdns

// Fetches the white list when forced, otherwise only when it needs a refresh.
private class HttpDnsCoreRefresh(
    private val core: HttpDnsCore,
    private val force: Boolean
) : () -> Boolean {

    /**
     * Returns false without fetching when not forced and no refresh is due.
     */
    override fun invoke(): Boolean {
        return if (force) {
            core.domainWhiteLogic.fetchWhiteList()
        } else {
            if (core.domainWhiteLogic.needRefresh()) {
                core.domainWhiteLogic.fetchWhiteList()
            } else {
                false
            }
        }
    }

}
