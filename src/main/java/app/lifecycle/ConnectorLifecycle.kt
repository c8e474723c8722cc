/*
 * Tracks one connector's lifecycle in a MutableStateFlow that starts at CREATED and notifies
 * observers of changes. A new observer receives the current event at once. notifyLifecycleEvent
 * logs, swaps in the new event and notifies only on a real change, swallowing observer exceptions.
 */
package app.lifecycle

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate

internal class ConnectorLifecycle(
    private val connector: BleConnectionController,
) : LifecycleSource {

    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    private val state = MutableStateFlow(LifecycleEvent.CREATED)

    override val currentEvent: LifecycleEvent
        get() = state.value

    override fun addObserver(observer: LifecycleObserver): DisposableHandle {
        observers.add(observer)
        runCatching { observer.onLifecycleChanged(connector, state.value) }
        return DisposableHandle { observers.remove(observer) }
    }

    fun notifyLifecycleEvent(event: LifecycleEvent) {
        Logger2.debug("Lifecycle", "notifyLifecycleEvent ${connector.keyId.toHexString()} currentEvent = ${state.value}, nextEvent = $event")
        // getAndUpdate swaps atomically, so when two callers set the same event, only one sees a
        // different old value and notifies.
        val oldEvent = state.getAndUpdate { event }
        if (oldEvent == event) return
        observers.forEach {
            runCatching { it.onLifecycleChanged(connector, event) }
        }
    }
}
