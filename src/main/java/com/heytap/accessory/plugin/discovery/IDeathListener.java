package com.heytap.accessory.plugin.discovery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder token that DiscoveryClient hands to the discovery service with registerDeathListener, so
 * that the service can see this process die. It carries no calls of its own.
 */
public interface IDeathListener extends IInterface {
    String DESCRIPTOR = "com.heytap.accessory.plugin.discovery.IDeathListener";

    abstract class Stub extends Binder implements IDeathListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeathListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDeathListener) {
                return (IDeathListener) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
