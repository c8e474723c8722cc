/*
 * Declares a Binder IPC contract of 59 void calls and supplies both ends of it: Stub, which a
 * service subclasses, and its private Proxy2, which clients get from Stub.asInterface when the
 * service lives in another process. A client call on Proxy2 writes the interface token and then
 * its arguments into a pooled Parcel, sends them with transact under a fixed code, and blocks
 * until the reply says whether the far side threw. On the service side Stub.onTransact checks the
 * token, reads the arguments back in the same order, invokes the matching abstract method and
 * writes an empty success reply. No call reads anything from the reply beyond that exception
 * status, so any result has to come back another way, such as the callback binders that most calls
 * pass along. ParcelableHelper gives both sides the same null-flag framing for Uri,
 * BluetoothDevice and KeyConfigurationData arguments.
 */
package org.solrafen.android.ccc.digitalkey;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Extends IInterface so that every implementation, whether a local Stub subclass or a Proxy2
 * around a remote binder, can hand back its IBinder through asBinder and be written into another
 * Parcel.
 */
public interface IDigitalKeyFramework extends IInterface {
    /**
     * Each proxy call writes this string first with writeInterfaceToken, and onTransact checks it
     * with enforceInterface; attachInterface and queryLocalInterface also key on it, so client and
     * service must agree on it character for character or every call fails the token check.
     */
    public static final String DESCRIPTOR = "org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework";

    /**
     * Sent as code 49: a null-flagged Uri, then the device name string, then the boolean as int 1
     * or 0, then the callback binder; a null activationCode travels as a single 0 int and reaches
     * the service as null.
     */
    void acceptSharingSession(Uri activationCode, String deviceName, boolean request, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 37 with nothing after the token but the callback binder.
     */
    void cancelCreateKey(IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 6: the key id string, then the callback binder.
     */
    void cancelSharingSession(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 51: the mailbox id string, then the callback binder; same wire shape as
     * cancelSharingSession, so only the code tells the two apart.
     */
    void cancelSharingSessionByMailboxId(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 33. Both int arrays are written length-prefixed, a null array as length -1
     * which createIntArray turns back into null, and isUnicast follows as 1 or 0 before the
     * callback binder.
     */
    void changeRkeStatusSubscription(String keyId, int[] vehicleStatusAdd, int[] vehicleStatusRemove, boolean isUnicast, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 47: key id string, then callback binder.
     */
    void checkAuthorizations(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 46: key id string, then callback binder.
     */
    void checkUserAuthenticationGracePeriod(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 10: key id string, then callback binder.
     */
    void confirmDigitalKeySharing(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 40; the matching disconnectVehicle uses code 41 with the same
     * string-plus-callback shape.
     */
    void connectVehicle(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 30: key id string, the two ints in declared order, a length-prefixed byte array
     * (null survives as null), then the callback binder.
     */
    void continueRkeAction(String keyId, int action, int chRange, byte[] data, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 1: the four strings in declared order, then the callback binder. All four share
     * one type on the wire, so two swapped string arguments at a call site would pass through
     * unnoticed.
     */
    void createDigitalKey(String sessionId, String region, String vehicleId, String deviceId, IDigitalKeyCallback callback) throws RemoteException;

    /**
     * Sent as code 18. It is the only call in which a value, the nullable BluetoothDevice, follows
     * the callback binder on the wire, because the wire order follows the parameter order exactly.
     */
    void createDigitalKeyBle(String region, String proprietaryBleData, String keyIdentifier, String vehicleId, IDigitalKeyCallback callbacks, BluetoothDevice device) throws RemoteException;

    /**
     * Sent as code 41: key id string, then callback binder.
     */
    void disconnectVehicle(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 2: the session string, then the callback binder.
     */
    void getDigitalKey(String session, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 7: session id string, then callback binder; code 52 carries a mailbox id in the
     * same shape.
     */
    void getSharingSession(String sessionId, IDigitalKeyCallback callbacks) throws RemoteException;

    void getSharingSessionByMailboxId(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 17: key id string, then signatureParameters as a length-prefixed byte array,
     * then the callback binder.
     */
    void getSignature(String keyId, byte[] signatureParameters, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 55, keyed by a vehicle id string rather than a key id.
     */
    void getSupportCapacity(String vehicleId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 56: vehicle id string, then callback binder.
     */
    void getVehicleConnectionStatus(String vehicleId, IDigitalKeyCallback callbacks) throws RemoteException;

    void getVehicleProprietaryData(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 38: key id string, then callback binder.
     */
    void getVehicleStatus(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 28 with only the callback binder after the token.
     */
    void getWirelessCapabilities(IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 36 with only the callback binder after the token.
     */
    void isCreateDigitalKeyPossible(IDigitalKeyCallback callbacks) throws RemoteException;

    void isSupportedByDevice(IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 3 with only the callback binder after the token.
     */
    void listDigitalKeyIds(IDigitalKeyCallback callbacks) throws RemoteException;

    void listSharingMailboxIds(IDigitalKeyCallback callbacks) throws RemoteException;

    void listSharingSessionIds(IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 25: the three strings in declared order, then the callback binder.
     */
    void managerKeyRequest(String keyId, String vehicleId, String proprietaryKeyData, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 54; notifyMailboxUpdated uses code 48 with the same mailbox-id-plus-callback
     * shape.
     */
    void notifyMailboxDeleted(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException;

    void notifyMailboxUpdated(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException;

    void openBluetooth(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 9: the null-flagged Uri, then the callback binder.
     */
    void redeemSharingSession(Uri uri, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 11. Its counterpart unregisterDigitalKeyEventCallback (code 12) sends only the
     * key id string, so whatever the service removes has to be found through that string alone.
     */
    void registerDigitalKeyEventCallback(String keyId, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 34 and paired with unregisterRkeCallback at code 35, which carries only the key
     * id.
     */
    void registerRkeCallback(String keyId, IDigitalKeyRkeCallback callbacks) throws RemoteException;

    /**
     * Sent as code 13 and paired with unregisterSharingEventCallback at code 14, which carries
     * only the key id.
     */
    void registerSharingEventCallback(String keyId, ISharingEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 39: key id string, then the IVehicleStatusCallback binder.
     */
    void registerVehicleStatus(String keyId, IVehicleStatusCallback callback) throws RemoteException;

    /**
     * Sent as code 5: key id string, null-flagged KeyConfigurationData, then callback binder.
     */
    void requestDigitalKeySharing(String keyId, KeyConfigurationData config, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 59, the highest code: key id, null-flagged config, useHumanInteraction as 1 or
     * 0, then the callback binder.
     */
    void requestDigitalKeySharingWithPin(String keyId, KeyConfigurationData config, boolean useHumanInteraction, IDigitalKeyCallback callbacks) throws RemoteException;

    void requestPermissions(IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 29: key id, action, chRange, callback binder; stopRkeAction at code 31 has the
     * same string-int-int shape with reason in the second int.
     */
    void requestRkeAction(String keyId, int action, int chRange, IDigitalKeyCallback callbacks) throws RemoteException;

    void requestRkeAllStatus(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 32: key id, then the int array length-prefixed (null as -1), then the callback
     * binder.
     */
    void requestRkeStatus(String keyId, int[] vehicleStatus, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 21. Like the other send and set calls from here to setDigitalKeyUaPolicy, it
     * passes an IDigitalKeyEventCallback rather than an IDigitalKeyCallback.
     */
    void sendDigitalKeyPassThroughCmd(String keyId, byte[] sendCmdMacData, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 23: key id string, slotId int, a length-prefixed byte array, then the event
     * callback binder.
     */
    void sendDigitalKeyRkeCmd(String keyId, int slotId, byte[] sendCmdCoordinatesData, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 57: vehicle id string, length-prefixed byte array, then callback binder.
     */
    void sendVehicleOemAppMessage(String vehicleId, byte[] data, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 20; it carries no key id, so the boolean as 1 or 0 is the first value after the
     * token.
     */
    void setDigitalKeyNewVehiclePolicy(boolean add, IDigitalKeyEventCallback callbacks) throws RemoteException;

    void setDigitalKeyPreferred(String keyId, boolean preferred, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 22: a single int, then the event callback binder.
     */
    void setDigitalKeyRkeAuthConfig(int rkeAuthenticationConfig, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 24: notificationPolicyType then registrationPolicyType, two plain ints that
     * only their order tells apart, then the event callback binder.
     */
    void setDigitalKeyUaPolicy(int notificationPolicyType, int registrationPolicyType, IDigitalKeyEventCallback callbacks) throws RemoteException;

    /**
     * Sent as code 44; gracePeriod is the only 64-bit value in the interface and goes through
     * writeLong and readLong.
     */
    void setUserAuthenticationGracePeriod(String keyId, long gracePeriod, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 16: key id string, policy string, then callback binder.
     */
    void setUserAuthenticationPolicy(String keyId, String userAuthenticationPolicy, IDigitalKeyCallback callbacks) throws RemoteException;

    void stopRkeAction(String keyId, int action, int reason, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 26 with only the callback binder after the token.
     */
    void terminateAllDigitalKey(IDigitalKeyCallback callbacks) throws RemoteException;

    void terminateDigitalKey(String keyId, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Sent as code 50: key id string, sharing device name string, then callback binder.
     */
    void terminateSharedDigitalKey(String keyId, String sharingDeviceName, IDigitalKeyCallback callbacks) throws RemoteException;

    void unregisterDigitalKeyEventCallback(String keyId) throws RemoteException;

    void unregisterRkeCallback(String keyId) throws RemoteException;

    void unregisterSharingEventCallback(String keyId) throws RemoteException;

    /**
     * Sent as code 58: mailbox id string, sharing data string, then callback binder.
     */
    void writeSharingData(String mailboxId, String sharingData, IDigitalKeyCallback callbacks) throws RemoteException;

    /**
     * Shared by Stub and Proxy2 so that every Parcelable argument is framed the same way on both
     * sides: an int presence flag, followed by the object's own fields only when that flag is
     * nonzero.
     */
    public static class ParcelableHelper {
        /**
         * Takes a raw Creator and returns Object, so each caller casts the result. The Creator
         * must match what the sender wrote, because it alone decides how many bytes it consumes
         * before the next argument is read.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        /**
         * The int i is passed through to writeToParcel as its flags; every proxy call here passes
         * 0.
         */
        static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
            writeNullableParcelable(parcel, parcelable, i);
        }

        // A leading int flag marks whether a value follows (0 means null).
        private static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero flag counts as present, so the writer's 1 and any other nonzero int read
            // alike; on 0 nothing more is consumed and the next argument starts right after the
            // flag.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 and then the body for a value, or a lone 0 for null, the exact inverse of
         * readNullableParcelable; for example, a null Uri costs one four-byte int, and the reader
         * sees 0 and returns null.
         */
        private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Service-side base class. A subclass implements the 59 methods and hands this object out as
     * an IBinder; remote calls reach it through onTransact, which unpacks the arguments and
     * dispatches to those methods.
     */
    abstract class Stub extends Binder implements IDigitalKeyFramework {
        /**
         * One transaction code per method, covering 1 through 59 with no gap or repeat. Proxy2
         * passes the same numbers as literals and the onTransact switch uses literals too, so a
         * renumbering has to change all three places together; a client and a service built with
         * different numbering would invoke the wrong method.
         */
        static final int TRANSACTION_acceptSharingSession = 49;
        static final int TRANSACTION_cancelCreateKey = 37;
        static final int TRANSACTION_cancelSharingSession = 6;
        static final int TRANSACTION_cancelSharingSessionByMailboxId = 51;
        static final int TRANSACTION_changeRkeStatusSubscription = 33;
        static final int TRANSACTION_checkAuthorizations = 47;
        static final int TRANSACTION_checkUserAuthenticationGracePeriod = 46;
        static final int TRANSACTION_confirmDigitalKeySharing = 10;
        static final int TRANSACTION_connectVehicle = 40;
        static final int TRANSACTION_continueRkeAction = 30;
        static final int TRANSACTION_createDigitalKey = 1;
        static final int TRANSACTION_createDigitalKeyBle = 18;
        static final int TRANSACTION_disconnectVehicle = 41;
        static final int TRANSACTION_getDigitalKey = 2;
        static final int TRANSACTION_getSharingSession = 7;
        static final int TRANSACTION_getSharingSessionByMailboxId = 52;
        static final int TRANSACTION_getSignature = 17;
        static final int TRANSACTION_getSupportCapacity = 55;
        static final int TRANSACTION_getVehicleConnectionStatus = 56;
        static final int TRANSACTION_getVehicleProprietaryData = 15;
        static final int TRANSACTION_getVehicleStatus = 38;
        static final int TRANSACTION_getWirelessCapabilities = 28;
        static final int TRANSACTION_isCreateDigitalKeyPossible = 36;
        static final int TRANSACTION_isSupportedByDevice = 27;
        static final int TRANSACTION_listDigitalKeyIds = 3;
        static final int TRANSACTION_listSharingMailboxIds = 53;
        static final int TRANSACTION_listSharingSessionIds = 8;
        static final int TRANSACTION_managerKeyRequest = 25;
        static final int TRANSACTION_notifyMailboxDeleted = 54;
        static final int TRANSACTION_notifyMailboxUpdated = 48;
        static final int TRANSACTION_openBluetooth = 42;
        static final int TRANSACTION_redeemSharingSession = 9;
        static final int TRANSACTION_registerDigitalKeyEventCallback = 11;
        static final int TRANSACTION_registerRkeCallback = 34;
        static final int TRANSACTION_registerSharingEventCallback = 13;
        static final int TRANSACTION_registerVehicleStatus = 39;
        static final int TRANSACTION_requestDigitalKeySharing = 5;
        static final int TRANSACTION_requestDigitalKeySharingWithPin = 59;
        static final int TRANSACTION_requestPermissions = 45;
        static final int TRANSACTION_requestRkeAction = 29;
        static final int TRANSACTION_requestRkeAllStatus = 43;
        static final int TRANSACTION_requestRkeStatus = 32;
        static final int TRANSACTION_sendDigitalKeyPassThroughCmd = 21;
        static final int TRANSACTION_sendDigitalKeyRkeCmd = 23;
        static final int TRANSACTION_sendVehicleOemAppMessage = 57;
        static final int TRANSACTION_setDigitalKeyNewVehiclePolicy = 20;
        static final int TRANSACTION_setDigitalKeyPreferred = 19;
        static final int TRANSACTION_setDigitalKeyRkeAuthConfig = 22;
        static final int TRANSACTION_setDigitalKeyUaPolicy = 24;
        static final int TRANSACTION_setUserAuthenticationGracePeriod = 44;
        static final int TRANSACTION_setUserAuthenticationPolicy = 16;
        static final int TRANSACTION_stopRkeAction = 31;
        static final int TRANSACTION_terminateAllDigitalKey = 26;
        static final int TRANSACTION_terminateDigitalKey = 4;
        static final int TRANSACTION_terminateSharedDigitalKey = 50;
        static final int TRANSACTION_unregisterDigitalKeyEventCallback = 12;
        static final int TRANSACTION_unregisterRkeCallback = 35;
        static final int TRANSACTION_unregisterSharingEventCallback = 14;
        static final int TRANSACTION_writeSharingData = 58;

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface on it return this,
         * which is what lets asInterface skip the proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, IDigitalKeyFramework.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder belongs to this process and its registered
         * interface is an IDigitalKeyFramework, that object comes back and calls become plain Java
         * calls with no Parcel; for a binder from another process queryLocalInterface yields null
         * and the caller gets a Proxy2 that marshals every call.
         */
        public static IDigitalKeyFramework asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IDigitalKeyFramework.DESCRIPTOR);
            // The instanceof test also covers a local binder registered under this descriptor with
            // some other type, which is then wrapped in a proxy instead of being miscast.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDigitalKeyFramework)) {
                return new Proxy2(iBinder);
            }
            return (IDigitalKeyFramework) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Locals for the two cases that decode a boolean in separate steps; cases 33, 49 and
            // 59 decode theirs inline with the same != 0 test.
            boolean newVehiclePolicy;
            boolean preferred;
            // Codes 1 to 16777215 form the user call range. For those, enforceInterface reads the
            // token the proxy wrote first and throws SecurityException on a mismatch; it has to
            // run before any argument is read, because it consumes that token from the front of
            // the parcel.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IDigitalKeyFramework.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION: report the descriptor
            if (i == 1598968902) {
                // The descriptor query lies outside the checked range, so no token is read for it,
                // and the reply carries just the descriptor string.
                parcel2.writeString(IDigitalKeyFramework.DESCRIPTOR);
                return true;
            }
            // Each case reads its arguments in exactly the order the matching Proxy2 method wrote
            // them. Most reads sit inline in the argument list, which works because Java evaluates
            // arguments left to right; moving a read out of line or reordering parameters must
            // keep that order, or later fields are taken from the wrong bytes.
            switch (i) {
                case 1:
                    // readString yields null wherever the proxy wrote null. writeNoException runs
                    // only after the method returns, so when the implementation throws, it is
                    // skipped and the exception leaves onTransact.
                    createDigitalKey(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 2:
                    // Only the callback types vary across cases;
                    // IDigitalKeyCallback.Stub.asInterface turns the incoming binder into a
                    // callable callback object.
                    getDigitalKey(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 3:
                    // Nothing but the callback binder follows the token for this call.
                    listDigitalKeyIds(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 4:
                    terminateDigitalKey(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 5:
                    // readParcelable returns whatever KeyConfigurationData.CREATOR builds, or null
                    // when the presence flag is 0, and the cast here gives it its type.
                    requestDigitalKeySharing(parcel.readString(), (KeyConfigurationData) ParcelableHelper.readParcelable(parcel, KeyConfigurationData.CREATOR), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 6:
                    cancelSharingSession(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 7:
                    getSharingSession(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 8:
                    listSharingSessionIds(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 9:
                    // The Uri uses the same presence-flag framing as the other Parcelables;
                    // Uri.CREATOR then reads the Uri's own encoding.
                    redeemSharingSession((Uri) ParcelableHelper.readParcelable(parcel, Uri.CREATOR), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 10:
                    confirmDigitalKeySharing(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 11:
                    // This registration passes an IDigitalKeyEventCallback binder, so its
                    // asInterface differs from the neighbouring cases.
                    registerDigitalKeyEventCallback(parcel.readString(), IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 12:
                    // Unregister calls carry no binder, so after the token only the key id string
                    // is read.
                    unregisterDigitalKeyEventCallback(parcel.readString());
                    parcel2.writeNoException();
                    break;
                case 13:
                    // Registration of an ISharingEventCallback; case 14 removes it by key id
                    // alone.
                    registerSharingEventCallback(parcel.readString(), ISharingEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 14:
                    unregisterSharingEventCallback(parcel.readString());
                    parcel2.writeNoException();
                    break;
                case 15:
                    getVehicleProprietaryData(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 16:
                    // Two strings in a row: key id first, then the policy string, matching the
                    // proxy's order.
                    setUserAuthenticationPolicy(parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 17:
                    // createByteArray returns null when the proxy wrote a null array (length -1)
                    // and a fresh array otherwise.
                    getSignature(parcel.readString(), parcel.createByteArray(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 18:
                    // The callback binder is read before the nullable BluetoothDevice, as the
                    // proxy wrote them; reading the device first would treat the binder's bytes as
                    // its presence flag.
                    createDigitalKeyBle(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()), (BluetoothDevice) ParcelableHelper.readParcelable(parcel, BluetoothDevice.CREATOR));
                    parcel2.writeNoException();
                    break;
                case 19:
                    // The key id must be read before the flag because the proxy wrote it first;
                    // keeping it in a local preserves that order once the boolean is decoded in
                    // separate steps.
                    String readString = parcel.readString();
                    // Any nonzero int is true; the proxy writes 1 for true and 0 for false.
                    if (parcel.readInt() != 0) {
                        preferred = true;
                    } else {
                        preferred = false;
                    }
                    setDigitalKeyPreferred(readString, preferred, IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 20:
                    // This call has no key id, so the flag is the first value after the token.
                    if (parcel.readInt() != 0) {
                        newVehiclePolicy = true;
                    } else {
                        newVehiclePolicy = false;
                    }
                    setDigitalKeyNewVehiclePolicy(newVehiclePolicy, IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 21:
                    sendDigitalKeyPassThroughCmd(parcel.readString(), parcel.createByteArray(), IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 22:
                    // A single int precedes the event callback binder.
                    setDigitalKeyRkeAuthConfig(parcel.readInt(), IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 23:
                    // slotId sits between the key id and the byte array, the order the proxy
                    // writes them.
                    sendDigitalKeyRkeCmd(parcel.readString(), parcel.readInt(), parcel.createByteArray(), IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 24:
                    // The two ints arrive as notificationPolicyType, then registrationPolicyType;
                    // nothing on the wire marks which is which, so only this order ties each value
                    // to its parameter.
                    setDigitalKeyUaPolicy(parcel.readInt(), parcel.readInt(), IDigitalKeyEventCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 25:
                    // Three strings in the order key id, vehicle id, key data, then the callback.
                    managerKeyRequest(parcel.readString(), parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 26:
                    terminateAllDigitalKey(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 27:
                    isSupportedByDevice(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 28:
                    getWirelessCapabilities(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 29:
                    // The two ints are read as action, then chRange.
                    requestRkeAction(parcel.readString(), parcel.readInt(), parcel.readInt(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 30:
                    // The byte array comes after both ints and before the callback binder; a null
                    // array arrives as null.
                    continueRkeAction(parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.createByteArray(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 31:
                    // Same string-int-int shape as case 29, but the second int is passed as
                    // reason.
                    stopRkeAction(parcel.readString(), parcel.readInt(), parcel.readInt(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 32:
                    // createIntArray returns null for a length of -1, so a null array from the
                    // client reaches the method as null.
                    requestRkeStatus(parcel.readString(), parcel.createIntArray(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 33:
                    // Two arrays, then the flag; a -1 length for either array turns it into null,
                    // and the flag is true for any nonzero int.
                    changeRkeStatusSubscription(parcel.readString(), parcel.createIntArray(), parcel.createIntArray(), parcel.readInt() != 0, IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 34:
                    // This registration passes an IDigitalKeyRkeCallback binder; case 35 removes
                    // it by key id alone.
                    registerRkeCallback(parcel.readString(), IDigitalKeyRkeCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 35:
                    unregisterRkeCallback(parcel.readString());
                    parcel2.writeNoException();
                    break;
                case 36:
                    isCreateDigitalKeyPossible(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 37:
                    cancelCreateKey(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 38:
                    getVehicleStatus(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 39:
                    // Carries an IVehicleStatusCallback binder instead of the usual
                    // IDigitalKeyCallback.
                    registerVehicleStatus(parcel.readString(), IVehicleStatusCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 40:
                    connectVehicle(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 41:
                    disconnectVehicle(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 42:
                    openBluetooth(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 43:
                    requestRkeAllStatus(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 44:
                    // readLong consumes the eight bytes writeLong produced; reading the value as
                    // an int would shift the callback read, and every read after it, by four
                    // bytes.
                    setUserAuthenticationGracePeriod(parcel.readString(), parcel.readLong(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 45:
                    requestPermissions(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 46:
                    checkUserAuthenticationGracePeriod(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 47:
                    checkAuthorizations(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 48:
                    notifyMailboxUpdated(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 49:
                    // The Uri comes first, before the device name, and the boolean sits between
                    // the string and the callback binder.
                    acceptSharingSession((Uri) ParcelableHelper.readParcelable(parcel, Uri.CREATOR), parcel.readString(), parcel.readInt() != 0, IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 50:
                    // Key id, then sharing device name, both read as strings.
                    terminateSharedDigitalKey(parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 51:
                    cancelSharingSessionByMailboxId(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 52:
                    getSharingSessionByMailboxId(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 53:
                    listSharingMailboxIds(IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 54:
                    notifyMailboxDeleted(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 55:
                    getSupportCapacity(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 56:
                    getVehicleConnectionStatus(parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 57:
                    // Vehicle id, then a byte array that may be null, then the callback binder.
                    sendVehicleOemAppMessage(parcel.readString(), parcel.createByteArray(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 58:
                    // Mailbox id, then the sharing data string, then the callback binder.
                    writeSharingData(parcel.readString(), parcel.readString(), IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 59:
                    // The config, with its presence flag, comes before the boolean, matching the
                    // proxy's write order.
                    requestDigitalKeySharingWithPin(parcel.readString(), (KeyConfigurationData) ParcelableHelper.readParcelable(parcel, KeyConfigurationData.CREATOR), parcel.readInt() != 0, IDigitalKeyCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                default:
                    // Any code not listed, including call-range codes above 59 after their token
                    // check, goes to Binder.onTransact, and its result is returned unchanged.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
            // Reached only through break, so every handled call reports true and its reply holds
            // just the no-exception marker.
            return true;
        }

        private static class Proxy2 implements IDigitalKeyFramework {
            /**
             * The remote binder every call transacts on; it is set in the constructor and never
             * reassigned in this class.
             */
            private IBinder binder;

            Proxy2(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.binder;
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void createDigitalKey(String sessionId, String region, String vehicleId, String deviceId, IDigitalKeyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must precede the arguments because enforceInterface on the Stub
                    // side reads it first.
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(sessionId);
                    data.writeString(region);
                    data.writeString(vehicleId);
                    data.writeString(deviceId);
                    // Writes the callback's binder, so the service receives a live reference it
                    // can call back on; a null callback is written as a null binder.
                    data.writeStrongInterface(callback);
                    // Flags 0 makes this a two-way call: the thread waits here until the service
                    // side has run the method and filled the reply.
                    this.binder.transact(1, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply; after the Stub's
                    // writeNoException it returns with nothing else to read, since these calls
                    // carry no return value.
                    reply.readException();
                } finally {
                    // The finally block returns both Parcels to the pool even when transact throws
                    // RemoteException; neither may be touched afterwards, since the pool can hand
                    // them to another caller.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getDigitalKey(String session, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(session);
                    data.writeStrongInterface(callbacks);
                    // The literal 2 must equal TRANSACTION_getDigitalKey; nothing ties the two
                    // together at compile time.
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void listDigitalKeyIds(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    // The request is just the token plus one binder.
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void terminateDigitalKey(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    // Code 4 is the case that reads one string and one IDigitalKeyCallback binder.
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestDigitalKeySharing(String keyId, KeyConfigurationData config, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // A null config is written as a lone 0 int, which onTransact reads back as
                    // null; 0 is passed as the write flags.
                    ParcelableHelper.writeParcelable(data, config, 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void cancelSharingSession(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getSharingSession(String sessionId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(sessionId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void listSharingSessionIds(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void redeemSharingSession(Uri uri, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    // The Uri goes through the same nullable framing, so a null uri reaches the
                    // service as null.
                    ParcelableHelper.writeParcelable(data, uri, 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void confirmDigitalKeySharing(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void registerDigitalKeyEventCallback(String keyId, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void unregisterDigitalKeyEventCallback(String keyId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // The reply holds nothing beyond the exception marker, yet the call still
                    // waits for it, so a failure on the service side surfaces here as an
                    // exception.
                    this.binder.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void registerSharingEventCallback(String keyId, ISharingEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void unregisterSharingEventCallback(String keyId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    this.binder.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getVehicleProprietaryData(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setUserAuthenticationPolicy(String keyId, String userAuthenticationPolicy, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // Policy string after the key id; case 16 reads them in this order.
                    data.writeString(userAuthenticationPolicy);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getSignature(String keyId, byte[] signatureParameters, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // A null array is written as length -1, which createByteArray on the Stub side
                    // turns back into null.
                    data.writeByteArray(signatureParameters);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void createDigitalKeyBle(String region, String proprietaryBleData, String keyIdentifier, String vehicleId, IDigitalKeyCallback callbacks, BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(region);
                    data.writeString(proprietaryBleData);
                    data.writeString(keyIdentifier);
                    data.writeString(vehicleId);
                    data.writeStrongInterface(callbacks);
                    // The device is written after the callback binder, and case 18 reads them in
                    // this same order.
                    ParcelableHelper.writeParcelable(data, device, 0);
                    this.binder.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setDigitalKeyPreferred(String keyId, boolean preferred, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // The boolean becomes 1 or 0; case 19 accepts any nonzero value as true.
                    data.writeInt(preferred ? 1 : 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setDigitalKeyNewVehiclePolicy(boolean add, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    // With no key id, this int directly follows the token.
                    data.writeInt(add ? 1 : 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void sendDigitalKeyPassThroughCmd(String keyId, byte[] sendCmdMacData, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeByteArray(sendCmdMacData);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setDigitalKeyRkeAuthConfig(int rkeAuthenticationConfig, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    // One int, then the event callback binder; case 22 reads the same two fields.
                    data.writeInt(rkeAuthenticationConfig);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void sendDigitalKeyRkeCmd(String keyId, int slotId, byte[] sendCmdCoordinatesData, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // slotId goes between the key id and the byte array, as case 23 expects.
                    data.writeInt(slotId);
                    data.writeByteArray(sendCmdCoordinatesData);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setDigitalKeyUaPolicy(int notificationPolicyType, int registrationPolicyType, IDigitalKeyEventCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    // Notification type before registration type; swapping these two writes would
                    // silently exchange the values on the service side.
                    data.writeInt(notificationPolicyType);
                    data.writeInt(registrationPolicyType);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void managerKeyRequest(String keyId, String vehicleId, String proprietaryKeyData, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeString(vehicleId);
                    data.writeString(proprietaryKeyData);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(25, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void terminateAllDigitalKey(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void isSupportedByDevice(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getWirelessCapabilities(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestRkeAction(String keyId, int action, int chRange, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // action then chRange, as case 29 reads them.
                    data.writeInt(action);
                    data.writeInt(chRange);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void continueRkeAction(String keyId, int action, int chRange, byte[] data, IDigitalKeyCallback callbacks) throws RemoteException {
                // Named data2 because the byte[] parameter already uses the name data; data2 is
                // the request Parcel and data the payload written into it.
                Parcel data2 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data2.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data2.writeString(keyId);
                    data2.writeInt(action);
                    data2.writeInt(chRange);
                    // The payload follows both ints and precedes the callback, matching case 30.
                    data2.writeByteArray(data);
                    data2.writeStrongInterface(callbacks);
                    this.binder.transact(30, data2, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data2.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void stopRkeAction(String keyId, int action, int reason, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeInt(action);
                    // In this call the second int carries reason, where requestRkeAction carries
                    // chRange.
                    data.writeInt(reason);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestRkeStatus(String keyId, int[] vehicleStatus, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // writeIntArray writes the length and then each element, with -1 standing for
                    // a null array.
                    data.writeIntArray(vehicleStatus);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(32, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void changeRkeStatusSubscription(String keyId, int[] vehicleStatusAdd, int[] vehicleStatusRemove, boolean isUnicast, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeIntArray(vehicleStatusAdd);
                    data.writeIntArray(vehicleStatusRemove);
                    // The flag goes after both arrays; case 33 reads it with != 0.
                    data.writeInt(isUnicast ? 1 : 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void registerRkeCallback(String keyId, IDigitalKeyRkeCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(34, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void unregisterRkeCallback(String keyId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // Sends only the key id; no binder is written for unregistration.
                    this.binder.transact(35, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void isCreateDigitalKeyPossible(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(36, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void cancelCreateKey(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(37, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getVehicleStatus(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(38, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void registerVehicleStatus(String keyId, IVehicleStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // This call passes an IVehicleStatusCallback, which case 39 reads back with
                    // that type's asInterface.
                    data.writeStrongInterface(callback);
                    this.binder.transact(39, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void connectVehicle(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(40, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void disconnectVehicle(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(41, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void openBluetooth(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(42, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestRkeAllStatus(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(43, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void setUserAuthenticationGracePeriod(String keyId, long gracePeriod, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // writeLong keeps all 64 bits of gracePeriod; case 44 reads it with readLong.
                    data.writeLong(gracePeriod);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(44, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestPermissions(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(45, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void checkUserAuthenticationGracePeriod(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(46, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void checkAuthorizations(String keyId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(47, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void notifyMailboxUpdated(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(mailboxId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(48, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void acceptSharingSession(Uri activationCode, String deviceName, boolean request, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    // The activation Uri comes first, before the device name, in its nullable
                    // framing.
                    ParcelableHelper.writeParcelable(data, activationCode, 0);
                    data.writeString(deviceName);
                    // request becomes 1 or 0 between the string and the callback binder.
                    data.writeInt(request ? 1 : 0);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(49, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void terminateSharedDigitalKey(String keyId, String sharingDeviceName, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    // Key id first, then the sharing device name; both are strings, so only this
                    // order tells them apart.
                    data.writeString(sharingDeviceName);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(50, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void cancelSharingSessionByMailboxId(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(mailboxId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(51, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getSharingSessionByMailboxId(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(mailboxId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(52, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void listSharingMailboxIds(IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(53, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void notifyMailboxDeleted(String mailboxId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(mailboxId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(54, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getSupportCapacity(String vehicleId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(vehicleId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(55, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void getVehicleConnectionStatus(String vehicleId, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(vehicleId);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(56, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void sendVehicleOemAppMessage(String vehicleId, byte[] data, IDigitalKeyCallback callbacks) throws RemoteException {
                // As in continueRkeAction, data2 is the request Parcel and data the byte payload.
                Parcel data2 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data2.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data2.writeString(vehicleId);
                    // The payload goes between the vehicle id and the callback binder, matching
                    // case 57.
                    data2.writeByteArray(data);
                    data2.writeStrongInterface(callbacks);
                    this.binder.transact(57, data2, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data2.recycle();
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void writeSharingData(String mailboxId, String sharingData, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(mailboxId);
                    data.writeString(sharingData);
                    data.writeStrongInterface(callbacks);
                    this.binder.transact(58, data, reply, 0);
                    reply.readException();
                    // Both Parcels are recycled here on the success path, and in the catch below
                    // before rethrowing, so each path releases them once, the same outcome the
                    // finally blocks elsewhere give.
                    reply.recycle();
                    data.recycle();
                } catch (Throwable th) {
                    reply.recycle();
                    data.recycle();
                    // Rethrowing a caught Throwable compiles here because Java's precise rethrow
                    // lets only RemoteException or unchecked throwables escape from this try body,
                    // which fits the declared throws RemoteException.
                    throw th;
                }
            }

            @Override // org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
            public void requestDigitalKeySharingWithPin(String keyId, KeyConfigurationData config, boolean useHumanInteraction, IDigitalKeyCallback callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDigitalKeyFramework.DESCRIPTOR);
                    data.writeString(keyId);
                    ParcelableHelper.writeParcelable(data, config, 0);
                    // useHumanInteraction follows the config and precedes the callback binder;
                    // case 59 reads it with != 0.
                    data.writeInt(useHumanInteraction ? 1 : 0);
                    data.writeStrongInterface(callbacks);
                    // Code 59 is the highest in the table and must stay equal to
                    // TRANSACTION_requestDigitalKeySharingWithPin.
                    this.binder.transact(59, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
