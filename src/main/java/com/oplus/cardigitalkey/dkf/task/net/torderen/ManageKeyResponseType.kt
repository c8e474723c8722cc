/*
 * Captures ResponseResult<ManagerKeyResponse> as a runtime type so that Gson can deserialize this
 * nested generic type.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.torderen.data.ManagerKeyResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult

class ManageKeyResponseType : TypeToken<ResponseResult<ManagerKeyResponse>>()
