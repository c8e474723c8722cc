/*
 * Defines a Binder callback interface that carries one vehicle status change, a string plus an
 * int, between processes. The Stub side receives incoming transactions and dispatches code 1 to
 * its abstract onVehicleStatusChange. The proxy side writes the same values into a Parcel and
 * sends them over the remote binder. asInterface picks between the two: it returns the local
 * object when the binder lives in this process, and otherwise wraps the binder in a proxy.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IVehicleStatusCallback extends IInterface {

    public abstract static class Stub extends Binder implements IVehicleStatusCallback {

        /**
         * Used only when the binder belongs to another process, so every call is marshalled into a
         * transaction on that binder.
         */
        private static class VehicleStatusCallbackProxy implements IVehicleStatusCallback {

            private android.os.IBinder binder;

            VehicleStatusCallbackProxy(android.os.IBinder binder) {
                this.binder = binder;
            }

            public android.os.IBinder asBinder() {
                return this.binder;
            }

            public void onVehicleStatusChange(String vehicleInfo, int changeType) {
                try {
                    Parcel data = android.os.Parcel.obtain();
                    Parcel reply = android.os.Parcel.obtain();
                    try {
                        data.writeInterfaceToken("org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback");
                        data.writeString(vehicleInfo);
                        data.writeInt(changeType);
                        // Flags 0 make the call synchronous, so this blocks until the remote side
                        // has run the callback and filled the reply.
                        this.binder.transact(1, data, reply, 0);
                        // Rethrows any exception that the remote onTransact wrote into the reply,
                        // so a remote failure surfaces here.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable error) {
                    // Lets the checked RemoteException from transact escape even though
                    // onVehicleStatusChange declares no throws clause.
                    throw rethrow(error);
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        static final int TRANSACTION_onVehicleStatusChange = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVehicleStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Falls back to a proxy when no local object is registered under DESCRIPTOR, or when
            // the registered object is of another type.
            if (iInterface == null || !(iInterface instanceof IVehicleStatusCallback)) {
                return new VehicleStatusCallbackProxy(binder);
            }
            return (IVehicleStatusCallback) iInterface;
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // For call codes in this range the caller's interface token must match DESCRIPTOR; on
            // a mismatch the call is rejected before it is dispatched.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the descriptor query by writing DESCRIPTOR, without enforcing the token.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // Reads the string before the int, which must match the order the proxy writes
                // them.
                onVehicleStatusChange(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback";

    void onVehicleStatusChange(String vehicleInfo, int changeType);
}
