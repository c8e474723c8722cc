/*
 * Describes one TDoA measurement, with the sender's MAC address, angle-of-arrival values with
 * their figures of merit, frame timing and blink payload, and optional RSSI and PDoA data. Objects
 * are built by one of two constructors or rebuilt from a Parcel through CREATOR. writeToParcel and
 * the Parcel constructor must walk the fields in the same order. Instances are written inside
 * UwbRangingDataEvent's TDoA branch, so this layout is nested in that event's parcel.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbTDoAMeasurementData implements Parcelable {
    private byte[] mMacAddress;
    private int mNLoS;
    private float mAoaAzimuth;
    private int mAoaAzimuthFoM;
    private float mAoaElevation;
    private int mAoaElevationFoM;
    private long mBlinkFrameNo;
    private byte[] mBlinkPayloadData;
    private byte[] mDeviceInfo;
    private int mFrameType;
    private float mRssiRX1;
    private float mRssiRX2;
    private long mRframeTimeStamp;
    private float[] mPdoa;
    private int[] mPdoaIndex;

    public static final Creator<UwbTDoAMeasurementData> CREATOR = new Creator<UwbTDoAMeasurementData>() {
        public UwbTDoAMeasurementData createFromParcel(Parcel in) {
            return new UwbTDoAMeasurementData(in);
        }

        public UwbTDoAMeasurementData[] newArray(int size) {
            return new UwbTDoAMeasurementData[size];
        }
    };

    /**
     * Leaves both RSSI values at 0 and both PDoA arrays null. They are still written to the
     * parcel, so the layout does not depend on which constructor was used.
     */
    public UwbTDoAMeasurementData(byte[] macAddress, int frameType, int nLoS, float aoaAzimuth, int aoaAzimuthFoM,
                                  float aoaElevation, int aoaElevationFoM, long rframeTimeStamp, long blinkFrameNo,
                                  byte[] deviceInfo, byte[] blinkPayloadData) {
        this.mMacAddress = macAddress;
        this.mFrameType = frameType;
        this.mNLoS = nLoS;
        this.mAoaAzimuth = aoaAzimuth;
        this.mAoaAzimuthFoM = aoaAzimuthFoM;
        this.mAoaElevation = aoaElevation;
        this.mAoaElevationFoM = aoaElevationFoM;
        this.mRframeTimeStamp = rframeTimeStamp;
        this.mBlinkFrameNo = blinkFrameNo;
        this.mDeviceInfo = deviceInfo;
        this.mBlinkPayloadData = blinkPayloadData;
        this.mRssiRX1 = 0;
        this.mRssiRX2 = 0;
        this.mPdoa = null;
        this.mPdoaIndex = null;
    }

    /**
     * Takes the same eleven leading values as the short constructor, plus RSSI for two receivers
     * and the PDoA arrays.
     */
    public UwbTDoAMeasurementData(byte[] macAddress, int frameType, int nLoS, float aoaAzimuth, int aoaAzimuthFoM,
                                  float aoaElevation, int aoaElevationFoM, long rframeTimeStamp, long blinkFrameNo,
                                  byte[] deviceInfo, byte[] blinkPayloadData, float rssiRx1, float rssiRx2,
                                  float[] pdoa, int[] pdoaIndex) {
        this.mMacAddress = macAddress;
        this.mFrameType = frameType;
        this.mNLoS = nLoS;
        this.mAoaAzimuth = aoaAzimuth;
        this.mAoaAzimuthFoM = aoaAzimuthFoM;
        this.mAoaElevation = aoaElevation;
        this.mAoaElevationFoM = aoaElevationFoM;
        this.mRframeTimeStamp = rframeTimeStamp;
        this.mBlinkFrameNo = blinkFrameNo;
        this.mDeviceInfo = deviceInfo;
        this.mBlinkPayloadData = blinkPayloadData;
        this.mRssiRX1 = rssiRx1;
        this.mRssiRX2 = rssiRx2;
        this.mPdoa = pdoa;
        this.mPdoaIndex = pdoaIndex;
    }

    /**
     * Field order must match writeToParcel exactly, since Parcel has no field names. For example,
     * reading mNLoS before mFrameType would silently swap the two ints.
     */
    protected UwbTDoAMeasurementData(Parcel in) {
        this.mMacAddress = in.createByteArray();
        this.mFrameType = in.readInt();
        this.mNLoS = in.readInt();
        this.mAoaAzimuth = in.readFloat();
        this.mAoaAzimuthFoM = in.readInt();
        this.mAoaElevation = in.readFloat();
        this.mAoaElevationFoM = in.readInt();
        this.mRframeTimeStamp = in.readLong();
        this.mBlinkFrameNo = in.readLong();
        this.mDeviceInfo = in.createByteArray();
        this.mBlinkPayloadData = in.createByteArray();
        this.mRssiRX1 = in.readFloat();
        this.mRssiRX2 = in.readFloat();
        // A null array written as length -1 comes back as null, so the short constructor's null
        // PDoA survives a round trip.
        this.mPdoa = in.createFloatArray();
        this.mPdoaIndex = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(this.mMacAddress);
        parcel.writeInt(this.mFrameType);
        parcel.writeInt(this.mNLoS);
        parcel.writeFloat(this.mAoaAzimuth);
        parcel.writeInt(this.mAoaAzimuthFoM);
        parcel.writeFloat(this.mAoaElevation);
        parcel.writeInt(this.mAoaElevationFoM);
        parcel.writeLong(this.mRframeTimeStamp);
        parcel.writeLong(this.mBlinkFrameNo);
        parcel.writeByteArray(this.mDeviceInfo);
        parcel.writeByteArray(this.mBlinkPayloadData);
        parcel.writeFloat(this.mRssiRX1);
        parcel.writeFloat(this.mRssiRX2);
        parcel.writeFloatArray(this.mPdoa);
        parcel.writeIntArray(this.mPdoaIndex);
    }

    /**
     * Returns the stored array itself, so a caller who changes it also changes this measurement.
     */
    public byte[] getMacAddress() {
        return this.mMacAddress;
    }

    public int getFrameType() {
        return this.mFrameType;
    }

    public int getNLoS() {
        return this.mNLoS;
    }

    public float getAoaAzimuth() {
        return this.mAoaAzimuth;
    }

    public int getAoaAzimuthFoM() {
        return this.mAoaAzimuthFoM;
    }

    public float getAoaElevation() {
        return this.mAoaElevation;
    }

    public int getAoaElevationFoM() {
        return this.mAoaElevationFoM;
    }

    public long getRframeTimeStamp() {
        return this.mRframeTimeStamp;
    }

    public long getBlinkFrameNo() {
        return this.mBlinkFrameNo;
    }

    public byte[] getDeviceInfo() {
        return this.mDeviceInfo;
    }

    public byte[] getBlinkPayloadData() {
        return this.mBlinkPayloadData;
    }

    public float getRssiRX1() {
        return mRssiRX1;
    }

    public float getRssiRX2() {
        return mRssiRX2;
    }

    public float[] getPdoa() {
        return mPdoa;
    }

    public int[] getPdoaIndex() {
        return mPdoaIndex;
    }

    /**
     * Prints the byte and numeric arrays through HexUtils rather than through their default
     * identity strings.
     */
    public String toString() {
        return "RangingMeasures" + " {" + "  MacAddress = " + HexUtils.bytesToHex(this.mMacAddress) + ", FrameType = " + this.mFrameType
                + ", NLoS = " + this.mNLoS
                + ", AoaAzimuth = " + this.mAoaAzimuth
                + ", AoaAzimuthFoM = " + this.mAoaAzimuthFoM
                + ", AoaElevation = " + this.mAoaElevation
                + ", AoaElevationFoM = " + this.mAoaElevationFoM
                + ", RframeTimeStamp = " + this.mRframeTimeStamp
                + ", BlinkFrameNo = " + this.mBlinkFrameNo
                + ", DeviceInfo = " + HexUtils.bytesToHex(this.mDeviceInfo)
                + ", BlinkPayloadData = " + HexUtils.bytesToHex(this.mBlinkPayloadData)
                + ", RssiRx1 = " + this.mRssiRX1
                + ", RssiRx2 = " + this.mRssiRX2
                + ", Pdoa = " + HexUtils.floatArrayToString(this.mPdoa)
                + ", PdoaIndex = " + HexUtils.intArrayToString(this.mPdoaIndex) + "}";
    }
}
