/*
 * Carries a support flag and a picture link string, shaped for a JSON response.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

data class ValidAbilityResponse(
    /**
     *  是否支持车型
     */
    val support: Boolean,
    /**
     * 车型图片
     */
    val carPlusModelPicLink: String
)
