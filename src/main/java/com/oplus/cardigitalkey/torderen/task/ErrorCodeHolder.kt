/*
 * Exposes a numeric error code; ErrorInfo extends it with a message.
 */
package com.oplus.cardigitalkey.torderen.task

interface ErrorCodeHolder {
    val errorCode: Int
}
