/*
 * A named TypeToken subclass that keeps ResponseResult<PutMidCertResponse?> available at runtime,
 * so Gson can decode the nested generic type.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.PutMidCertResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult

private class PutMidCertTypeToken : TypeToken<ResponseResult<PutMidCertResponse?>?>()
