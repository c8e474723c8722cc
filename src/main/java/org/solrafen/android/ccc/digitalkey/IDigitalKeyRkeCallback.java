/*
 * Carries the RKE events of one digital key across binder, each as a synchronous call that sends
 * the key id first. A caller gets an IDigitalKeyRkeCallback from Stub.asInterface. If the binder
 * lives in this process, that is the local Stub; otherwise it is a Proxy2 that writes each event
 * into a Parcel. On the receiving side Stub.onTransact checks the interface token, reads the
 * fields back in the order Proxy2 wrote them and calls the matching abstract method on the
 * subclass.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the RKE events of one digital key (registerRkeCallback). Stub is the
 * receiving side, Proxy2 the sending side, in the pattern of IDigitalKeyCallback.
 */
public interface IDigitalKeyRkeCallback extends IInterface {
    /**
     * Proxy2 writes this string as the interface token and onTransact checks it, so both sides
     * must hold the same value or enforceInterface fails the call.
     */
    String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback";

    abstract class Stub extends Binder implements IDigitalKeyRkeCallback {
        /**
         * Proxy2 and onTransact share these codes; a peer built with other numbers lands in the
         * wrong case or in the default branch.
         */
        static final int TRANSACTION_onSubscriptionStatus = 1;
        static final int TRANSACTION_onFunctionStatus = 2;
        static final int TRANSACTION_onEnduringConfirmation = 3;
        static final int TRANSACTION_onExecutionStatus = 4;

        private static class Proxy2 implements IDigitalKeyRkeCallback {
            private final IBinder binder;

            Proxy2(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            // Synchronous call (flags 0): the token, the key id, then what args writes.
            private void call(int code, String digitalKeyId, java.util.function.Consumer<Parcel> args) {
                // Both Parcels come from the pool and go back in the finally block, whether
                // transact succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(digitalKeyId);
                    args.accept(data);
                    // With flags 0 the caller waits until the receiver's onTransact returns, so a
                    // slow listener blocks the sending thread.
                    binder.transact(code, data, reply, 0);
                    // Rethrows an exception the receiver wrote into the reply; on success it
                    // consumes the marker written by writeNoException.
                    reply.readException();
                } catch (RemoteException e) {
                    // The interface methods declare no checked exceptions, so the RemoteException
                    // leaves through the rethrow helper of IDigitalKeyEventCallback.Stub instead
                    // of a throws clause.
                    throw IDigitalKeyEventCallback.Stub.<RuntimeException>rethrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSubscriptionStatus(String digitalKeyId, int status) {
                call(TRANSACTION_onSubscriptionStatus, digitalKeyId, p -> p.writeInt(status));
            }

            @Override
            public void onFunctionStatus(String digitalKeyId, int functionId, int trip, byte[] data) {
                call(TRANSACTION_onFunctionStatus, digitalKeyId, p -> {
                    p.writeInt(functionId);
                    p.writeInt(trip);
                    p.writeByteArray(data);
                });
            }

            @Override
            public void onEnduringConfirmation(String digitalKeyId, int functionId, int status, byte[] data) {
                call(TRANSACTION_onEnduringConfirmation, digitalKeyId, p -> {
                    p.writeInt(functionId);
                    p.writeInt(status);
                    p.writeByteArray(data);
                });
            }

            @Override
            public void onExecutionStatus(String digitalKeyId, int functionId, int status, int reason) {
                call(TRANSACTION_onExecutionStatus, digitalKeyId, p -> {
                    p.writeInt(functionId);
                    p.writeInt(status);
                    p.writeInt(reason);
                });
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDigitalKeyRkeCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Inside this process the Stub registered by attachInterface comes back, so calls skip
            // Parcels entirely; any other binder is wrapped in Proxy2.
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDigitalKeyRkeCallback ? (IDigitalKeyRkeCallback) local : new Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application codes, 1 through LAST_CALL_TRANSACTION, carry the token; system
            // codes such as the interface query skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSubscriptionStatus:
                    onSubscriptionStatus(data.readString(), data.readInt());
                    break;
                case TRANSACTION_onFunctionStatus:
                    // The reads mirror Proxy2.onFunctionStatus: key id, functionId, trip, then the
                    // array, which comes back null if null was written.
                    onFunctionStatus(data.readString(), data.readInt(), data.readInt(), data.createByteArray());
                    break;
                case TRANSACTION_onEnduringConfirmation:
                    onEnduringConfirmation(data.readString(), data.readInt(), data.readInt(), data.createByteArray());
                    break;
                case TRANSACTION_onExecutionStatus:
                    onExecutionStatus(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }
    }

    void onSubscriptionStatus(String digitalKeyId, int status);

    void onFunctionStatus(String digitalKeyId, int functionId, int trip, byte[] data);

    void onEnduringConfirmation(String digitalKeyId, int functionId, int status, byte[] data);

    void onExecutionStatus(String digitalKeyId, int functionId, int status, int reason);
}
