/*
 * Fans lifecycle events from several BLE connectors out to a shared observer list. Each event it
 * receives as an observer is forwarded to every registered observer, and each call is wrapped in
 * runCatching so one failure does not stop the rest. A new observer first has each connector's
 * current state replayed to it, while this object's own currentEvent stays CREATED.
 */
package app.lifecycle

import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DisposableHandle

internal class CompositeLifecycle(
    bleConnectors: Sequence<BleConnectionController>,
) : LifecycleObserver, LifecycleSource {

    private val connectors: Sequence<BleConnectionController> = bleConnectors

    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    override val currentEvent: LifecycleEvent
        get() = LifecycleEvent.CREATED

    override fun onLifecycleChanged(
        connector: BleConnectionController,
        event: LifecycleEvent,
    ) {
        observers.forEach {
            runCatching { it.onLifecycleChanged(connector, event) }
        }
    }

    override fun addObserver(observer: LifecycleObserver): DisposableHandle {
        observers.add(observer)
        dispatchInitialEvents(observer)
        return DisposableHandle { observers.remove(observer) }
    }

    private fun dispatchInitialEvents(observer: LifecycleObserver) {
        connectors.forEach { connector ->
            // 当前事件不是 CREATED 时, 先回调一次 CREATED
            val connectorEvent = connector.lifecycle.currentEvent
            // Example: a connector already past CREATED gives the observer CREATED and then its
            // current event, so the observer sees the start of the sequence; a connector still at
            // CREATED gives a single CREATED.
            if (connectorEvent != LifecycleEvent.CREATED) {
                runCatching { observer.onLifecycleChanged(connector, LifecycleEvent.CREATED) }
            }
            // 回调最新的事件
            runCatching { observer.onLifecycleChanged(connector, connector.lifecycle.currentEvent) }
        }
    }
}
