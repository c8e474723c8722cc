/*
 * Sends key status changes across binder as a Bundle. The anonymous proxy from asInterface writes
 * the Bundle through BinderCall. The receiving Stub answers the interface query through
 * BinderCall.enforce or reads the Bundle and calls onNotify.
 */
package org.torderen.android.digitalkey;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder listener for key status changes: the changed DigitalKeyData travels in the Bundle under
 * "data".
 */
public interface IKeyStatusChangeListener extends IInterface {
  String DESCRIPTOR = "org.torderen.android.digitalkey.IKeyStatusChangeListener";

  abstract class Stub extends Binder implements IKeyStatusChangeListener {
    static final int TRANSACTION_onNotify = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IKeyStatusChangeListener asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IKeyStatusChangeListener) {
        return (IKeyStatusChangeListener) local;
      }
      return new IKeyStatusChangeListener() {
        @Override
        public void onNotify(Bundle data) {
          // One synchronous transaction per change, so the sender waits until the listener's
          // onNotify returns.
          BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onNotify, p -> p.writeBundle(data));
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
      if (code == TRANSACTION_onNotify) {
        // Reads with DigitalKeyData's class loader so the DigitalKeyData inside can be rebuilt
        // through its CREATOR when the listener takes it from the Bundle.
        onNotify(data.readBundle(DigitalKeyData.class.getClassLoader()));
        reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  void onNotify(Bundle data);
}
