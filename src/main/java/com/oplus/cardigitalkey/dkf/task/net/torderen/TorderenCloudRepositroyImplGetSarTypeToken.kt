/*
 * Subclassing TypeToken keeps the full ResponseResult<GetSarResponse> type at runtime, so Gson can
 * parse the nested generic.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetSarResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult

private class TorderenCloudRepositroyImplGetSarTypeToken: TypeToken<ResponseResult<GetSarResponse>>()
