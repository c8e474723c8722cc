/*
 * Holds one loopback test result: a status, transmit and receive timestamps each split into a long
 * integer part and an int fractional part, two angle values, a header value and a payload byte
 * array, plus optional per-receiver measurements and two paired arrays. Instances come from one of
 * two public constructors or from CREATOR reading a Parcel, and the protected Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. Every field has a getter and
 * none has a setter, so an instance changes only if someone mutates an array it shares with a
 * caller. toString renders all fields for logging, passing the three arrays through HexUtils
 * helpers.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvelor.uwb.HexUtils;

public class UwbTestLoopBackTestDataEvent implements Parcelable {

    private int mStatus;
    /**
     * Integer part of the transmit timestamp; its fraction is kept separately in mTxtsFrac, and
     * the pair travels as a long followed by an int in the parcel.
     */
    private long mTxtsInt;
    private int mTxtsFrac;
    private long mRxtsInt;
    private int mRxtsFrac;
    private float mAoaAzimuth;
    private float mAoaElevation;
    private int mPhr;
    /**
     * Payload exactly as the caller supplied it; stored and returned by reference, so later
     * changes to the caller's array show through getPsduData and toString.
     */
    private byte[] mPsduData;
    /**
     * Fields from here through mPdoaIndex are filled only by the long constructor or by the
     * parcel; the short constructor leaves them at zero or null.
     */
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
    private float mSnrAverageRx1;
    private float mSnrAverageRx2;
    /**
     * mPdoa and mPdoaIndex are separate arrays; nothing here checks that their lengths match or
     * that either is non-null.
     */
    private float[] mPdoa;
    private int[] mPdoaIndex;

    /**
     * Short form for events without the extra measurements; every extended field ends up zero and
     * both trailing arrays null.
     */
    public UwbTestLoopBackTestDataEvent(int status,
                                        long txts_int,
                                        int txts_fra,
                                        long rxts_int,
                                        int rxts_fra,
                                        float aoa_azimuth,
                                        float aoa_elevation,
                                        int phr,
                                        byte[] psdudata) {
        mStatus = status;
        mTxtsInt = txts_int;
        mTxtsFrac = txts_fra;
        mRxtsInt = rxts_int;
        mRxtsFrac = rxts_fra;
        mAoaAzimuth = aoa_azimuth;
        mAoaElevation = aoa_elevation;
        mPhr = phr;
        mPsduData = psdudata;
        // These assignments restate the Java defaults, so an event built here reports 0 for every
        // extended number, which a reader cannot tell apart from a measured zero.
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
        mSnrAverageRx1 = 0;
        mSnrAverageRx2 = 0;
        // Null arrays still parcel correctly: Parcel writes a null array as length -1, and
        // createFloatArray and createIntArray read that back as null.
        mPdoa = null;
        mPdoaIndex = null;
    }

    /**
     * Full form; every argument is stored as given, arrays included, with no range checks, length
     * checks or copying.
     */
    public UwbTestLoopBackTestDataEvent(int status,
                                        long txts_int,
                                        int txts_fra,
                                        long rxts_int,
                                        int rxts_fra,
                                        float aoa_azimuth,
                                        float aoa_elevation,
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
                                        float snrAverageRx1,
                                        float snrAverageRx2,
                                        float[] pdoa,
                                        int[] pdoaIndex) {
        mStatus = status;
        mTxtsInt = txts_int;
        mTxtsFrac = txts_fra;
        mRxtsInt = rxts_int;
        mRxtsFrac = rxts_fra;
        mAoaAzimuth = aoa_azimuth;
        mAoaElevation = aoa_elevation;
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
        mSnrAverageRx1 = snrAverageRx1;
        mSnrAverageRx2 = snrAverageRx2;
        mPdoa = pdoa;
        mPdoaIndex = pdoaIndex;
    }

    /**
     * Reads in exactly the write order of writeToParcel: int, long, int, long, int, two floats,
     * int, byte array, int, two floats, eight ints, two floats, float array, int array. Adding,
     * removing or reordering a field on only one side shifts every later read and silently
     * corrupts the values.
     */
    protected UwbTestLoopBackTestDataEvent(Parcel in) {
        mStatus = in.readInt();
        mTxtsInt = in.readLong();
        mTxtsFrac = in.readInt();
        mRxtsInt = in.readLong();
        mRxtsFrac = in.readInt();
        mAoaAzimuth = in.readFloat();
        mAoaElevation = in.readFloat();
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
        mSnrAverageRx1 = in.readFloat();
        mSnrAverageRx2 = in.readFloat();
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

    public float getAoaAzimuth() {
        return mAoaAzimuth;
    }

    public float getAoaElevation() {
        return mAoaElevation;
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

    public int getRxToaFirstPath() {
        return mRxToaFirstPath;
    }

    public int getRxTsFrac() {
        return mRxtsFrac;
    }

    public long getRxTsInt() {
        return mRxtsInt;
    }

    public float getSnrAverageRx1() {
        return mSnrAverageRx1;
    }

    public float getSnrAverageRx2() {
        return mSnrAverageRx2;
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

    public int getTxTsFrac() {
        return mTxtsFrac;
    }

    public long getTxTsInt() {
        return mTxtsInt;
    }

    /**
     * Builds one line for logs; the byte, float and int arrays go through HexUtils helpers, while
     * scalars use Java's default number formatting.
     */
    @Override
    public String toString() {
        return " UwbTestLoopBackTestDataEvent {"
                + "  Status = " + mStatus
                + ", TxtsInt = " + mTxtsInt
                + ", TxtsFrac = " + mTxtsFrac
                + ", RxtsInt = " + mRxtsInt
                + ", RxtsFrac = " + mRxtsFrac
                + ", AoaAzimuth = " + mAoaAzimuth
                + ", AoaElevation = " + mAoaElevation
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
                + ", SnrMainPathRx2 = " + mSnrMainPathRx2
                + ", SnrFirstPathRx1 = " + mSnrFirstPathRx1
                + ", SnrFirstPathRx2 = " + mSnrFirstPathRx2
                + ", SnrAverageRx1 = " + mSnrAverageRx1
                + ", SnrAverageRx2 = " + mSnrAverageRx2
                + ", Pdoa = " + HexUtils.floatArrayToString(mPdoa)
                + ", PdoaIndex = " + HexUtils.intArrayToString(mPdoaIndex)
                + '}';
    }

    /**
     * This write order is the wire format that the Parcel constructor mirrors; no version marker
     * is written and flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatus);
        dest.writeLong(mTxtsInt);
        dest.writeInt(mTxtsFrac);
        dest.writeLong(mRxtsInt);
        dest.writeInt(mRxtsFrac);
        dest.writeFloat(mAoaAzimuth);
        dest.writeFloat(mAoaElevation);
        dest.writeInt(mPhr);
        // writeByteArray records the length first, so a payload of any size, or null, is read back
        // correctly by createByteArray.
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
        dest.writeFloat(mSnrAverageRx1);
        dest.writeFloat(mSnrAverageRx2);
        dest.writeFloatArray(mPdoa);
        dest.writeIntArray(mPdoaIndex);
    }

    /**
     * Android looks up this static field by the exact name CREATOR to rebuild instances from a
     * Parcel, so its name and public static modifiers must stay.
     */
    public static final Parcelable.Creator<UwbTestLoopBackTestDataEvent> CREATOR =
            new Parcelable.Creator<UwbTestLoopBackTestDataEvent>() {
                @Override
                public UwbTestLoopBackTestDataEvent createFromParcel(Parcel in) {
                    return new UwbTestLoopBackTestDataEvent(in);
                }

                @Override
                public UwbTestLoopBackTestDataEvent[] newArray(int size) {
                    // Allocates an array of size slots, all null, for Parcel code that reads
                    // arrays of this type.
                    return new UwbTestLoopBackTestDataEvent[size];
                }
            };
}
