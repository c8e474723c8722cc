/*
 * Stand-in for the TEE digital-key HAL's AIDL callback (vendor.oplus.hardware.digitalkey): the HAL
 * answers a command through onValues(command id, output data, response code).
 */
package vendor.oplus.hardware.digitalkey;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInvokeCmdCB extends IInterface {
    String DESCRIPTOR = "vendor.oplus.hardware.digitalkey.IInvokeCmdCB";

    void onValues(int cmdId, byte[] outputData, int responseCode) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IInvokeCmdCB {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
