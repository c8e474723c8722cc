package app.lifecycle

import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import kotlinx.coroutines.DisposableHandle

interface LifecycleSource {
    val currentEvent: LifecycleEvent

    fun addObserver(observer: LifecycleObserver): DisposableHandle
}

/** Adds observer and returns the handle that removes it. */
fun LifecycleSource.observe(observer: LifecycleObserver): DisposableHandle = addObserver(observer)

/** Observes with a lambda that gets the connector as its receiver and the event. */
fun LifecycleSource.observe(block: BleConnectionController.(LifecycleEvent) -> Unit): DisposableHandle =
    addObserver(object : LifecycleObserver {
        override fun onLifecycleChanged(connector: BleConnectionController, event: LifecycleEvent) =
            connector.block(event)
    })
