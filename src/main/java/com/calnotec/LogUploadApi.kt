/*
 * Declares a Retrofit endpoint that POSTs a list of strings to log/upload, with the timestamp,
 * random number, package and signature sent as request headers.
 */
package com.calnotec

import com.oplus.modularkit.request.netrequest.annotation.NoDynamicHost
import com.oplus.modularkit.request.netrequest.annotation.NoIntercept
import com.oplus.modularkit.request.netrequest.uc.CoreResponse
import net.jalvovia.SkipInterceptor
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 上传日志 Api
 */
interface LogUploadApi {
    /**
     * Returns an unexecuted Call; the caller runs it and reads the CoreResponse, whose payload
     * type is left as Any.
     */
    @NoDynamicHost
    @NoIntercept(SkipInterceptor::class)
    @POST("log/upload")
    fun uploadLog(
        @Header("Timestamp") timestamp: Long,
        @Header("Random-Number") random: Int,
        @Header("Package") pkg: String,
        @Header("Sign") sign: String,
        @Body body: List<String>
    ): Call<CoreResponse<Any>>
}
