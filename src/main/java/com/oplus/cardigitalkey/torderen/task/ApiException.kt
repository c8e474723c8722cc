/*
 * An exception that carries an integer error code, which callers read through ErrorCodeHolder.
 */
package com.oplus.cardigitalkey.torderen.task

class ApiException(override val errorCode: Int, message: String? = null, cause: Throwable? = null)
    : Exception(message, cause), ErrorCodeHolder
