/*
 * Serves as the base for secure-element tasks. Each constructor builds a CarKeySeService for a
 * given applet id, or for the perso applet id when none is passed. Subclasses read the channel,
 * state and readiness through that service, check isInitialized before sending commands, and call
 * deInit when done.
 */
package app.cardkey.task

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.provider.Scp03Executors.Scp03Sender

open class BasicOmaTask {

    companion object {
        const val TAG = "BasicOmaTask"
    }

    private val context: Context
    val callback: Scp03Sender?
    private val appletId: ByteArray?
    private val manager: CarKeySeService?
    private var initialized: Boolean? = false
    private var released: Boolean? = initialized

    constructor(
        context: Context,
        callback: Scp03Sender?,
        appletId: ByteArray?
    ) {
        this.context = context
        this.callback = callback
        this.appletId = appletId
        manager = CarKeySeService(context, callback, appletId, false)
    }

    // 默认 Appid 为 TlvTags.getPersoAppletId()
    constructor(
        context: Context,
        callback: Scp03Sender?
    ) {
        this.context = context
        this.callback = callback
        this.appletId = TlvTags.getPersoAppletId()
        manager = CarKeySeService(context, callback, TlvTags.getPersoAppletId(), false)
    }

    fun deInit() {
        manager?.deInit()
        Logger2.debug(TAG, "deInit success.")
    }

    /**
     * Read from the service on each access rather than stored, and null when there is no manager.
     */
    val channel: Channel?
        get() = manager?.currentChannel

    // 1 when there is no manager
    val state: Int
        get() = manager?.errorCode ?: 1

    /**
     * False when there is no manager, so subclasses treat that case as failed initialization.
     */
    val isInitialized: Boolean
        get() = manager?.isInitialized ?: false
}
