/*
 * Delivers the result of one request back across binder. asInterface returns a local Stub
 * unchanged and wraps a remote binder in an anonymous proxy that sends the Bundle through
 * BinderCall. On the receiving side, onTransact reads the Bundle and calls onResult.
 */
package org.torderen.android.digitalkey;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of one TORDEREN request: the result travels as a Bundle with "code" (0 success),
 * "error_message", "additionalInfo" and, on success, "data".
 */
public interface IDigitalKeyCallback extends IInterface {
  String DESCRIPTOR = "org.torderen.android.digitalkey.IDigitalKeyCallback";

  abstract class Stub extends Binder implements IDigitalKeyCallback {
    static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IDigitalKeyCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IDigitalKeyCallback) {
        return (IDigitalKeyCallback) local;
      }
      return new IDigitalKeyCallback() {
        @Override
        public void onResult(Bundle result) {
          // The Bundle is the only payload; a null result is written as a null Bundle, and
          // readBundle gives null back.
          BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onResult, p -> p.writeBundle(result));
        }

        @Override
        public IBinder asBinder() {
          return binder;
        }
      };
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (BinderCall.enforce(code, data, reply, DESCRIPTOR)) {
        return true;
      }
      if (code == TRANSACTION_onResult) {
        // Uses the class loader of the concrete Stub subclass so that Parcelables inside the
        // Bundle can be found when its values are read.
        onResult(data.readBundle(getClass().getClassLoader()));
        reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  void onResult(Bundle result);
}
