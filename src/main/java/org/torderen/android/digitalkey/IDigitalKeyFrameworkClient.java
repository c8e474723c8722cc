/*
 * Carries every service request over a single transaction code. The anonymous proxy from
 * asInterface writes method, params and the callback's binder. onTransact reads them in that
 * order, turns the binder back into an IDigitalKeyCallback and calls request on the service's Stub
 * subclass. The reply itself carries no value.
 */
package org.torderen.android.digitalkey;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder of TorderenDigitalKeyService: one method, request(method, params, callback), routed by
 * the method name ("DigitalKeyFramework.manageKey", ...). The result comes back through callback.
 */
public interface IDigitalKeyFrameworkClient extends IInterface, KeyRequestService {
  String DESCRIPTOR = "org.torderen.android.digitalkey.IDigitalKeyFrameworkClient";

  abstract class Stub extends Binder implements IDigitalKeyFrameworkClient {
    static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IDigitalKeyFrameworkClient asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      // Within the same process the Stub itself is returned, so request runs directly and params
      // and callback pass without parceling.
      if (local instanceof IDigitalKeyFrameworkClient) {
        return (IDigitalKeyFrameworkClient) local;
      }
      return new IDigitalKeyFrameworkClient() {
        @Override
        public void request(String method, Bundle params, IDigitalKeyCallback result) {
          BinderCall.call(binder, DESCRIPTOR, TRANSACTION_request, p -> {
            p.writeString(method);
            p.writeBundle(params);
            // A null callback goes out as a null binder; readStrongBinder then yields null,
            // Stub.asInterface returns null, and request receives null.
            p.writeStrongBinder(result == null ? null : result.asBinder());
          });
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
      if (code == TRANSACTION_request) {
        String method = data.readString();
        Bundle params = data.readBundle(getClass().getClassLoader());
        request(method, params, IDigitalKeyCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }
}
