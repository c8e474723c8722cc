/*
 * Exception for failed BLE scans, carrying an integer error code with its message.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

class CCCBleScanException(val errorCode: Int, message: String) : Exception(message)
