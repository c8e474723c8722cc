package org.solrafen.android.ccc.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback that an app registers for the events of one sharing session
 * (registerSharingEventCallback). The service only checks the caller's access and sends no event
 * through it, so the interface has no methods of its own.
 */
public interface ISharingEventCallback extends IInterface {
    String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.ISharingEventCallback";

    abstract class Stub extends Binder implements ISharingEventCallback {
        private static class Proxy2 implements ISharingEventCallback {
            private final IBinder binder;

            Proxy2(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISharingEventCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISharingEventCallback ? (ISharingEventCallback) local : new Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
