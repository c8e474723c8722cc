/*
 * Defines a Binder call contract for radio-frequency tests: start or stop a test by type, and
 * write or read its configuration parameters. Stub is the receiving side: onTransact maps each
 * transaction code to one abstract method, reads the arguments in the order Proxy writes them, and
 * writes a no-exception marker followed by the result. Proxy is the calling side that asInterface
 * returns for a binder that is not a local implementation; each call writes the interface token
 * and its arguments, sends them with the matching code, and reads the reply. A process-wide
 * default implementation, set once through setDefaultImpl, takes the call when transact returns
 * false. Results that may be null are sent after an int flag: 1 means present and 0 means null.
 */
package com.ralvelor.uwb.rfTest;

/**
 * Binder interface for starting, stopping and configuring RF tests.
 */
public interface IUwbTestAdapter extends android.os.IInterface {
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements com.ralvelor.uwb.rfTest.IUwbTestAdapter {
    /**
     * Proxy writes this value as the interface token and onTransact checks it with
     * enforceInterface, so both sides must use the same string or calls are rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.ralvelor.uwb.rfTest.IUwbTestAdapter";

    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub() {
      // Registering under the descriptor lets queryLocalInterface in asInterface return this
      // object directly to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.ralvelor.uwb.rfTest.IUwbTestAdapter interface,
     * generating a proxy if needed.
     */
    public static com.ralvelor.uwb.rfTest.IUwbTestAdapter asInterface(android.os.IBinder obj) {
      // A null binder yields null rather than a proxy wrapped around nothing.
      if ((obj == null)) {
        return null;
      }
      // A local object that implements this interface is returned as is, which skips parceling.
      // Any other binder is wrapped in a Proxy that sends each call through transact.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.ralvelor.uwb.rfTest.IUwbTestAdapter))) {
        return ((com.ralvelor.uwb.rfTest.IUwbTestAdapter) iin);
      }
      return new com.ralvelor.uwb.rfTest.IUwbTestAdapter.Stub.Proxy(obj);
    }

    @Override public android.os.IBinder asBinder() {
      return this;
    }

    /**
     * Each case must read arguments in exactly the order the matching Proxy method writes them.
     * Reading them in a different order would pick up the wrong bytes without any error.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      switch (code) {
        // Answers a query for the interface name without checking the token.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_startRfTest: {
          // Rejects the call unless the token written by writeInterfaceToken matches DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          byte _arg1;
          _arg1 = data.readByte();
          byte[] _arg2;
          _arg2 = data.createByteArray();
          byte _result = this.startRfTest(_arg0, _arg1, _arg2);
          // The no-exception marker must come before the result, because Proxy calls readException
          // before it reads the byte.
          reply.writeNoException();
          reply.writeByte(_result);
          return true;
        }
        case TRANSACTION_stopRfTest: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          byte _result = this.stopRfTest(_arg0);
          reply.writeNoException();
          reply.writeByte(_result);
          return true;
        }
        case TRANSACTION_setRfTestConfigurations: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          java.util.List<com.ralvelor.uwb.UwbParameterTLV> _arg1;
          // Reverses the writeTypedList call that Proxy makes for this list.
          _arg1 = data.createTypedArrayList(com.ralvelor.uwb.UwbParameterTLV.CREATOR);
          com.ralvelor.uwb.UwbConfigParameterReturnStatus _result = this.setRfTestConfigurations(_arg0, _arg1);
          reply.writeNoException();
          // The flag tells Proxy whether a parcelable follows: 1 means one was written and 0
          // stands for a null result.
          if ((_result != null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getRfTestConfigurations: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          java.util.List<java.lang.String> _arg1;
          // Reverses the writeStringList call that Proxy makes for this list.
          _arg1 = data.createStringArrayList();
          com.ralvelor.uwb.UwbConfigParameterReturnStatus _result = this.getRfTestConfigurations(_arg0, _arg1);
          reply.writeNoException();
          if ((_result != null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default: {
          // Codes with no case here go to the default Binder handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements com.ralvelor.uwb.rfTest.IUwbTestAdapter {
      private android.os.IBinder remote;
      Proxy(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override public android.os.IBinder asBinder() {
        return remote;
      }

      @Override public byte startRfTest(int testType, byte mode, byte[] params) throws android.os.RemoteException {
        // Both parcels come from the shared pool and are recycled in the finally block on every
        // exit, including early returns and exceptions.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        byte _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(testType);
          _data.writeByte(mode);
          _data.writeByteArray(params);
          // Flags 0 make this a two-way call that waits for the reply.
          boolean _status = remote.transact(Stub.TRANSACTION_startRfTest, _data, _reply, 0);
          // If transact returns false and a default implementation is set, that implementation
          // handles the call with the same arguments and the reply parcel is never read.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startRfTest(testType, mode, params);
          }
          // Rethrows any exception the remote side wrote into the reply, before the result byte is
          // read.
          _reply.readException();
          _result = _reply.readByte();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public byte stopRfTest(int testType) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        byte _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(testType);
          boolean _status = remote.transact(Stub.TRANSACTION_stopRfTest, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().stopRfTest(testType);
          }
          _reply.readException();
          _result = _reply.readByte();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.ralvelor.uwb.UwbConfigParameterReturnStatus setRfTestConfigurations(int testType, java.util.List<com.ralvelor.uwb.UwbParameterTLV> params) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.ralvelor.uwb.UwbConfigParameterReturnStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(testType);
          _data.writeTypedList(params);
          boolean _status = remote.transact(Stub.TRANSACTION_setRfTestConfigurations, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setRfTestConfigurations(testType, params);
          }
          _reply.readException();
          // Reads the presence flag written by onTransact: 0 gives null, and any other value
          // builds the object with the CREATOR.
          if ((0 != _reply.readInt())) {
            _result = com.ralvelor.uwb.UwbConfigParameterReturnStatus.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.ralvelor.uwb.UwbConfigParameterReturnStatus getRfTestConfigurations(int testType, java.util.List<java.lang.String> params) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.ralvelor.uwb.UwbConfigParameterReturnStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(testType);
          _data.writeStringList(params);
          boolean _status = remote.transact(Stub.TRANSACTION_getRfTestConfigurations, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getRfTestConfigurations(testType, params);
          }
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = com.ralvelor.uwb.UwbConfigParameterReturnStatus.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Static, so one default implementation is shared by every Proxy in the process.
       */
      public static com.ralvelor.uwb.rfTest.IUwbTestAdapter sDefaultImpl;
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in method order, for example stopRfTest is
     * FIRST_CALL_TRANSACTION + 1. Both sides must agree on them, so changing the order changes the
     * protocol.
     */
    static final int TRANSACTION_startRfTest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stopRfTest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setRfTestConfigurations = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getRfTestConfigurations = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

    /**
     * Throws IllegalStateException if a default is already stored. A null argument stores nothing
     * and returns false, and a non-null one is stored and returns true.
     */
    public static boolean setDefaultImpl(com.ralvelor.uwb.rfTest.IUwbTestAdapter impl) {
      // Only one user of this interface can use this function
      // at a time. This is a heuristic to detect if two different
      // users in the same process use this function.
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    /**
     * Returns the stored default, or null if none has been set.
     */
    public static com.ralvelor.uwb.rfTest.IUwbTestAdapter getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }

  /**
   * Returns the single byte the service writes into the reply.
   */
  public byte startRfTest(int testType, byte mode, byte[] params) throws android.os.RemoteException;

  public byte stopRfTest(int testType) throws android.os.RemoteException;

  /**
   * The result can be null and crosses the binder behind a presence flag.
   */
  public com.ralvelor.uwb.UwbConfigParameterReturnStatus setRfTestConfigurations(int testType, java.util.List<com.ralvelor.uwb.UwbParameterTLV> params) throws android.os.RemoteException;

  public com.ralvelor.uwb.UwbConfigParameterReturnStatus getRfTestConfigurations(int testType, java.util.List<java.lang.String> params) throws android.os.RemoteException;
}
