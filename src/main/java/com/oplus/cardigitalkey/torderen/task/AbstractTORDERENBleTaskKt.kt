/*
 * Holds one lazily created single-permit semaphore shared by every BLE task.
 */
@file:JvmName("AbstractTORDERENBleTaskKt")

package com.oplus.cardigitalkey.torderen.task

import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import kotlinx.coroutines.sync.Semaphore

//全局锁，串行执行 BLE 任务
private val rkeSemaphore by lazy {
    Semaphore(1)
}

/**
 * Receiver is ignored, so every connection returns the same permit.
 */
fun BleConnectionController.getRkeSemaphore(): Semaphore {
    return rkeSemaphore
}
