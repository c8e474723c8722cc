/*
 * Holds one two-way ranging measurement for a peer given by a MAC address: status, distance, angle
 * values with their FoM companions, slot index, and optional RSSI, second distance and Pdoa data.
 * Instances are built by one of two constructors and read only through getters. They move between
 * processes as a Parcelable, where writeToParcel and the Parcel constructor must handle the
 * eighteen fields in the same order. toString formats the same fields for logs through HexUtils.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbTwoWayMeasurementData implements Parcelable {
    /**
     * Stored by reference from the constructor and returned as is by getMacAddress, so later
     * changes the caller makes to that array show up in this object.
     */
    private byte[] mMacAddress;
    private int mRangingStatus;
    private int mNLoS;
    private int mDistance;
    private float mAoaAzimuth;
    private int mAoaAzimuthFoM;
    private float mAoaElevation;
    private int mAoaElevationFoM;
    private float mAoaDestAzimuth;
    private int mAoaDestAzimuthFoM;
    private float mAoaDestElevation;
    private int mAoaDestElevationFoM;
    private int mSlotIndex;

    /**
     * These five fields are filled only by the eighteen-argument constructor. The
     * thirteen-argument one sets the numbers to 0 and the arrays to null.
     */
    private float mRssiRX1;
    private float mRssiRX2;
    private int mDistance2;
    /**
     * May be null. mPdoa and mPdoaIndex are separate arrays, and nothing here checks that their
     * lengths match.
     */
    private float[] mPdoa;
    private int[] mPdoaIndex;

    public float getAoaAzimuth() {
        return this.mAoaAzimuth;
    }

    public int getAoaAzimuthFoM() {
        return this.mAoaAzimuthFoM;
    }

    public float getAoaDestAzimuth() {
        return this.mAoaDestAzimuth;
    }

    public int getAoaDestAzimuthFoM() {
        return this.mAoaDestAzimuthFoM;
    }

    public float getAoaDestElevation() {
        return this.mAoaDestElevation;
    }

    public int getAoaDestElevationFoM() {
        return this.mAoaDestElevationFoM;
    }

    public float getAoaElevation() {
        return this.mAoaElevation;
    }

    public int getAoaElevationFoM() {
        return this.mAoaElevationFoM;
    }

    public int getDistance() {
        return this.mDistance;
    }

    public int getDistance2() {
        return this.mDistance2;
    }

    public byte[] getMacAddress() {
        return this.mMacAddress;
    }

    public int getNLoS() {
        return this.mNLoS;
    }

    /**
     * Returns the stored array itself, or null when the object was built with the shorter
     * constructor.
     */
    public float[] getPdoa() {
        return this.mPdoa;
    }

    public int[] getPdoaIndex() {
        return this.mPdoaIndex;
    }

    public int getRangingStatus() {
        return this.mRangingStatus;
    }

    public float getRssiRX1() {
        return this.mRssiRX1;
    }

    public float getRssiRX2() {
        return this.mRssiRX2;
    }

    public int getSlotIndex() {
        return this.mSlotIndex;
    }

    @Override
    public String toString() {
        // A null MAC address or Pdoa array prints as "null", because the helpers return null and
        // string concatenation renders it that way. The slot index goes through
        // intToLittleEndianHex, so slot 1 prints as "0x01000000".
        return "UwbTwoWayMeasurementData {  MacAddress = " + HexUtils.bytesToHex(mMacAddress) + ", RangingStatus = " + mRangingStatus
                + ", NLoS = " + mNLoS + ", Distance = " + mDistance + ", AoaAzimuth = " + mAoaAzimuth + ", AoaAzimuthFoM = "
                + mAoaAzimuthFoM + ", AoaElevation = " + mAoaElevation + ", AoaElevationFoM = " + mAoaElevationFoM + ", AoaDestAzimuth = "
                + mAoaDestAzimuth + ", AoaDestAzimuthFoM = " + mAoaDestAzimuthFoM + ", AoaDestElevation = " + mAoaDestElevation
                + ", AoaDestElevationFoM = " + mAoaDestElevationFoM + ", SlotIndex = 0x" + HexUtils.intToLittleEndianHex(mSlotIndex)
                + ", RssiRx1 = " + mRssiRX1 + ", RssiRx2 = " + mRssiRX2 + ", Distance2 = " + mDistance2 + ", Pdoa = "
                + HexUtils.floatArrayToString(mPdoa) + ", PdoaIndex = " + HexUtils.intArrayToString(mPdoaIndex) + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format, and the Parcel constructor reads the same fields in
        // the same order. Add, remove or reorder a field in both places together, or every later
        // value is read from the wrong offset. Parcel writes a null array as length -1, and it
        // comes back as null.
        dest.writeByteArray(mMacAddress);
        dest.writeInt(mRangingStatus);
        dest.writeInt(mNLoS);
        dest.writeInt(mDistance);
        dest.writeFloat(mAoaAzimuth);
        dest.writeInt(mAoaAzimuthFoM);
        dest.writeFloat(mAoaElevation);
        dest.writeInt(mAoaElevationFoM);
        dest.writeFloat(mAoaDestAzimuth);
        dest.writeInt(mAoaDestAzimuthFoM);
        dest.writeFloat(mAoaDestElevation);
        dest.writeInt(mAoaDestElevationFoM);
        dest.writeInt(mSlotIndex);
        dest.writeFloat(mRssiRX1);
        dest.writeFloat(mRssiRX2);
        dest.writeInt(mDistance2);
        dest.writeFloatArray(mPdoa);
        dest.writeIntArray(mPdoaIndex);
    }

    /**
     * Android looks up this public static field named CREATOR when unparceling. createFromParcel
     * passes the Parcel to the protected constructor.
     */
    public static final Parcelable.Creator<UwbTwoWayMeasurementData> CREATOR = new Parcelable.Creator<UwbTwoWayMeasurementData>() {
        @Override
        public UwbTwoWayMeasurementData createFromParcel(Parcel in) {
            return new UwbTwoWayMeasurementData(in);
        }

        @Override
        public UwbTwoWayMeasurementData[] newArray(int size) {
            return new UwbTwoWayMeasurementData[size];
        }
    };

    /**
     * Shorter form for measurements without RSSI, second distance or Pdoa data. It leaves those as
     * 0 and null, which writeToParcel and toString both accept.
     */
    public UwbTwoWayMeasurementData(byte[] macAddress, int rangingStatus, int nLoS, int distance, float aoaAzimuthRad, int aoaAzimuthFoM,
            float aoaElevationRad, int aoaElevationFoM, float aoaDestAzimuthRad, int aoaDestAzimuthFoM, float aoaDestElevationRad,
            int aoaDestElevationFoM, int slotIndex) {
        this.mMacAddress = macAddress;
        this.mRangingStatus = rangingStatus;
        this.mNLoS = nLoS;
        this.mDistance = distance;
        this.mAoaAzimuth = aoaAzimuthRad;
        this.mAoaAzimuthFoM = aoaAzimuthFoM;
        this.mAoaElevation = aoaElevationRad;
        this.mAoaElevationFoM = aoaElevationFoM;
        this.mAoaDestAzimuth = aoaDestAzimuthRad;
        this.mAoaDestAzimuthFoM = aoaDestAzimuthFoM;
        this.mAoaDestElevation = aoaDestElevationRad;
        this.mAoaDestElevationFoM = aoaDestElevationFoM;
        this.mSlotIndex = slotIndex;
        this.mRssiRX1 = 0;
        this.mRssiRX2 = 0;
        this.mDistance2 = 0;
        this.mPdoa = null;
        this.mPdoaIndex = null;
    }

    /**
     * Full form. Every argument is stored without checks, and the arrays are kept by reference.
     */
    public UwbTwoWayMeasurementData(byte[] macAddress, int rangingStatus, int nLoS, int distance, float aoaAzimuthRad, int aoaAzimuthFoM,
            float aoaElevationRad, int aoaElevationFoM, float aoaDestAzimuthRad, int aoaDestAzimuthFoM, float aoaDestElevationRad,
            int aoaDestElevationFoM, int slotIndex, float rssiRX1, float rssiRX2, int distance2, float[] pdoa, int[] pdoaIndex) {
        this.mMacAddress = macAddress;
        this.mRangingStatus = rangingStatus;
        this.mNLoS = nLoS;
        this.mDistance = distance;
        this.mAoaAzimuth = aoaAzimuthRad;
        this.mAoaAzimuthFoM = aoaAzimuthFoM;
        this.mAoaElevation = aoaElevationRad;
        this.mAoaElevationFoM = aoaElevationFoM;
        this.mAoaDestAzimuth = aoaDestAzimuthRad;
        this.mAoaDestAzimuthFoM = aoaDestAzimuthFoM;
        this.mAoaDestElevation = aoaDestElevationRad;
        this.mAoaDestElevationFoM = aoaDestElevationFoM;
        this.mSlotIndex = slotIndex;
        this.mRssiRX1 = rssiRX1;
        this.mRssiRX2 = rssiRX2;
        this.mDistance2 = distance2;
        this.mPdoa = pdoa;
        this.mPdoaIndex = pdoaIndex;
    }

    /**
     * Mirrors writeToParcel field by field. createByteArray, createFloatArray and createIntArray
     * build fresh arrays from the parcel, so the result holds its own arrays.
     */
    protected UwbTwoWayMeasurementData(Parcel in) {
        this.mMacAddress = in.createByteArray();
        this.mRangingStatus = in.readInt();
        this.mNLoS = in.readInt();
        this.mDistance = in.readInt();
        this.mAoaAzimuth = in.readFloat();
        this.mAoaAzimuthFoM = in.readInt();
        this.mAoaElevation = in.readFloat();
        this.mAoaElevationFoM = in.readInt();
        this.mAoaDestAzimuth = in.readFloat();
        this.mAoaDestAzimuthFoM = in.readInt();
        this.mAoaDestElevation = in.readFloat();
        this.mAoaDestElevationFoM = in.readInt();
        this.mSlotIndex = in.readInt();
        this.mRssiRX1 = in.readFloat();
        this.mRssiRX2 = in.readFloat();
        this.mDistance2 = in.readInt();
        this.mPdoa = in.createFloatArray();
        this.mPdoaIndex = in.createIntArray();
    }

    /**
     * 0 tells the platform the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
