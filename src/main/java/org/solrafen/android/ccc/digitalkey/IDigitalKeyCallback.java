/*
 * A Binder callback interface through which one process reports the outcome of a digital-key
 * operation to another: a primitive, an array or list, one of the digital-key Parcelables, or an
 * error code. Stub is the receiving side. asInterface turns an IBinder into a usable callback, and
 * onTransact decodes each numbered transaction and calls the matching abstract method. Proxy2 is
 * the sending side: each method writes the interface token and its argument into a pooled Parcel,
 * makes a blocking transact with that method's code and rethrows any exception carried back in the
 * reply. ParcelHelper frames nullable Parcelable arguments with a presence flag, so both sides
 * must agree on codes and layout.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IDigitalKeyCallback extends IInterface {
    /**
     * Every proxy call writes this string as the interface token, and Stub checks it with
     * enforceInterface, so both processes must use the identical string.
     */
    String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback";

    /**
     * Implementers subclass Stub and supply the callback methods. The constructor's
     * attachInterface lets queryLocalInterface find the object when caller and callee share a
     * process.
     */
    abstract class Stub extends Binder implements IDigitalKeyCallback {
        /**
         * These codes are the wire contract between Proxy2 and onTransact; if a number changes on
         * only one side, calls land in the wrong method and its argument is misread.
         */
        static final int TRANSACTION_onDigitalKeyDataResult = 1;
        static final int TRANSACTION_onStringListResult = 2;
        static final int TRANSACTION_onVoidResult = 3;
        static final int TRANSACTION_onDigitalKeySharingSessionResult = 4;
        static final int TRANSACTION_onByteListResult = 5;
        static final int TRANSACTION_onDigitalKeySignatureResult = 6;
        static final int TRANSACTION_onBooleanResult = 7;
        static final int TRANSACTION_onIntListResult = 8;
        static final int TRANSACTION_onIntegerResult = 9;
        static final int TRANSACTION_onRemoteError = 10;

        /**
         * Wraps a binder that belongs to another process; its only state is that binder.
         */
        private static class Proxy2 implements IDigitalKeyCallback {
            private IBinder binder;

            Proxy2(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onBooleanResult(boolean value) {
                try {
                    // Both parcels come from the Parcel pool, and the finally block returns them
                    // even when transact or readException throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The boolean is sent as 1 or 0; the receiving side treats any nonzero int
                        // as true.
                        data.writeInt(value ? 1 : 0);
                        // Flag 0 makes the call synchronous, so the caller blocks until the remote
                        // onTransact has finished and written its reply.
                        this.binder.transact(TRANSACTION_onBooleanResult, data, reply, 0);
                        // Throws if the reply holds an exception from the remote side instead of
                        // the no-exception marker that onTransact writes after a successful call.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onByteListResult(byte[] bytes) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // A null array is written as a null marker, and createByteArray on the
                        // receiving side turns it back into null.
                        data.writeByteArray(bytes);
                        this.binder.transact(TRANSACTION_onByteListResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onDigitalKeyDataResult(DigitalKeyData digitalKeyData) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Writes 1 and then the object's fields, or just 0 for null; onTransact
                        // reads it back through ParcelHelper.readParcelable with
                        // DigitalKeyData.CREATOR.
                        ParcelHelper.writeParcelable(data, digitalKeyData, 0);
                        this.binder.transact(TRANSACTION_onDigitalKeyDataResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onDigitalKeySharingSessionResult(DigitalKeySharingSession digitalKeySharingSession) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The session's nine fields follow the presence flag in the order set by
                        // DigitalKeySharingSession.writeToParcel.
                        ParcelHelper.writeParcelable(data, digitalKeySharingSession, 0);
                        this.binder.transact(TRANSACTION_onDigitalKeySharingSessionResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onDigitalKeySignatureResult(DigitalKeySignatureResult digitalKeySignatureResult) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The receiving side rebuilds this argument with
                        // DigitalKeySignatureResult.CREATOR after the presence flag.
                        ParcelHelper.writeParcelable(data, digitalKeySignatureResult, 0);
                        this.binder.transact(TRANSACTION_onDigitalKeySignatureResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onIntListResult(int[] values) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The receiving side rebuilds this with createIntArray, which also turns a
                        // null array back into null.
                        data.writeIntArray(values);
                        this.binder.transact(TRANSACTION_onIntListResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onIntegerResult(int value) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        data.writeInt(value);
                        this.binder.transact(TRANSACTION_onIntegerResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onRemoteError(int errorCode) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The error code is passed on as a bare int; this interface gives no
                        // meaning to its values.
                        data.writeInt(errorCode);
                        this.binder.transact(TRANSACTION_onRemoteError, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onStringListResult(List<String> list) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The receiving side reads this with createStringArrayList, so the callee
                        // gets an ArrayList whatever List type was sent.
                        data.writeStringList(list);
                        this.binder.transact(TRANSACTION_onStringListResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public void onVoidResult() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Only the interface token is sent; the transaction code alone selects
                        // onVoidResult.
                        this.binder.transact(TRANSACTION_onVoidResult, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // Because of erasure the cast is not checked at run time, so the original
                // throwable is thrown as it is; the method never returns normally.
                throw (T) thrown;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the Stub itself when it lives in this
         * process, so calls skip parceling entirely. For any other binder it returns a new Proxy2
         * that marshals each call.
         */
        public static IDigitalKeyCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IDigitalKeyCallback)) ? new Proxy2(iBinder) : (IDigitalKeyCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own Binder, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, from 1 up to IBinder.LAST_CALL_TRANSACTION, must carry
            // the interface token; system codes skip this check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION asks which interface this binder implements; the reply
            // is the descriptor, and no callback runs.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDigitalKeyDataResult /*1*/:
                    // Yields null when the sender wrote presence flag 0, so implementations must
                    // accept a null argument.
                    onDigitalKeyDataResult((DigitalKeyData) ParcelHelper.readParcelable(data, DigitalKeyData.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStringListResult /*2*/:
                    onStringListResult(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onVoidResult /*3*/:
                    onVoidResult();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDigitalKeySharingSessionResult /*4*/:
                    onDigitalKeySharingSessionResult((DigitalKeySharingSession) ParcelHelper.readParcelable(data, DigitalKeySharingSession.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onByteListResult /*5*/:
                    onByteListResult(data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDigitalKeySignatureResult /*6*/:
                    onDigitalKeySignatureResult((DigitalKeySignatureResult) ParcelHelper.readParcelable(data, DigitalKeySignatureResult.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBooleanResult /*7*/:
                    // Matches the proxy's 1/0 encoding; any nonzero value reads as true.
                    onBooleanResult(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onIntListResult /*8*/:
                    onIntListResult(data.createIntArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onIntegerResult /*9*/:
                    onIntegerResult(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRemoteError /*10*/:
                    onRemoteError(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unrecognized codes go to Binder, which handles its own system transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Frames one nullable Parcelable. Null is written as a single int 0. A non-null object is
     * written as int 1 followed by whatever its writeToParcel emits. No class name is written, so
     * the reader must pass the matching CREATOR.
     */
    class ParcelHelper {
        /**
         * Takes a raw Creator and returns Object, so each caller in onTransact casts the result to
         * the concrete type.
         */
        static Object readParcelable(Parcel in, Parcelable.Creator c) {
            return readParcelableWithCreator(in, c);
        }

        static void writeParcelable(Parcel out, Parcelable parcelable, int flags) {
            writeParcelableValue(out, parcelable, flags);
        }

        private static <T> T readParcelableWithCreator(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero flag counts as present, and only then does the creator consume the
            // object's data.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        /**
         * flags are forwarded unchanged to the object's writeToParcel; the proxy methods always
         * pass 0.
         */
        private static <T extends Parcelable> void writeParcelableValue(Parcel out, T parcelable, int flags) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, flags);
                return;
            }
            out.writeInt(0);
        }
    }

    /**
     * Each method below has its own transaction code. When called through Proxy2, the caller waits
     * until the remote implementation returns.
     */
    void onBooleanResult(boolean value);

    void onByteListResult(byte[] bytes);

    void onDigitalKeyDataResult(DigitalKeyData digitalKeyData);

    void onDigitalKeySharingSessionResult(DigitalKeySharingSession digitalKeySharingSession);

    void onDigitalKeySignatureResult(DigitalKeySignatureResult digitalKeySignatureResult);

    void onIntListResult(int[] values);

    void onIntegerResult(int value);

    /**
     * Reports a failure as an int code; the code's meaning is left to the two sides.
     */
    void onRemoteError(int errorCode);

    void onStringListResult(List<String> list);

    void onVoidResult();
}
