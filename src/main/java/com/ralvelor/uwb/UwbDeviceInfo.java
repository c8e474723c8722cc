/*
 * Holds the version numbers, device name and chip ID that describe a UWB device, and carries them
 * across Android process boundaries as a Parcelable. The public constructor fills the fields from
 * its arguments, and `writeToParcel` flattens them. `CREATOR` then rebuilds an instance through
 * the protected `Parcel` constructor, which reads the values back in the same sequence. The two
 * byte arrays are stored and returned by reference, so callers and the instance share them.
 * `toString` renders both arrays as hex for logging.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbDeviceInfo implements Parcelable {

    /**
     * Holds the array given to the public constructor after `HexUtils.reverseInPlace` has run on
     * it; the `Parcel` constructor stores the unparcelled array without that call.
     */
    private byte[] mDeviceName;
    private int mUciMajorVersion;
    private int mUciMaintenanceVersion;
    private int mUciMinorVersion;
    private int mUciTestMajorVersion;
    private int mUciMaintenanceTestVersion;
    private int mUciTestMinorVersion;
    private int mMwMajorVersion;
    private int mMwMinorVersion;
    private int mFwMajorVersion;
    private int mFwMinorVersion;
    private int mFwRcVersion;
    private int mVendorUciMajorVersion;
    private int mVendorUciMinorVersion;
    private int mMacMajorVersion;
    private int mMacMaintenanceVersion;
    private int mMacMinorVersion;
    private int mPhyMajorVersion;
    private int mPhyMaintenanceVersion;
    private int mPhyMinorVersion;
    /**
     * Stored exactly as passed, with no transformation, unlike the device name.
     */
    private byte[] mChipId;
    private int mFiraUciGenMajorVersion;
    private int mFiraUciGenMinorVersion;
    private int mFiraUciGenPatchVersion;
    private int mFiraUciTestMajorVersion;
    private int mFiraUciTestMinorVersion;
    private int mFiraUciTestPatchVersion;
    private int mVendorUciPatchVersion;
    private int mUwbsMaxPpmValue;

    /**
     * Parameters are grouped differently from the field declarations: MAC and PHY follow UCI, and
     * the UCI test values come before the device name. `writeToParcel` and the `Parcel`
     * constructor use this same grouping. Every version argument is an `int`, so two swapped
     * arguments still compile and are stored in the wrong fields without any error.
     */
    public UwbDeviceInfo(int UciMajorVersion, int UciMaintenanceVersion, int UciMinorVersion,
                         int MacMajorVersion, int MacMaintenanceVersion, int MacMinorVersion,
                         int PhyMajorVersion, int PhyMaintenanceVersion, int PhyMinorVersion,
                         int UciTestMajorVersion, int UciTestMaintenanceVersion, int UciTestMinorVersion,
                         byte[] DeviceName, int MwMajorVersion, int MwMinorVersion, int FwMajorVersion,
                         int FwMinorVersion, int FwRcVersion, int VendorUciMajorVersion, int VendorUciMinorVersion,
                         int VendorUciPatchVersion, byte[] ChipId, int FiraUciGenMajorVersion,
                         int FiraUciGenMinorVersion, int FiraUciGenPatchVersion, int FiraUciTestMajorVersion,
                         int FiraUciTestMinorVersion, int FiraUciTestPatchVersion, int UwbsMaxPpmValue) {
        mUciMajorVersion = UciMajorVersion;
        mUciMaintenanceVersion = UciMaintenanceVersion;
        mUciMinorVersion = UciMinorVersion;
        mMacMajorVersion = MacMajorVersion;
        mMacMaintenanceVersion = MacMaintenanceVersion;
        mMacMinorVersion = MacMinorVersion;
        mPhyMajorVersion = PhyMajorVersion;
        mPhyMaintenanceVersion = PhyMaintenanceVersion;
        mPhyMinorVersion = PhyMinorVersion;
        mUciTestMajorVersion = UciTestMajorVersion;
        // The parameter name `UciTestMaintenanceVersion` maps to the field
        // `mUciMaintenanceTestVersion`. `getUciTestMaintenanceVersion` reads that field, so the
        // different word order stays internal.
        mUciMaintenanceTestVersion = UciTestMaintenanceVersion;
        mUciTestMinorVersion = UciTestMinorVersion;
        mDeviceName = DeviceName;
        // The field keeps the caller's reference rather than a copy, so whatever `reverseInPlace`
        // does to the array is visible in the caller's array too. Building a second instance from
        // the same array applies the call again.
        HexUtils.reverseInPlace(mDeviceName);
        mMwMajorVersion = MwMajorVersion;
        mMwMinorVersion = MwMinorVersion;
        mFwMajorVersion = FwMajorVersion;
        mFwMinorVersion = FwMinorVersion;
        mFwRcVersion = FwRcVersion;
        mVendorUciMajorVersion = VendorUciMajorVersion;
        mVendorUciMinorVersion = VendorUciMinorVersion;
        mVendorUciPatchVersion = VendorUciPatchVersion;
        mChipId = ChipId;
        mFiraUciGenMajorVersion = FiraUciGenMajorVersion;
        mFiraUciGenMinorVersion = FiraUciGenMinorVersion;
        mFiraUciGenPatchVersion = FiraUciGenPatchVersion;
        mFiraUciTestMajorVersion = FiraUciTestMajorVersion;
        mFiraUciTestMinorVersion = FiraUciTestMinorVersion;
        mFiraUciTestPatchVersion = FiraUciTestPatchVersion;
        mUwbsMaxPpmValue = UwbsMaxPpmValue;
    }

    public int getUciMajorVersion() {
        return mUciMajorVersion;
    }
    public int getUciMaintenanceVersion() {
        return mUciMaintenanceVersion;
    }
    public int getUciMinorVersion() {
        return mUciMinorVersion;
    }
    public int getMacMajorVersion() {
        return mMacMajorVersion;
    }
    public int getMacMaintenanceVersion() {
        return mMacMaintenanceVersion;
    }
    public int getMacMinorVersion() {
        return mMacMinorVersion;
    }
    public int getPhyMajorVersion() {
        return mPhyMajorVersion;
    }
    public int getPhyMaintenanceVersion() {
        return mPhyMaintenanceVersion;
    }
    public int getPhyMinorVersion() {
        return mPhyMinorVersion;
    }
    public int getUciTestMajorVersion() {
        return mUciTestMajorVersion;
    }
    public int getUciTestMaintenanceVersion() {
        return mUciMaintenanceTestVersion;
    }
    public int getUciTestMinorVersion() {
        return mUciTestMinorVersion;
    }
    /**
     * Returns the internal array itself, so writes by the caller change this object's state and
     * its later parcel output.
     */
    public byte[] getDeviceName() {
        return mDeviceName;
    }
    public int getMwMajorVersion() {
        return mMwMajorVersion;
    }
    public int getMwMinorVersion() {
        return mMwMinorVersion;
    }
    public int getFwMajorVersion() {
        return mFwMajorVersion;
    }
    public int getFwMinorVersion() {
        return mFwMinorVersion;
    }
    public int getFwRcVersion() {
        return mFwRcVersion;
    }
    public int getVendorUciMajorVersion() {
        return mVendorUciMajorVersion;
    }
    public int getVendorUciMinorVersion() {
        return mVendorUciMinorVersion;
    }
    public int getVendorUciPatchVersion() {
        return mVendorUciPatchVersion;
    }
    /**
     * Same sharing as the device name: the returned array is the stored one.
     */
    public byte[] getChipId() {
        return mChipId;
    }
    public int getFiraUciGenMajorVersion() {
        return mFiraUciGenMajorVersion;
    }
    public int getFiraUciGenMinorVersion() {
        return mFiraUciGenMinorVersion;
    }
    public int getFiraUciGenPatchVersion() {
        return mFiraUciGenPatchVersion;
    }
    public int getFiraUciTestMajorVersion() {
        return mFiraUciTestMajorVersion;
    }
    public int getFiraUciTestMinorVersion() {
        return mFiraUciTestMinorVersion;
    }
    public int getFiraUciTestPatchVersion() {
        return mFiraUciTestPatchVersion;
    }
    public int getUwbsMaxPpmValue() {
        return mUwbsMaxPpmValue;
    }

    /**
     * Returning 0 declares that the flattened data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Field order here differs from the parcel order and is meant for logs only. Both byte
        // arrays pass through `HexUtils.bytesToHex`.
        return "UwbDeviceInfo {" +
                " DeviceName = " + HexUtils.bytesToHex(mDeviceName) +
                ", UciMajorVersion = " + mUciMajorVersion +
                ", UciMaintenanceVersion = " + mUciMaintenanceVersion +
                ", UciMinorVersion = " + mUciMinorVersion +
                ", UciTestMajorVersion = " + mUciTestMajorVersion +
                ", UciTestMaintenanceVersion = " + mUciMaintenanceTestVersion +
                ", UciTestMinorVersion = " + mUciTestMinorVersion +
                ", MwMajorVersion = " + mMwMajorVersion +
                ", MwMinorVersion = " + mMwMinorVersion +
                ", FwMajorVersion = " + mFwMajorVersion +
                ", FwMinorVersion = " + mFwMinorVersion +
                ", FwRcVersion = " + mFwRcVersion +
                ", VendorUciMajorVersion = " + mVendorUciMajorVersion +
                ", VendorUciMinorVersion = " + mVendorUciMinorVersion +
                ", MacMajorVersion = " + mMacMajorVersion +
                ", MacMaintenanceVersion = " + mMacMaintenanceVersion +
                ", MacMinorVersion = " + mMacMinorVersion +
                ", PhyMajorVersion = " + mPhyMajorVersion +
                ", PhyMaintenanceVersion = " + mPhyMaintenanceVersion +
                ", PhyMinorVersion = " + mPhyMinorVersion +
                ", ChipId = " + HexUtils.bytesToHex(mChipId) +
                ", FiraUciGenMajorVersion = " + mFiraUciGenMajorVersion +
                ", FiraUciGenMinorVersion = " + mFiraUciGenMinorVersion +
                ", FiraUciGenPatchVersion = " + mFiraUciGenPatchVersion +
                ", FiraUciTestMajorVersion = " + mFiraUciTestMajorVersion +
                ", FiraUciTestMinorVersion = " + mFiraUciTestMinorVersion +
                ", FiraUciTestPatchVersion = " + mFiraUciTestPatchVersion +
                ", UwbsMaxPpmValue = " + mUwbsMaxPpmValue +
                '}';
    }

    /**
     * A `Parcel` carries no field tags, so this write sequence must match the `Parcel`
     * constructor's reads one for one. For example, an int added after `mUciMajorVersion` here but
     * not in the reader would land in `mUciMaintenanceVersion`, and every later value would shift
     * by one slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mUciMajorVersion);
        dest.writeInt(mUciMaintenanceVersion);
        dest.writeInt(mUciMinorVersion);
        dest.writeInt(mMacMajorVersion);
        dest.writeInt(mMacMaintenanceVersion);
        dest.writeInt(mMacMinorVersion);
        dest.writeInt(mPhyMajorVersion);
        dest.writeInt(mPhyMaintenanceVersion);
        dest.writeInt(mPhyMinorVersion);
        dest.writeInt(mUciTestMajorVersion);
        dest.writeInt(mUciMaintenanceTestVersion);
        dest.writeInt(mUciTestMinorVersion);
        // `writeByteArray` writes a length prefix before the bytes; a null array is written as
        // length -1, and `createByteArray` turns that back into null.
        dest.writeByteArray(mDeviceName);
        dest.writeInt(mMwMajorVersion);
        dest.writeInt(mMwMinorVersion);
        dest.writeInt(mFwMajorVersion);
        dest.writeInt(mFwMinorVersion);
        dest.writeInt(mFwRcVersion);
        dest.writeInt(mVendorUciMajorVersion);
        dest.writeInt(mVendorUciMinorVersion);
        dest.writeInt(mVendorUciPatchVersion);
        dest.writeByteArray(mChipId);
        dest.writeInt(mFiraUciGenMajorVersion);
        dest.writeInt(mFiraUciGenMinorVersion);
        dest.writeInt(mFiraUciGenPatchVersion);
        dest.writeInt(mFiraUciTestMajorVersion);
        dest.writeInt(mFiraUciTestMinorVersion);
        dest.writeInt(mFiraUciTestPatchVersion);
        dest.writeInt(mUwbsMaxPpmValue);
    }

    /**
     * The Parcelable framework finds this static field by name to recreate instances, so it must
     * stay `public static final` and be named `CREATOR`.
     */
    public static final Parcelable.Creator<UwbDeviceInfo> CREATOR = new Parcelable.Creator<UwbDeviceInfo>() {
        @Override
        public UwbDeviceInfo createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which holds the read sequence.
            return new UwbDeviceInfo(in);
        }

        @Override
        public UwbDeviceInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new UwbDeviceInfo[size];
        }
    };

    /**
     * Reads values in the exact sequence `writeToParcel` wrote them. It skips `reverseInPlace`
     * because the written device name came from an already-constructed instance, so a round trip
     * leaves the bytes unchanged.
     */
    protected UwbDeviceInfo(Parcel in) {
        mUciMajorVersion = in.readInt();
        mUciMaintenanceVersion = in.readInt();
        mUciMinorVersion = in.readInt();
        mMacMajorVersion = in.readInt();
        mMacMaintenanceVersion = in.readInt();
        mMacMinorVersion = in.readInt();
        mPhyMajorVersion = in.readInt();
        mPhyMaintenanceVersion = in.readInt();
        mPhyMinorVersion = in.readInt();
        mUciTestMajorVersion = in.readInt();
        mUciMaintenanceTestVersion = in.readInt();
        mUciTestMinorVersion = in.readInt();
        // Allocates a fresh array from the length prefix, so the rebuilt object shares no array
        // with the sender.
        mDeviceName = in.createByteArray();
        mMwMajorVersion = in.readInt();
        mMwMinorVersion = in.readInt();
        mFwMajorVersion = in.readInt();
        mFwMinorVersion = in.readInt();
        mFwRcVersion = in.readInt();
        mVendorUciMajorVersion = in.readInt();
        mVendorUciMinorVersion = in.readInt();
        mVendorUciPatchVersion = in.readInt();
        mChipId = in.createByteArray();
        mFiraUciGenMajorVersion = in.readInt();
        mFiraUciGenMinorVersion = in.readInt();
        mFiraUciGenPatchVersion = in.readInt();
        mFiraUciTestMajorVersion = in.readInt();
        mFiraUciTestMinorVersion = in.readInt();
        mFiraUciTestPatchVersion = in.readInt();
        mUwbsMaxPpmValue = in.readInt();
    }
}
