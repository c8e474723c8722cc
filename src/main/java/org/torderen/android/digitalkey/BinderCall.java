package org.torderen.android.digitalkey;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Consumer;

/**
 * The sending side shared by the proxies of this package: one synchronous transaction (flags 0)
 * with the interface token, then what args writes. readException rethrows any exception the
 * remote wrote into the reply; a RemoteException passes through unchecked.
 */
final class BinderCall {
  private BinderCall() {
  }

  static void call(IBinder binder, String descriptor, int code, Consumer<Parcel> args) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(descriptor);
      args.accept(data);
      binder.transact(code, data, reply, 0);
      reply.readException();
    } catch (RemoteException e) {
      throw BinderCall.<RuntimeException>rethrow(e);
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Checks the token of an application code and answers IBinder.INTERFACE_TRANSACTION. Returns
   * true when the transaction was that query and is done.
   */
  static boolean enforce(int code, Parcel data, Parcel reply, String descriptor) {
    if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
      data.enforceInterface(descriptor);
    }
    if (code == IBinder.INTERFACE_TRANSACTION) {
      reply.writeString(descriptor);
      return true;
    }
    return false;
  }
}
