/*
 * Holds one receive test result: a status, a receive-done timestamp split into a long integer part
 * and an int fraction, two angle values, a gap value, a header value and a payload, plus optional
 * per-receiver measurements and two paired arrays. It follows the same construct, write and read
 * pattern as the loopback event, but it has no transmit timestamp or average values and adds the
 * gap field, so the two parcel layouts differ and cannot be swapped. The protected Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. toString renders
 * every field for logging, using HexUtils for the arrays.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvelor.uwb.HexUtils;

public class UwbTestRxDataEvent implements Parcelable  {

    private int mStatus;
    private long mRxDoneTsInt;
    private int mRxDoneTsFrac;
    /**
     * The two angle fields are public, so callers can read or overwrite them directly as well as
     * through getmAoaAzimuth and getmAoaElevation; every other field is private.
     */
    public float mAoaAzimuth;
    public float mAoaElevation;
    /**
     * Written to the parcel between the elevation and the header value; moving it in only one of
     * the two methods shifts every field after it.
     */
    private int mToaGap;
    private int mPhr;
    /**
     * Stored and returned by reference, not copied, so the caller and this event share one array.
     */
    private byte[] mPsduData;
    private int mRxToaFirstPath;
    private float mRssiRx1;
    private float mRssiRx2;
    private int mFirstPathIndexRx1;
    private int mFirstPathIndexRx2;
    private int mMaxPathIndexRx1;
    private int mMaxPathIndexRx2;
    private int mSnrMainPathRx1;
    private int mSnrMainPathRx2;
    private int mSnrFirstPathRx1;
    private int mSnrFirstPathRx2;
    private float[] mPdoa;
    private int[] mPdoaIndex;


    /**
     * Short form; the extended numbers keep zero and both arrays stay null, which Parcel writes as
     * length -1 and reads back as null.
     */
    public UwbTestRxDataEvent(int status,
                              long rxdonets_int,
                              int rxdonets_fra,
                              float aoa_azimuth,
                              float aoa_elevation,
                              int toagap,
                              int phr,
                              byte[] psdudata) {
        mStatus = status;
        mRxDoneTsInt = rxdonets_int;
        mRxDoneTsFrac = rxdonets_fra;
        mAoaAzimuth = aoa_azimuth;
        mAoaElevation = aoa_elevation;
        mToaGap = toagap;
        mPhr = phr;
        mPsduData = psdudata;
        mRxToaFirstPath = 0;
        mRssiRx1 = 0;
        mRssiRx2 = 0;
        mFirstPathIndexRx1 = 0;
        mFirstPathIndexRx2 = 0;
        mMaxPathIndexRx1 = 0;
        mMaxPathIndexRx2 = 0;
        mSnrMainPathRx1 = 0;
        mSnrMainPathRx2 = 0;
        mSnrFirstPathRx1 = 0;
        mSnrFirstPathRx2 = 0;
        mPdoa = null;
        mPdoaIndex = null;
    }

    /**
     * Full form that stores every argument as given, with no checks on ranges, array lengths or
     * null.
     */
    public UwbTestRxDataEvent(int status,
                              long rxdonets_int,
                              int rxdonets_fra,
                              float aoa_azimuth,
                              float aoa_elevation,
                              int toagap,
                              int phr,
                              byte[] psdudata,
                              int rxToaFirstPath,
                              float rssiRx1,
                              float rssiRx2,
                              int firstPathIndexRx1,
                              int firstPathIndexRx2,
                              int maxPathIndexRx1,
                              int maxPathIndexRx2,
                              int snrMainPathRx1,
                              int snrMainPathRx2,
                              int snrFirstPathRx1,
                              int snrFirstPathRx2,
                              float[] pdoa,
                              int[] pdoaIndex ) {
        mStatus = status;
        mRxDoneTsInt = rxdonets_int;
        mRxDoneTsFrac = rxdonets_fra;
        mAoaAzimuth = aoa_azimuth;
        mAoaElevation = aoa_elevation;
        mToaGap = toagap;
        mPhr = phr;
        mPsduData = psdudata;
        mRxToaFirstPath = rxToaFirstPath;
        mRssiRx1 = rssiRx1;
        mRssiRx2 = rssiRx2;
        mFirstPathIndexRx1 = firstPathIndexRx1;
        mFirstPathIndexRx2 = firstPathIndexRx2;
        mMaxPathIndexRx1 = maxPathIndexRx1;
        mMaxPathIndexRx2 = maxPathIndexRx2;
        mSnrMainPathRx1 = snrMainPathRx1;
        mSnrMainPathRx2 = snrMainPathRx2;
        mSnrFirstPathRx1 = snrFirstPathRx1;
        mSnrFirstPathRx2 = snrFirstPathRx2;
        mPdoa = pdoa;
        mPdoaIndex = pdoaIndex;
    }

    /**
     * Mirrors writeToParcel: int, long, int, two floats, two ints, byte array, int, two floats,
     * eight ints, float array, int array. Any mismatch in count, type or order makes later reads
     * pick up the wrong bytes.
     */
    protected UwbTestRxDataEvent(Parcel in) {
        mStatus = in.readInt();
        mRxDoneTsInt = in.readLong();
        mRxDoneTsFrac = in.readInt();
        mAoaAzimuth = in.readFloat();
        mAoaElevation = in.readFloat();
        mToaGap = in.readInt();
        mPhr = in.readInt();
        mPsduData = in.createByteArray();
        mRxToaFirstPath = in.readInt();
        mRssiRx1 = in.readFloat();
        mRssiRx2 = in.readFloat();
        mFirstPathIndexRx1 = in.readInt();
        mFirstPathIndexRx2 = in.readInt();
        mMaxPathIndexRx1 = in.readInt();
        mMaxPathIndexRx2 = in.readInt();
        mSnrMainPathRx1 = in.readInt();
        mSnrMainPathRx2 = in.readInt();
        mSnrFirstPathRx1 = in.readInt();
        mSnrFirstPathRx2 = in.readInt();
        mPdoa = in.createFloatArray();
        mPdoaIndex = in.createIntArray();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getFirstPathIndexRx1() {
        return mFirstPathIndexRx1;
    }

    public int getFirstPathIndexRx2() {
        return mFirstPathIndexRx2;
    }

    public int getMaxPathIndexRx1() {
        return mMaxPathIndexRx1;
    }

    public int getMaxPathIndexRx2() {
        return mMaxPathIndexRx2;
    }

    public float[] getPdoa() {
        return mPdoa;
    }

    public int[] getPdoaIndex() {
        return mPdoaIndex;
    }

    public int getPhr() {
        return mPhr;
    }

    public byte[] getPsduData() {
        return mPsduData;
    }

    public float getRssiRx1() {
        return mRssiRx1;
    }

    public float getRssiRx2() {
        return mRssiRx2;
    }

    public int getRxDoneTsFrac() {
        return mRxDoneTsFrac;
    }

    public long getRxDoneTsInt() {
        return mRxDoneTsInt;
    }

    public int getRxToaFirstPath() {
        return mRxToaFirstPath;
    }

    public int getSnrFirstPathRx1() {
        return mSnrFirstPathRx1;
    }

    public int getSnrFirstPathRx2() {
        return mSnrFirstPathRx2;
    }

    public int getSnrMainPathRx1() {
        return mSnrMainPathRx1;
    }

    public int getSnrMainPathRx2() {
        return mSnrMainPathRx2;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getToaGap() {
        return mToaGap;
    }

    public float getmAoaAzimuth() {
        return mAoaAzimuth;
    }

    public float getmAoaElevation() {
        return mAoaElevation;
    }


    /**
     * Builds a single log line; arrays are formatted by HexUtils helpers and scalars by Java's
     * default string conversion.
     */
    @Override
    public String toString() {
        return " UwbTestRxDataEvent {"
                + "  Status = " + mStatus
                + ", RxDoneTsInt = " + mRxDoneTsInt
                + ", RxDoneTsFrac = " + mRxDoneTsFrac
                + ", AoaAzimuth = " + mAoaAzimuth
                + ", AoaElevation = " + mAoaElevation
                + ", ToaGap = " + mToaGap
                + ", Phr = " + mPhr
                + ", PsduData = " + HexUtils.bytesToHex(mPsduData)
                + ", RxToaFirstPath = " + mRxToaFirstPath
                + ", RssiRx1 = " + mRssiRx1
                + ", RssiRx2 = " + mRssiRx2
                + ", FirstPathIndexRx1 = " + mFirstPathIndexRx1
                + ", FirstPathIndexRx2 = " + mFirstPathIndexRx2
                + ", MaxPathIndexRx1 = " + mMaxPathIndexRx1
                + ", MaxPathIndexRx2 = " + mMaxPathIndexRx2
                + ", SnrMainPathRx1 = " + mSnrMainPathRx1
                + ", mSnrMainPathRx2 = " + mSnrMainPathRx2
                + ", SnrFirstPathRx1 = " + mSnrFirstPathRx1
                + ", SnrFirstPathRx2 = " + mSnrFirstPathRx2
                + ", Pdoa = " + HexUtils.floatArrayToString(mPdoa)
                + ", PdoaIndex = " + HexUtils.intArrayToString(mPdoaIndex)
                + '}';
    }

    /**
     * This order is the wire format; flags are not used and no version marker is written, so both
     * ends must be built from the same field list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatus);
        dest.writeLong(mRxDoneTsInt);
        dest.writeInt(mRxDoneTsFrac);
        dest.writeFloat(mAoaAzimuth);
        dest.writeFloat(mAoaElevation);
        dest.writeInt(mToaGap);
        dest.writeInt(mPhr);
        dest.writeByteArray(mPsduData);
        dest.writeInt(mRxToaFirstPath);
        dest.writeFloat(mRssiRx1);
        dest.writeFloat(mRssiRx2);
        dest.writeInt(mFirstPathIndexRx1);
        dest.writeInt(mFirstPathIndexRx2);
        dest.writeInt(mMaxPathIndexRx1);
        dest.writeInt(mMaxPathIndexRx2);
        dest.writeInt(mSnrMainPathRx1);
        dest.writeInt(mSnrMainPathRx2);
        dest.writeInt(mSnrFirstPathRx1);
        dest.writeInt(mSnrFirstPathRx2);
        dest.writeFloatArray(mPdoa);
        dest.writeIntArray(mPdoaIndex);
    }

    /**
     * Android finds this field by the exact name CREATOR when rebuilding instances from a Parcel,
     * so its name and static modifier must stay.
     */
    public static final Creator<UwbTestRxDataEvent> CREATOR = new Creator<UwbTestRxDataEvent>() {
        @Override
        public UwbTestRxDataEvent createFromParcel(Parcel in) {
            return new UwbTestRxDataEvent(in);
        }

        @Override
        public UwbTestRxDataEvent[] newArray(int size) {
            // Allocates a null-filled array of the requested size for Parcel code that reads
            // arrays of this type.
            return new UwbTestRxDataEvent[size];
        }
    };

}
