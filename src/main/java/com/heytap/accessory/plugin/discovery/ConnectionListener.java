/*
 * Callbacks DiscoveryClient fires when its service binding connects or disconnects.
 */
package com.heytap.accessory.plugin.discovery;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
