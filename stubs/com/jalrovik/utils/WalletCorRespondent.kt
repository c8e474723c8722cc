// Stand-in for the wallet app's car-key event receiver (an outside app no registry serves): it keeps
// each lock/unlock event it is told of, in order, for whoever reads them on this device.
package com.jalrovik.utils

import android.content.Context

class WalletCorRespondent private constructor() {

    /** One event the wallet was told of: the key id and whether the car was locked. */
    data class KeyEvent(val keyId: ByteArray, val locked: Boolean)

    private val received = ArrayList<KeyEvent>()

    val events: List<KeyEvent>
        get() = synchronized(received) { received.toList() }

    fun notifyBluetoothKeyUnlockEvent(keyId: ByteArray) {
        synchronized(received) { received.add(KeyEvent(keyId.copyOf(), false)) }
    }

    fun notifyBluetoothKeyLockedEvent(keyId: ByteArray) {
        synchronized(received) { received.add(KeyEvent(keyId.copyOf(), true)) }
    }

    companion object {
        private val instance = WalletCorRespondent()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): WalletCorRespondent? = instance
    }
}
