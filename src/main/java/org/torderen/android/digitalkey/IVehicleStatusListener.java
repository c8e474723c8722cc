/*
 * Sends the vehicle events of one key across binder, with one transaction code per event.
 * asInterface returns the local Stub or a Proxy that writes the key id first and then the event's
 * fields through BinderCall; each call waits for the receiver. Stub.onTransact checks the token
 * via BinderCall.enforce, reads the fields back in the order they were written and calls the
 * matching VehicleEventListener method that the subclass implements.
 */
package org.torderen.android.digitalkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder form of VehicleEventListener: the vehicle events of one key, sent to the app that
 * registered the listener.
 */
public interface IVehicleStatusListener extends IInterface, VehicleEventListener {
  String DESCRIPTOR = "org.torderen.android.digitalkey.IVehicleStatusListener";

  abstract class Stub extends Binder implements IVehicleStatusListener {
    /**
     * The codes start at 1, the value of FIRST_CALL_TRANSACTION, so all six fall in the range
     * where BinderCall.enforce checks the token; both sides must agree on every number.
     */
    static final int TRANSACTION_onBleAuthStatusChange = 1;
    static final int TRANSACTION_onConsecutiveRkeConfirmation = 2;
    static final int TRANSACTION_onExecutionStatus = 3;
    static final int TRANSACTION_onFunctionStatus = 4;
    static final int TRANSACTION_onConnectionStateChange = 5;
    static final int TRANSACTION_onCustomEvent = 6;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IVehicleStatusListener asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IVehicleStatusListener) {
        return (IVehicleStatusListener) local;
      }
      return new Proxy(binder);
    }

    /**
     * Each method writes keyId first, and the matching case in onTransact reads it first with
     * createByteArray, so the field order here and there must change together.
     */
    private static final class Proxy implements IVehicleStatusListener {
      private final IBinder binder;

      Proxy(IBinder binder) {
        this.binder = binder;
      }

      @Override
      public IBinder asBinder() {
        return binder;
      }

      @Override
      public void onBleAuthStatusChange(byte[] keyId, int status) {
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onBleAuthStatusChange, p -> {
          p.writeByteArray(keyId);
          p.writeInt(status);
        });
      }

      @Override
      public void onConsecutiveRkeConfirmation(byte[] keyId, int value, int keyNo, int spaceType, byte[] nonce) {
        // value, keyNo and spaceType are written between the two arrays; a null keyId or nonce
        // travels as null.
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onConsecutiveRkeConfirmation, p -> {
          p.writeByteArray(keyId);
          p.writeInt(value);
          p.writeInt(keyNo);
          p.writeInt(spaceType);
          p.writeByteArray(nonce);
        });
      }

      @Override
      public void onExecutionStatus(byte[] keyId, int functionId, int status, int action) {
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onExecutionStatus, p -> {
          p.writeByteArray(keyId);
          p.writeInt(functionId);
          p.writeInt(status);
          p.writeInt(action);
        });
      }

      @Override
      public void onFunctionStatus(byte[] keyId, int functionId, int status) {
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onFunctionStatus, p -> {
          p.writeByteArray(keyId);
          p.writeInt(functionId);
          p.writeInt(status);
        });
      }

      @Override
      public void onConnectionStateChange(byte[] keyId, boolean isConnected) {
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onConnectionStateChange, p -> {
          p.writeByteArray(keyId);
          // The boolean travels as an int, 1 for true and 0 for false.
          p.writeInt(isConnected ? 1 : 0);
        });
      }

      @Override
      public void onCustomEvent(byte[] keyId, byte[] content) {
        BinderCall.call(binder, DESCRIPTOR, TRANSACTION_onCustomEvent, p -> {
          p.writeByteArray(keyId);
          p.writeByteArray(content);
        });
      }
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
      switch (code) {
        case TRANSACTION_onBleAuthStatusChange:
          onBleAuthStatusChange(data.createByteArray(), data.readInt());
          break;
        case TRANSACTION_onConsecutiveRkeConfirmation:
          onConsecutiveRkeConfirmation(data.createByteArray(), data.readInt(), data.readInt(),
            data.readInt(), data.createByteArray());
          break;
        case TRANSACTION_onExecutionStatus:
          onExecutionStatus(data.createByteArray(), data.readInt(), data.readInt(), data.readInt());
          break;
        case TRANSACTION_onFunctionStatus:
          onFunctionStatus(data.createByteArray(), data.readInt(), data.readInt());
          break;
        case TRANSACTION_onConnectionStateChange:
          // Any nonzero int reads as true, so the proxy's 1 gives true and its 0 gives false.
          onConnectionStateChange(data.createByteArray(), data.readInt() != 0);
          break;
        case TRANSACTION_onCustomEvent:
          onCustomEvent(data.createByteArray(), data.createByteArray());
          break;
        // Codes other than the six events fall through to Binder.onTransact.
        default:
          return super.onTransact(code, data, reply, flags);
      }
      // Written only after the event method returns normally; if the method throws, this line is
      // skipped.
      reply.writeNoException();
      return true;
    }
  }
}
