/*
 * Holds the shareId string returned in a response, as a mutable, non-null field.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

data class PutMidCertResponse(
    var shareId: String
)
