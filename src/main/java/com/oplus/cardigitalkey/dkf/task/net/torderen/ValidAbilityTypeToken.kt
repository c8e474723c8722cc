package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.ValidAbilityResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult

/** Captures the generic type ResponseResult<ValidAbilityResponse> for Gson. */
private class ValidAbilityTypeToken : TypeToken<ResponseResult<ValidAbilityResponse>>()
