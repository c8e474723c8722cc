/*
 * Wraps this executor in a DelayAutoCloseCommandExecutor set up with the given delay.
 */
package com.oplus.cardigitalkey.torderen.se

fun CommandExecutor2.withAutoClose(delay: Long): CommandExecutor2 {
    return DelayAutoCloseCommandExecutor(this, delay)
}
