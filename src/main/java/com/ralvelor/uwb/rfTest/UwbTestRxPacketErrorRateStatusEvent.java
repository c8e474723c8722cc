/*
 * Holds one snapshot of receive packet-error-rate test results (a status int, thirteen long
 * counters, four float signal values and an int estimate) and carries it across process boundaries
 * as an Android Parcelable. Every field is set once by a constructor and only read afterwards
 * through getters, since the class has no setters. writeToParcel and the Parcel constructor must
 * agree on field order and type, because Parcel reads are positional. CREATOR is how the framework
 * rebuilds an instance from a Parcel, and toString renders every field for logging.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class UwbTestRxPacketErrorRateStatusEvent implements Parcelable {

    /**
     * Stored as the caller passes it, with no range check.
     */
    private int mStatus;

    /**
     * All counters are 64-bit and copied as given. Nothing checks that they are non-negative or
     * that sub-counts stay at or below mAttempts.
     */
    private long mAttempts;
    private long mAcqDetect;
    private long mAcqReject;
    private long mRxFail;
    private long mSyncCirReady;
    private long mSfdFail;
    private long mSfdFound;
    private long mPhrDecError;
    private long mPhrBitError;
    private long mPsduDecError;
    private long mPsduBitError;
    private long mStsFound;
    private long mEof;
    /**
     * These are 0.0f, and mRxCfoEst is 0, when the shorter constructor built the object, so a
     * reader cannot tell a measured zero from a value that was never supplied.
     */
    private float mRssiRx1;
    private float mRssiRx2;
    private float mSnrRx1;
    private float mSnrRx2;
    private int mRxCfoEst;

    /**
     * The last five arguments are RSSI 1, RSSI 2, SNR 1, SNR 2 and then the CFO estimate. The four
     * floats share one type, so passing them in the wrong order still compiles and silently
     * mislabels the values.
     */
    public UwbTestRxPacketErrorRateStatusEvent(final int status, final long statCntAttempts, final long statCntRxAcqDet, final long statCntRxAcqRej, final long statCntRxVsRxFail, final long statCntRxVsSyncCirReady, final long statCntRxVsSfdFail, final long statCntRxVsSfdFound,
        final long statCntRxVsPhrDecErr, final long statCntRxVsPhrBitErr, final long statCntRxVsPsduDecErr, final long statCntRxVsPsduBitErr, final long statCntStsHits, final long statCntRxVsEof, final float RssiRx1, final float RssiRx2, final float SnrRx1, final float SnrRx2,
        final int RxCfoEst) {
        this.mStatus = status;
        this.mAttempts = statCntAttempts;
        this.mAcqDetect = statCntRxAcqDet;
        this.mAcqReject = statCntRxAcqRej;

        this.mRxFail = statCntRxVsRxFail;
        this.mSyncCirReady = statCntRxVsSyncCirReady;
        this.mSfdFail = statCntRxVsSfdFail;
        this.mSfdFound = statCntRxVsSfdFound;
        this.mPhrDecError = statCntRxVsPhrDecErr;
        this.mPhrBitError = statCntRxVsPhrBitErr;
        this.mPsduDecError = statCntRxVsPsduDecErr;
        this.mPsduBitError = statCntRxVsPsduBitErr;
        this.mStsFound = statCntStsHits;
        this.mEof = statCntRxVsEof;

        this.mRssiRx1 = RssiRx1;
        this.mRssiRx2 = RssiRx2;
        this.mSnrRx1 = SnrRx1;
        this.mSnrRx2 = SnrRx2;
        this.mRxCfoEst = RxCfoEst;

    }

    /**
     * Used when no signal measurements are available. It still fills all nineteen fields so that
     * writeToParcel always emits the same layout (one int, thirteen longs, four floats, one int)
     * whichever constructor ran.
     */
    public UwbTestRxPacketErrorRateStatusEvent(final int status, final long statCntAttempts,
            final long statCntRxAcqDet, final long statCntRxAcqRej, final long statCntRxVsRxFail,
            final long statCntRxVsSyncCirReady, final long statCntRxVsSfdFail,
            final long statCntRxVsSfdFound, final long statCntRxVsPhrDecErr,
            final long statCntRxVsPhrBitErr, final long statCntRxVsPsduDecErr,
            final long statCntRxVsPsduBitErr, final long statCntStsHits,
            final long statCntRxVsEof) {
        this.mStatus = status;
        this.mAttempts = statCntAttempts;
        this.mAcqDetect = statCntRxAcqDet;
        this.mAcqReject = statCntRxAcqRej;
        this.mRxFail = statCntRxVsRxFail;
        this.mSyncCirReady = statCntRxVsSyncCirReady;
        this.mSfdFail = statCntRxVsSfdFail;
        this.mSfdFound = statCntRxVsSfdFound;
        this.mPhrDecError = statCntRxVsPhrDecErr;
        this.mPhrBitError = statCntRxVsPhrBitErr;
        this.mPsduDecError = statCntRxVsPsduDecErr;
        this.mPsduBitError = statCntRxVsPsduBitErr;
        this.mStsFound = statCntStsHits;
        this.mEof = statCntRxVsEof;
        this.mRssiRx1 = 0.0f;
        this.mRssiRx2 = 0.0f;
        this.mSnrRx1 = 0.0f;
        this.mSnrRx2 = 0.0f;
        this.mRxCfoEst = 0;

    }

    /**
     * Reads must mirror writeToParcel exactly. Adding, removing or reordering a field on only one
     * side shifts every later read; for example, a float would then be taken from bytes that were
     * written as part of a long.
     */
    protected UwbTestRxPacketErrorRateStatusEvent(Parcel in) {
        this.mStatus = in.readInt();
        this.mAttempts = in.readLong();
        this.mAcqDetect = in.readLong();
        this.mAcqReject = in.readLong();
        this.mRxFail = in.readLong();
        this.mSyncCirReady = in.readLong();
        this.mSfdFail = in.readLong();
        this.mSfdFound = in.readLong();
        this.mPhrDecError = in.readLong();
        this.mPhrBitError = in.readLong();
        this.mPsduDecError = in.readLong();
        this.mPsduBitError = in.readLong();
        this.mStsFound = in.readLong();
        this.mEof = in.readLong();
        this.mRssiRx1 = in.readFloat();
        this.mRssiRx2 = in.readFloat();
        this.mSnrRx1 = in.readFloat();
        this.mSnrRx2 = in.readFloat();
        this.mRxCfoEst = in.readInt();
    }

    /**
     * Parcelable consumers look up this static field by name, so it must remain public, static and
     * named CREATOR.
     */
    public static final Creator<UwbTestRxPacketErrorRateStatusEvent> CREATOR = new Creator<UwbTestRxPacketErrorRateStatusEvent>() {
        @Override
        public UwbTestRxPacketErrorRateStatusEvent createFromParcel(Parcel in) {
            return new UwbTestRxPacketErrorRateStatusEvent(in);
        }

        // Only allocates the array for the framework; every slot starts as null.
        @Override
        public UwbTestRxPacketErrorRateStatusEvent[] newArray(int size) {
            return new UwbTestRxPacketErrorRateStatusEvent[size];
        }
    };

    public int getStatus() {
        return mStatus;
    }

    public long getAttempts() {
        return mAttempts;
    }

    public long getSyncCirReady() {
        return mSyncCirReady;
    }

    public long getAcqDetect() {
        return mAcqDetect;
    }

    public long getAcqReject() {
        return mAcqReject;
    }

    public long getRxFail() {
        return mRxFail;
    }
    public long getSfdFound() {
        return mSfdFound;
    }

    public long getPhrDecError() { return mPhrDecError;}

    public long getPhrBitError() { return mPhrBitError;}

    public long getPsduDecError() { return mPsduDecError;}

    public long getPsduBitError() { return mPsduBitError;}

    public long getStsFound() { return mStsFound;}

    public long getEof() { return mEof;}

    public long getSfdFail() {
        return mSfdFail;
    }

    public float getRssiRx1() {
        return mRssiRx1;
    }

    public float getRssiRx2() {
        return mRssiRx2;
    }

    public float getSnrRx1() {
        return mSnrRx1;
    }

    public float getSnrRx2() {
        return mSnrRx2;
    }

    public int getRxCfoEst() {
        return mRxCfoEst;
    }

    /**
     * Fields appear in declaration order. Floats use Java's default conversion, so the zero
     * defaults from the short constructor print as 0.0.
     */
    @NonNull
    @Override
    public String toString() {
        return " UwbTestRxPacketErrorRateStatusEvent " + "{ " + " Status = " + mStatus + ", Attempts = " + mAttempts + ", AcqDetect = " + mAcqDetect + ", AcqReject = " + mAcqReject + ", RxFail = " + mRxFail
            + ", SyncCirReady = " + mSyncCirReady + ", SfdFail = " + mSfdFail + ", SfdFound = " + mSfdFound + ", PhrDecError = " + mPhrDecError + ", PhrBitError = " + mPhrBitError + ", PsduDecError = " + mPsduDecError
            + ", PsduBitError = " + mPsduBitError + ", StsFound = " + mStsFound + ", Eof = " + mEof + ", RssiRx1 = " + mRssiRx1 + ", RssiRx2 = " + mRssiRx2 + ", SnrRx1 = " + mSnrRx1 + ", SnrRx2 = "
            + mSnrRx2 + ", RxCfoEst = " + mRxCfoEst + "}";
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored, since every field is a primitive written by value. The order
     * here defines the wire layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(this.mStatus);
        dest.writeLong(this.mAttempts);
        dest.writeLong(this.mAcqDetect);
        dest.writeLong(this.mAcqReject);
        dest.writeLong(this.mRxFail);
        dest.writeLong(this.mSyncCirReady);
        dest.writeLong(this.mSfdFail);
        dest.writeLong(this.mSfdFound);
        dest.writeLong(this.mPhrDecError);
        dest.writeLong(this.mPhrBitError);
        dest.writeLong(this.mPsduDecError);
        dest.writeLong(this.mPsduBitError);
        dest.writeLong(this.mStsFound);
        dest.writeLong(this.mEof);
        dest.writeFloat(this.mRssiRx1);
        dest.writeFloat(this.mRssiRx2);
        dest.writeFloat(this.mSnrRx1);
        dest.writeFloat(this.mSnrRx2);
        dest.writeInt(this.mRxCfoEst);

    }
}
