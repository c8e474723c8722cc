/*
 * Supplies the fixed user-agent string that HttpDnsFactory installs on each HeyCenter it returns.
 */
package app.httpdns

object HttpDnsVersion {
    fun getUserAgent(): String {
        return "dns/3.12.12.236"
    }
}
