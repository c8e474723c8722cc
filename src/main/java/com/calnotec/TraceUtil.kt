/*
 * Builds values for trace logging. generateTraceId turns a random UUID into a 32-character
 * lowercase hex id without dashes. The two builders return maps with fixed keys, each tagged with
 * the calling thread's id and the package name.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import java.util.Locale
import java.util.UUID

object TraceUtil {

  @JvmStatic
  fun generateTraceId(): String {
    return UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
  }

  // 基础参数：线程号、包名、APP版本、SDK版本
  @JvmStatic
  fun buildBaseParams(): Map<String, Any> {
    return mapOf(
      "threadId" to Thread.currentThread().id,
      "pkgName" to AcEnvUtil.getPkgName2(),
      "appVersion" to AcEnvUtil.getPkgVersion(),
      "sdkVersion" to "1.0.4.1"
    )
  }

  // 基础参数：线程号、包名、编码和信息（失败）
  @JvmStatic
  fun buildResultParams(
    bizAppId: String,
    bizAppKey: String,
    response: AcApiResponse<*>
  ): Map<String, Any> {
    return mapOf(
      "bizAppId" to bizAppId,
      "bizAppKey" to bizAppKey,
      "threadId" to Thread.currentThread().id,
      "pkgName" to AcEnvUtil.getPkgName2(),

      "code" to response.code,
      "msg" to (response.msg ?: "")
    )
  }
}
