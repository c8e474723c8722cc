/*
 * Defines the discovery service contract as a Binder interface together with its service side and
 * client side. On the service side, Stub.onTransact maps transaction codes 1 to 10 onto the
 * interface methods. It reads arguments from the request parcel in the order the proxy writes
 * them, then writes an exception marker and the result to the reply. On the client side,
 * Stub.asInterface returns the local object when the binder lives in this process, and otherwise a
 * DiscoveryRequestProxy that marshals each call and transacts it. A process-wide default
 * implementation, settable once, takes any call whose transact returns false.
 */
package com.heytap.accessory.plugin.discovery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method has a fixed transaction code used by both Stub and proxy: registerDeathListener 1,
 * registerDiscoveryRequest 2, unregisterDiscoveryRequest 3, unregisterDiscoveryRequestWithAppId 4,
 * pauseDiscovery 5, resumeDiscovery 6, startDiscovery 7, stopDiscovery 8, stopDiscoveryWithAppId
 * 9, isDiscoverySupported 10. Renumbering one side alone sends calls to the wrong method.
 */
public interface IDiscoveryRequest extends IInterface {
    /**
     * Interface token: the proxy writes it first in every request, the Stub checks it with
     * enforceInterface, and attachInterface and queryLocalInterface use it as the lookup key.
     */
    public static final String DESCRIPTOR = "com.heytap.accessory.plugin.discovery.IDiscoveryRequest";

    /**
     * Only this method and the two WithAppId methods declare RemoteException; the other proxy
     * methods can still throw it, unchecked, through sneakyThrow.
     */
    boolean isDiscoverySupported() throws RemoteException;

    int pauseDiscovery(String str, String str2, List<String> list);

    void registerDeathListener(RemoteMessenger remoteMessenger, IDeathListener iDeathListener);

    int registerDiscoveryRequest(String str, String str2, List<RequestInfo> list);

    int resumeDiscovery(String str, String str2, List<String> list);

    int startDiscovery(String str, String str2, List<String> list);

    int stopDiscovery(String str, String str2, List<String> list);

    int stopDiscoveryWithAppId(String str, String str2) throws RemoteException;

    int unregisterDiscoveryRequest(String str, String str2, List<String> list);

    int unregisterDiscoveryRequestWithAppId(String str, String str2) throws RemoteException;

    public static abstract class Stub extends Binder implements IDiscoveryRequest {

        /**
         * attachInterface records this object under DESCRIPTOR, so asInterface called in the same
         * process finds it and skips parceling.
         */
        public Stub() {
            attachInterface(this, IDiscoveryRequest.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IDiscoveryRequest is
         * returned as is, so calls run directly on the implementation. Any other binder is wrapped
         * in a new proxy on every call.
         */
        public static IDiscoveryRequest asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IDiscoveryRequest.DESCRIPTOR);
            // The instanceof test also rejects null, so a missing local interface or one of
            // another type both lead to the proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IDiscoveryRequest)) ? new DiscoveryRequestProxy(iBinder) : (IDiscoveryRequest) queryLocalInterface;
        }

        /**
         * Every proxy method reads this each time transact returns false.
         */
        public static IDiscoveryRequest getDefaultImpl() {
            return DiscoveryRequestProxy.defaultImpl;
        }

        /**
         * Allowed once per process: a second call throws even with the same value. Null is refused
         * with false and leaves the slot empty, so a later call may still set it.
         */
        public static boolean setDefaultImpl(IDiscoveryRequest iDiscoveryRequest) {
            if (DiscoveryRequestProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iDiscoveryRequest == null) {
                return false;
            }
            DiscoveryRequestProxy.defaultImpl = iDiscoveryRequest;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call. Each known code checks the token, reads the arguments in
         * proxy order, calls the implementation, then writes writeNoException followed by any
         * result. Returning true reports that the code was handled.
         */
        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            String str = IDiscoveryRequest.DESCRIPTOR;
            // One special code skips the token check and answers with the descriptor string alone;
            // every other code goes through the switch.
            if (i != 1598968902) {
                boolean z = false;
                switch (i) {
                    case 1:
                        parcel.enforceInterface(str);
                        // A leading int tells whether a RemoteMessenger follows: 0 gives null, and
                        // any other value has CREATOR read the messenger's fields. The strong
                        // binder read next is wrapped through IDeathListener.Stub.asInterface.
                        registerDeathListener(parcel.readInt() != 0 ? RemoteMessenger.CREATOR.createFromParcel(parcel) : null, IDeathListener.Stub.asInterface(parcel.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case 2:
                        parcel.enforceInterface(str);
                        // createTypedArrayList rebuilds each RequestInfo with RequestInfo.CREATOR,
                        // matching the proxy's writeTypedList.
                        int registerDiscoveryRequest = registerDiscoveryRequest(parcel.readString(), parcel.readString(), parcel.createTypedArrayList(RequestInfo.CREATOR));
                        parcel2.writeNoException();
                        parcel2.writeInt(registerDiscoveryRequest);
                        return true;
                    case 3:
                        parcel.enforceInterface(str);
                        // Codes 3, 5, 6, 7 and 8 share one layout: two strings, then a string
                        // list.
                        int unregisterDiscoveryRequest = unregisterDiscoveryRequest(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                        parcel2.writeNoException();
                        parcel2.writeInt(unregisterDiscoveryRequest);
                        return true;
                    case 4:
                        parcel.enforceInterface(str);
                        // Codes 4 and 9 carry only the two strings.
                        int unregisterDiscoveryRequestWithAppId = unregisterDiscoveryRequestWithAppId(parcel.readString(), parcel.readString());
                        parcel2.writeNoException();
                        parcel2.writeInt(unregisterDiscoveryRequestWithAppId);
                        return true;
                    case 5:
                        parcel.enforceInterface(str);
                        int pauseDiscovery = pauseDiscovery(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                        parcel2.writeNoException();
                        parcel2.writeInt(pauseDiscovery);
                        return true;
                    case 6:
                        parcel.enforceInterface(str);
                        int resumeDiscovery = resumeDiscovery(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                        parcel2.writeNoException();
                        parcel2.writeInt(resumeDiscovery);
                        return true;
                    case 7:
                        parcel.enforceInterface(str);
                        int startDiscovery = startDiscovery(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                        parcel2.writeNoException();
                        parcel2.writeInt(startDiscovery);
                        return true;
                    case 8:
                        parcel.enforceInterface(str);
                        int stopDiscovery = stopDiscovery(parcel.readString(), parcel.readString(), parcel.createStringArrayList());
                        parcel2.writeNoException();
                        parcel2.writeInt(stopDiscovery);
                        return true;
                    case 9:
                        parcel.enforceInterface(str);
                        int stopDiscoveryWithAppId = stopDiscoveryWithAppId(parcel.readString(), parcel.readString());
                        parcel2.writeNoException();
                        parcel2.writeInt(stopDiscoveryWithAppId);
                        return true;
                    case 10:
                        parcel.enforceInterface(str);
                        boolean isDiscoverySupported = isDiscoverySupported();
                        parcel2.writeNoException();
                        if (isDiscoverySupported) {
                            z = true;
                        }
                        // A boolean travels as an int, 1 for true and 0 for false; the proxy reads
                        // any non-zero value as true.
                        parcel2.writeInt(z ? 1 : 0);
                        return true;
                    default:
                        // Unknown codes fall to Binder's default handling, which may report them
                        // as unhandled.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            }
            // No writeNoException here: the reply holds only the descriptor.
            parcel2.writeString(str);
            return true;
        }

        /**
         * Client-side marshaller around a remote binder. Each method obtains request and reply
         * parcels, writes the token and arguments, and transacts with its code and flags 0, so the
         * call waits for the reply. It then reads the exception marker and the result. Both
         * parcels are recycled in finally, including when a call returns early through the default
         * implementation or throws.
         */
        private static class DiscoveryRequestProxy implements IDiscoveryRequest {
            /**
             * Process-wide fallback shared by every proxy instance, set through
             * Stub.setDefaultImpl.
             */
            public static IDiscoveryRequest defaultImpl;
            /**
             * The remote binder that every call transacts on; asBinder returns it.
             */
            private IBinder binder;

            DiscoveryRequestProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.binder;
            }

            /**
             * Code 5. The try that catches Throwable around the whole body rethrows any failure
             * unchanged through sneakyThrow. A RemoteException from transact, or an exception
             * recorded in the reply, therefore reaches the caller even though this method declares
             * none.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int pauseDiscovery(String str, String str2, List<String> list) {
                try {
                    // Parcels come from a pool through obtain and must be recycled exactly once,
                    // which the inner finally does.
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        // The token must come first, because enforceInterface on the Stub reads it
                        // before any argument.
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeStringList(list);
                        // transact returning false means the call was not handled. With a default
                        // implementation set, the call goes there; otherwise it falls through and
                        // reads the reply as usual.
                        if (!this.binder.transact(5, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.pauseDiscovery(str, str2, list);
                            }
                        }
                        // readException throws if the service wrote an exception instead of the
                        // no-exception marker; the int result is read only after this passes.
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 1, with no result. The messenger is written as a flag int: 1 followed by its
             * fields, or 0 alone, matching the Stub's read; the listener goes as its binder, or
             * null. Example: a messenger with process id 1234 produces the token, 1, 1234, its app
             * id, its package name, then the binder.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public void registerDeathListener(RemoteMessenger remoteMessenger, IDeathListener iDeathListener) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str);
                        if (remoteMessenger != null) {
                            obtain.writeInt(1);
                            remoteMessenger.writeToParcel(obtain, 0);
                        } else {
                            obtain.writeInt(0);
                        }
                        obtain.writeStrongBinder(iDeathListener != null ? iDeathListener.asBinder() : null);
                        // The same fallback rule written the other way round: the reply is checked
                        // when transact succeeded or no default implementation exists; otherwise
                        // the default implementation handles the call.
                        if (this.binder.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                            obtain2.readException();
                        } else {
                            Stub.getDefaultImpl().registerDeathListener(remoteMessenger, iDeathListener);
                        }
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 2. writeTypedList writes each RequestInfo through its writeToParcel, and the
             * Stub rebuilds them with RequestInfo.CREATOR.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int registerDiscoveryRequest(String str, String str2, List<RequestInfo> list) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeTypedList(list);
                        if (!this.binder.transact(2, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.registerDiscoveryRequest(str, str2, list);
                            }
                        }
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 6, with the same two-strings-and-list layout and fallback path as
             * pauseDiscovery.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int resumeDiscovery(String str, String str2, List<String> list) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeStringList(list);
                        if (!this.binder.transact(6, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.resumeDiscovery(str, str2, list);
                            }
                        }
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 7, with the same layout and fallback path as pauseDiscovery.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int startDiscovery(String str, String str2, List<String> list) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeStringList(list);
                        if (!this.binder.transact(7, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.startDiscovery(str, str2, list);
                            }
                        }
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 8, with the same layout and fallback path as pauseDiscovery.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int stopDiscovery(String str, String str2, List<String> list) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeStringList(list);
                        if (!this.binder.transact(8, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.stopDiscovery(str, str2, list);
                            }
                        }
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 3, with the same layout and fallback path as pauseDiscovery.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int unregisterDiscoveryRequest(String str, String str2, List<String> list) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    String str3 = IDiscoveryRequest.DESCRIPTOR;
                    try {
                        obtain.writeInterfaceToken(str3);
                        obtain.writeString(str);
                        obtain.writeString(str2);
                        obtain.writeStringList(list);
                        if (!this.binder.transact(3, obtain, obtain2, 0)) {
                            IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                            if (iDiscoveryRequest != null) {
                                return iDiscoveryRequest.unregisterDiscoveryRequest(str, str2, list);
                            }
                        }
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Code 4. This method declares RemoteException, so there is no Throwable wrapper, and
             * a transact failure propagates as is.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int unregisterDiscoveryRequestWithAppId(String str, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                String str3 = IDiscoveryRequest.DESCRIPTOR;
                try {
                    obtain.writeInterfaceToken(str3);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    if (!this.binder.transact(4, obtain, obtain2, 0)) {
                        IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                        if (iDiscoveryRequest != null) {
                            return iDiscoveryRequest.unregisterDiscoveryRequestWithAppId(str, str2);
                        }
                    }
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 9, with the same two-string layout and error path as
             * unregisterDiscoveryRequestWithAppId.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public int stopDiscoveryWithAppId(String str, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                String str3 = IDiscoveryRequest.DESCRIPTOR;
                try {
                    obtain.writeInterfaceToken(str3);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    if (!this.binder.transact(9, obtain, obtain2, 0)) {
                        IDiscoveryRequest iDiscoveryRequest = Stub.getDefaultImpl();
                        if (iDiscoveryRequest != null) {
                            return iDiscoveryRequest.stopDiscoveryWithAppId(str, str2);
                        }
                    }
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 10, which sends only the token. A reply of 1 from the Stub gives true, 0 gives
             * false, and any other non-zero value also gives true.
             */
            @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
            public boolean isDiscoverySupported() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                boolean z = false;
                try {
                    obtain.writeInterfaceToken(IDiscoveryRequest.DESCRIPTOR);
                    if (!this.binder.transact(10, obtain, obtain2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().isDiscoverySupported();
                        }
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            // Rethrows a checked exception (such as RemoteException) from methods that do not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the throwable is thrown as it is. The
                // RuntimeException return type only lets callers write throw sneakyThrow(...) to
                // satisfy the compiler.
                throw (T) thrown;
            }
        }
    }
}
