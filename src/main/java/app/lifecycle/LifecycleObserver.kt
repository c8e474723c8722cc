package app.lifecycle

import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent

interface LifecycleObserver {

    /**
     * @param connector to observe the lifecycle for this [BleConnectionController].
     */
    fun onLifecycleChanged(connector: BleConnectionController, event: LifecycleEvent)
}
