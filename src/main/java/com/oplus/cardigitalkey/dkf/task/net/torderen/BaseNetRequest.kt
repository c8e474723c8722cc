/*
 * Adds to BasicNetTask an execute method that yields a T, or null.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.dkf.task.net.BasicNetTask

abstract class BaseNetRequest<T>: BasicNetTask() {
    abstract fun execute(): T?
}
