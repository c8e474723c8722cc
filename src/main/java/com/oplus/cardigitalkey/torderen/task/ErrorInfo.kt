/*
 * Pairs the inherited numeric error code with a readable error message.
 */
package com.oplus.cardigitalkey.torderen.task

interface ErrorInfo : ErrorCodeHolder{
    val errorMessage: String
}
