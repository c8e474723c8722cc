/*
 * Subclassing TypeToken keeps the ResponseResult of TrackKeyResponseVO generic type at runtime for
 * Gson.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.data.TrackKeyResponseVO

class TrackKeyResponseType : TypeToken<ResponseResult<TrackKeyResponseVO>>()
