/*
 * Wraps the one sharingAttestationRequest string from a response, as a mutable, non-null field.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

data class GetSarResponse(var sharingAttestationRequest: String)
