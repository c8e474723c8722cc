/*
 * Single-method callback that receives one result; because it is a fun interface, lambdas convert
 * to it.
 */
package com.calnotec

fun interface ResultSink<R> {
    fun onResult(result: R)
}
