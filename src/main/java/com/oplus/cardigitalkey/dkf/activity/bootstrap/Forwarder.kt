package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 请求与响应的转发器，目前没有任何成员
 */
interface Forwarder<REQUEST: Any, RESPONSE: Any>
