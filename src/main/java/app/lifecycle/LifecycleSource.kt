package app.lifecycle

import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import kotlinx.coroutines.DisposableHandle

interface LifecycleSource {
    val currentEvent: LifecycleEvent

    fun addObserver(observer: LifecycleObserver): DisposableHandle
}
