package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.torderen.task.ErrorCodeHolder
import java.util.concurrent.CancellationException

/**
 * A type of [CancellationException] that indicates a bluetooth-related error and carries an
 * error code.
 */
class BluetoothCancellationException(
  override val errorCode: Int,
  message: String,
) : CancellationException(message), ErrorCodeHolder
