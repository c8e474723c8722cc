/*
 * Defines a Binder callback through which a remote side reports events and set-command statuses to
 * a listener. A caller gets an instance from Stub.asInterface. Across processes, each method call
 * on Proxy2 is written into a Parcel as the interface token plus at most one argument and sent
 * with a fixed code. The receiving Stub's onTransact checks the token, reads the argument back and
 * calls the matching abstract method. The code and the argument order of every method must match
 * on both sides, and the reply carries only a no-exception marker, never a return value.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the events of one digital key and the status of the set-commands that take
 * it (setDigitalKeyPreferred, sendDigitalKeyRkeCmd, ...). Stub is the receiving side, Proxy2 the
 * sending side; both follow the transaction codes below, in the pattern of IDigitalKeyCallback.
 */
public interface IDigitalKeyEventCallback extends IInterface {
    /**
     * The proxy writes this token first and onTransact checks it with enforceInterface;
     * asInterface also uses it as the lookup key, so both sides must use this exact string.
     */
    String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback";

    /**
     * Subclass this and implement the 13 callbacks; the constructor registers the object under
     * DESCRIPTOR so that same-process callers get it directly.
     */
    abstract class Stub extends Binder implements IDigitalKeyEventCallback {
        /**
         * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION, and count up; renumbering
         * them breaks any remote side that still sends the old numbers.
         */
        static final int TRANSACTION_onVehicleNotificationReceivedInternal = 1;
        static final int TRANSACTION_onStatusChangedInternal = 2;
        static final int TRANSACTION_onProprietaryDataChangedInternal = 3;
        static final int TRANSACTION_onUserAuthenticationPolicyChangedInternal = 4;
        static final int TRANSACTION_onSendRekCmdInternal = 5;
        static final int TRANSACTION_onSendThroughCmdInternal = 6;
        static final int TRANSACTION_onSetNewVehiclePolicyInternal = 7;
        static final int TRANSACTION_onSetPreferredInternal = 8;
        static final int TRANSACTION_onSetRkeAuthConfigInternal = 9;
        static final int TRANSACTION_onSetUaPolicyInternal = 10;
        static final int TRANSACTION_onVehicleOemAppMessageReceived = 11;
        static final int TRANSACTION_onVehicleConnectionStatusUpdated = 12;
        static final int TRANSACTION_onWccChanged = 13;

        /**
         * Held by the side that calls into a remote Stub; each method packs its argument after the
         * token and sends it under its own code.
         */
        private static class Proxy2 implements IDigitalKeyEventCallback {
            private final IBinder binder;

            Proxy2(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            // Synchronous call (flags 0): the token, then what args writes; readException rethrows
            // any exception the remote wrote into the reply.
            private void call(int code, java.util.function.Consumer<Parcel> args) {
                // Both parcels come from the pool and are returned in finally, after the reply has
                // been read, whether or not the call worked.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(data);
                    // If the remote process has died, this throws DeadObjectException, which is a
                    // RemoteException, and the catch below turns it into an unchecked throw.
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // rethrow throws before it returns, so this throw statement is never reached;
                    // it is there only to end the block under Java's flow rules.
                    throw Stub.<RuntimeException>rethrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVehicleNotificationReceivedInternal(byte[] notification) {
                // writeByteArray keeps null distinct from an empty array, and the Stub reads it
                // back with createByteArray.
                call(TRANSACTION_onVehicleNotificationReceivedInternal, p -> p.writeByteArray(notification));
            }

            @Override
            public void onStatusChangedInternal(String status) {
                call(TRANSACTION_onStatusChangedInternal, p -> p.writeString(status));
            }

            @Override
            public void onProprietaryDataChangedInternal() {
                call(TRANSACTION_onProprietaryDataChangedInternal, p -> { });
            }

            @Override
            public void onUserAuthenticationPolicyChangedInternal(String newPolicy) {
                call(TRANSACTION_onUserAuthenticationPolicyChangedInternal, p -> p.writeString(newPolicy));
            }

            @Override
            public void onSendRekCmdInternal(int status) {
                // The status int is passed through unchanged; its meaning is left to the Stub's
                // implementation.
                call(TRANSACTION_onSendRekCmdInternal, p -> p.writeInt(status));
            }

            @Override
            public void onSendThroughCmdInternal(int status) {
                call(TRANSACTION_onSendThroughCmdInternal, p -> p.writeInt(status));
            }

            @Override
            public void onSetNewVehiclePolicyInternal(int status) {
                call(TRANSACTION_onSetNewVehiclePolicyInternal, p -> p.writeInt(status));
            }

            @Override
            public void onSetPreferredInternal(int status) {
                call(TRANSACTION_onSetPreferredInternal, p -> p.writeInt(status));
            }

            @Override
            public void onSetRkeAuthConfigInternal(int status) {
                call(TRANSACTION_onSetRkeAuthConfigInternal, p -> p.writeInt(status));
            }

            @Override
            public void onSetUaPolicyInternal(int status) {
                call(TRANSACTION_onSetUaPolicyInternal, p -> p.writeInt(status));
            }

            @Override
            public void onVehicleOemAppMessageReceived(byte[] oemData) {
                call(TRANSACTION_onVehicleOemAppMessageReceived, p -> p.writeByteArray(oemData));
            }

            @Override
            public void onVehicleConnectionStatusUpdated(boolean status) {
                // Booleans cross as an int; the receiver treats any nonzero value as true.
                call(TRANSACTION_onVehicleConnectionStatusUpdated, p -> p.writeInt(status ? 1 : 0));
            }

            @Override
            public void onWccChanged(String wcc) {
                call(TRANSACTION_onWccChanged, p -> p.writeString(wcc));
            }
        }

        /**
         * attachInterface lets queryLocalInterface find this object, which is what lets
         * asInterface skip the proxy in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local Stub in the same process, else a Proxy2.
         */
        public static IDigitalKeyEventCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // In the same process this yields the Stub itself, so calls are plain Java calls with
            // no parceling; across processes it is null and a Proxy2 wraps the binder.
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDigitalKeyEventCallback ? (IDigitalKeyEventCallback) local : new Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 (FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION) are user calls
            // and must carry the token; enforceInterface throws SecurityException when the token
            // does not match DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case reads its argument in the order the matching Proxy2 method wrote it; a
            // mismatch would read the wrong bytes.
            switch (code) {
                case TRANSACTION_onVehicleNotificationReceivedInternal:
                    onVehicleNotificationReceivedInternal(data.createByteArray());
                    break;
                case TRANSACTION_onStatusChangedInternal:
                    onStatusChangedInternal(data.readString());
                    break;
                case TRANSACTION_onProprietaryDataChangedInternal:
                    onProprietaryDataChangedInternal();
                    break;
                case TRANSACTION_onUserAuthenticationPolicyChangedInternal:
                    onUserAuthenticationPolicyChangedInternal(data.readString());
                    break;
                case TRANSACTION_onSendRekCmdInternal:
                    onSendRekCmdInternal(data.readInt());
                    break;
                case TRANSACTION_onSendThroughCmdInternal:
                    onSendThroughCmdInternal(data.readInt());
                    break;
                case TRANSACTION_onSetNewVehiclePolicyInternal:
                    onSetNewVehiclePolicyInternal(data.readInt());
                    break;
                case TRANSACTION_onSetPreferredInternal:
                    onSetPreferredInternal(data.readInt());
                    break;
                case TRANSACTION_onSetRkeAuthConfigInternal:
                    onSetRkeAuthConfigInternal(data.readInt());
                    break;
                case TRANSACTION_onSetUaPolicyInternal:
                    onSetUaPolicyInternal(data.readInt());
                    break;
                case TRANSACTION_onVehicleOemAppMessageReceived:
                    onVehicleOemAppMessageReceived(data.createByteArray());
                    break;
                case TRANSACTION_onVehicleConnectionStatusUpdated:
                    onVehicleConnectionStatusUpdated(data.readInt() != 0);
                    break;
                case TRANSACTION_onWccChanged:
                    onWccChanged(data.readString());
                    break;
                default:
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
            // This is reached only after the callback returns normally; it writes the marker that
            // the proxy's readException consumes, so an exception from the callback leaves
            // onTransact before any reply is written.
            reply.writeNoException();
            return true;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to a type variable is unchecked and erased, so the original exception
            // object is thrown as it is, even a checked one.
            throw (T) thrown;
        }
    }

    /**
     * Implemented by the receiver; when called from another process, these run on a Binder thread
     * rather than the main thread.
     */
    void onVehicleNotificationReceivedInternal(byte[] notification);

    void onStatusChangedInternal(String status);

    void onProprietaryDataChangedInternal();

    void onUserAuthenticationPolicyChangedInternal(String newPolicy);

    void onSendRekCmdInternal(int status);

    void onSendThroughCmdInternal(int status);

    void onSetNewVehiclePolicyInternal(int status);

    void onSetPreferredInternal(int status);

    void onSetRkeAuthConfigInternal(int status);

    void onSetUaPolicyInternal(int status);

    void onVehicleOemAppMessageReceived(byte[] oemData);

    void onVehicleConnectionStatusUpdated(boolean status);

    void onWccChanged(String wcc);
}
