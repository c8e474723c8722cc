package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 响应类，赞不提供任何信息
 */
class BootstrapResponse {
}
