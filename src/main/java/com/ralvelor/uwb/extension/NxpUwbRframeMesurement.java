package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvelor.uwb.HexUtils;

/**
 * Parcelable class to get uwb DataPckt events
 */
public class NxpUwbRframeMesurement implements Parcelable {

    /* Configured Measure index Rframe
     * The index of the Measuremment Profile configured on the Anchor.
     * The host has to analyze the index and use it to analyze the
     * below Measurement information (e.g CirMainPower for this index )
     */
    private int mMapping;
    /*
     * 0x00 : Raw Data Read Success
     * 0x04: Raw Data Failure
     */
    private int mDecStatus;
    /* Non Line of sight Measurement
     * (LoS proba value:2) the lower this factor, the stronger the LoS is */
    private int mNLoS;
     /* First Ranging Measurement */
    private float mFirstPathIndex;
     /* Location of MainPath in CIR (Non Line of sight Measurement)
      * Mainpath location: (64* (samples ID: from 0 to 100)
      * The Index is represented in Q10.6 format.
      * Note: to be divided by 64 to get the normal Index in CIR */
    private float mMainPathIndex;
    /* SNR Measurement for Main Path */
    private int mSnrMainPath;
     /* SNR Measurement for First Path */
    private int mSnrFirstPath;
    /* SNR Measurement for total CIR */
    private float mSnrTotal;
     /* Rssi of the packet received in dBm(quality of the packet
      * received (Rssi = -(RssiDefault-LNA_GAIN) */
    private float mRssi;
    /* CIR power after alignment for main pulse.
     * CIR main power values, stored as signed MSB */
    private byte[] mCirMainPower;
     /* CIR power after alignment for first path.
      * CIR Fist path values, stored as signed MSB */
    private byte[] mCirFirstPathPower;
    /* The Index is represented in Q9.7 format. */
    private int mNoiseVariance;
    /* CFO Measurement: Carrier Frequency Offset */
    private int mCfo;
    /* AoA Measurement: AOA Phase Offset */
    private float mAoaPhase;
    /**
     * CIR Samples
     */
    private byte[] mCirSamples;

    /**
     * Constructor
     */
    public NxpUwbRframeMesurement(int mapping, int decStatus,
            int nLoS, float firstPathIndex,
            float mainPathIndex, int snrMainPath,
            int snrFirstPath, float snrTotal,
            float rssi, byte[] cirMainPower,
            byte[] cirFirstPathPower, int noisevariance,
            int cfo, float aoaPhase, byte[] cirSamples) {
        // The three byte arrays are stored by reference, so the caller, this object and the
        // getters all share the same arrays.
        mMapping = mapping;
        mDecStatus = decStatus;
        mNLoS = nLoS;
        mFirstPathIndex = firstPathIndex;
        // The main path index is in Q10.6, so a value of 640 maps to CIR index 10 (640 / 64).
        mMainPathIndex = mainPathIndex;
        mSnrMainPath = snrMainPath;
        mSnrFirstPath = snrFirstPath;
        mSnrTotal = snrTotal;
        mRssi = rssi;
        mCirMainPower = cirMainPower;
        mCirFirstPathPower = cirFirstPathPower;
        // Noise variance is in Q9.7, so a raw value of 256 stands for 2.0 (256 / 128).
        mNoiseVariance = noisevariance;
        // The CFO is in Q0.14, so a raw value of 8192 stands for 0.5 (8192 / 16384).
        mCfo = cfo;
        mAoaPhase = aoaPhase;
        mCirSamples = cirSamples;
    }

    /**
     * Used by NxpUwbRframeDataEvent through createTypedArray to rebuild each measurement.
     */
    public static final Creator<NxpUwbRframeMesurement> CREATOR =
            new Creator<NxpUwbRframeMesurement>() {
                @Override
                public NxpUwbRframeMesurement createFromParcel(Parcel in) {
                    return new NxpUwbRframeMesurement(in);
                }

                @Override
                public NxpUwbRframeMesurement[] newArray(int size) {
                    return new NxpUwbRframeMesurement[size];
                }
            };

    @Override
    public int describeContents() { return 0; }

    /**
     * Pkt Value in float but the value represents the rad value.
     * @return value
     */
    public float getAoaPhase() { return mAoaPhase; }

    /**
     * Carrier Frequency Offset value where value is represented in Q0.14
     *
     * @return value
     */
    public int getCfo() { return mCfo; }

    /**
     * It provides the CIR first path power values, stored as (signed)  MSB
     *
     * @return value as byte array data type
     */
    public byte[] getCirFirstPathPower() { return mCirFirstPathPower; }

    /**
     * It provides the CIR main power values, stored as signed MSB
     *
     * @return value as byte array data type
     */
    public byte[] getCirMainpower() { return mCirMainPower; }

    /**
     * Provides the RFCIR Data Samples
     *
     * @return value as byte-array data type.
     */
    public byte[] getCirSamples() {
        return mCirSamples;
    }

    public int getDecStatus() {
        return mDecStatus;
    }

    /**
     * First Ranging Measurement
     *
     * @return float
     */
    public float getFirstPathIndex() {
        return mFirstPathIndex;
    }

    /**
     * It is  Main path index in CIR(Non Line of sight Measurement)
     * Mainfirst: (64* ID: from 0 to 100 )
     *
     * @return value as float data type.
     */
    public float getMainPathIndex() { return mMainPathIndex; }

    /**
     * This index represents which Measurement is configured for the measurement
     *
     * @return value as int data type.
     */
    public int getMapping() {
        return mMapping;
    }

    /**
     * Measured fraction of samples above 2 times noise level.
     * Non Line of sight Measurement
     * (LoS proba value:2) the lower this factor, the stronger the LoS is
     *
     * @return value as int data type.
     */
    public int getNLoS() {
        return mNLoS;
    }

    /**
     * Noise variance estimation
     * Value represented in Q9.7 format
     *
     * @return value as int data type.
     */
    public int getNoiseVariance() {
        return mNoiseVariance;
    }

    /**
     * Rssi of the packet received in dBm(quality of the packet received (Rssi = -(RssiDefault-LNA_GAIN)
     *
     * @return value
     */
    public float getRssi() { return mRssi; }

    /**
     * SNR Measurement for First Path
     *
     * @return value as int data type.
     */
    public int getSnrFirstPath() {
        return mSnrFirstPath;
    }

    /**
     * SNR Measurement for Main Path
     *
     * @return value as int data type.
     */
    public int getSnrMainPath() {
        return mSnrMainPath;
    }

    /**
     * SNR Measurement for total CIR
     *
     * @return value
     */
    public float getSnrTotal() { return mSnrTotal; }

    @Override
    public String toString() {
        // The byte arrays are printed as hex through HexUtils.bytesToHex; the other fields print
        // as plain numbers.
        return "NxpUwbRframeMesurement {" +
                ", Mapping = " + mMapping + ", " +
                "DecStatus = " + mDecStatus + ", " +
                "NLoS = " + mNLoS + ", " +
                "FirstPathIndex = " + mFirstPathIndex + ", " +
                "MainPathIndex = " + mMainPathIndex + ", " +
                "SnrMainPath = " + mSnrMainPath + ", " +
                "SnrFirstPath = " + mSnrFirstPath + ", " +
                "SnrTotal = " + mSnrTotal + ", " +
                "Rsssi = " + mRssi + ", " +
                "CirMainPower = " + HexUtils.bytesToHex(mCirMainPower) + ", " +
                "CirFirstPathPower = " + HexUtils.bytesToHex(mCirFirstPathPower) + ", " +
                "NoiseVariance = " + mNoiseVariance + ", " +
                "Cfo = " + mCfo + ", " +
                "AoaPhase = " + mAoaPhase + ", " +
                "CirSamples = " + HexUtils.bytesToHex(mCirSamples) + "}";
    }

    /**
     * Parcel stores no field names or tags, only values in sequence. This order must match the
     * Parcel constructor exactly, or ints and floats would be read into the wrong fields without
     * any error.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mMapping);
        out.writeInt(mDecStatus);
        out.writeInt(mNLoS);
        out.writeFloat(mFirstPathIndex);
        out.writeFloat(mMainPathIndex);
        out.writeInt(mSnrMainPath);
        out.writeInt(mSnrFirstPath);
        out.writeFloat(mSnrTotal);
        out.writeFloat(mRssi);
        // writeByteArray writes the length and then the bytes. A null array is written as length
        // -1, and createByteArray returns null for it, so a null array comes back as null.
        out.writeByteArray(mCirMainPower);
        out.writeByteArray(mCirFirstPathPower);
        out.writeInt(mNoiseVariance);
        out.writeInt(mCfo);
        out.writeFloat(mAoaPhase);
        out.writeByteArray(mCirSamples);
    }

    /**
     * Reads in the same sequence that writeToParcel writes: three ints, two floats, two ints, two
     * floats, two arrays, two ints, a float and the samples array.
     */
    protected NxpUwbRframeMesurement(Parcel in) {
        mMapping = in.readInt();
        mDecStatus = in.readInt();
        mNLoS = in.readInt();
        mFirstPathIndex = in.readFloat();
        mMainPathIndex = in.readFloat();
        mSnrMainPath = in.readInt();
        mSnrFirstPath = in.readInt();
        mSnrTotal = in.readFloat();
        mRssi = in.readFloat();
        mCirMainPower = in.createByteArray();
        mCirFirstPathPower = in.createByteArray();
        mNoiseVariance = in.readInt();
        mCfo = in.readInt();
        mAoaPhase = in.readFloat();
        mCirSamples = in.createByteArray();
    }

}
