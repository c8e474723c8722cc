package com.oplus.cardigitalkey.dkf.ble.ccc

/**
 * An interface for registering plugins with the CarKeyBleConfiguration.
 */
interface PluginRegistrar {

    /**
     * Registers a plugin with the CarKeyBleConfiguration.
     *
     * @param builder The CarKeyBleConfiguration builder.
     */
    fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder)
}
