/*
 * Carries one UWB ranging notification across a Parcel: a header of session and sequence fields,
 * one array of measurements, and a trailer of antenna, Wi-Fi coexistence, authenticity-tag and raw
 * notification fields. Which of the three measurement arrays is live is decided only by
 * mRangingMeasuresType. writeToParcel and the Parcel constructor both branch on that field, and
 * toString does as well. The four public constructors each fill one array and either fill or zero
 * the trailer. The getters hand back the stored fields, arrays included, as they are.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class UwbRangingDataEvent implements Parcelable {
    private int mAntennaPairInfo;
    private byte[] mAuthTagInfo;
    private long mCurrRangingInterval;
    /**
     * Kept apart from mAuthTagInfo, and no code here checks that the flag and the array agree.
     */
    private byte mIsAuthTagInfoPresent;
    private int mMacAddressMode;
    private long mSeqCounter;
    private long mSessionId;
    /**
     * Stored as given and never compared with the array length; the parcel records the array's own
     * length separately.
     */
    private int mNoOfRangingMeasures;
    private int mRangingMeasuresType;
    /**
     * At most one of the three measurement arrays is set by any constructor; the others stay null.
     */
    private UwbTwoWayMeasurementData[] mRangingTwoWayMeasures;
    private int mRcrIndication;
    private byte[] mRangeNtfData;
    private int mWifiCoExStatusCode;
    private UwbTDoAMeasurementData[] mRangingTdoaMeasures;
    private UwbDownLinkTDoAMeasurementData[] mRangingDlTdoaMeasures;

    /**
     * Lets Parcel rebuild events, for single objects and for typed arrays of events.
     */
    public static final Creator<UwbRangingDataEvent> CREATOR = new Creator<UwbRangingDataEvent>() {
        public UwbRangingDataEvent createFromParcel(Parcel in) {
            return new UwbRangingDataEvent(in);
        }

        public UwbRangingDataEvent[] newArray(int size) {
            return new UwbRangingDataEvent[size];
        }
    };

    /**
     * Trailer fields are zeroed or nulled here. The parcel code picks the array by type, so
     * rangingMeasuresType must be 1 for this array to survive: with type 0, writeToParcel writes
     * the null TDoA array and the reader gets no two-way measures.
     */
    public UwbRangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval,
                               int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures,
                               UwbTwoWayMeasurementData[] rangingMeasures) {
        this.mSeqCounter = seqCounter;
        this.mSessionId = sessionId;
        this.mRcrIndication = rcrIndication;
        this.mCurrRangingInterval = currRangingInterval;
        this.mRangingMeasuresType = rangingMeasuresType;
        this.mMacAddressMode = macAddressMode;
        this.mNoOfRangingMeasures = noOfRangingMeasures;
        this.mRangingTwoWayMeasures = rangingMeasures;
        this.mAntennaPairInfo = 0;
        this.mWifiCoExStatusCode = 0;
        this.mIsAuthTagInfoPresent = 0;
        this.mAuthTagInfo = null;
        this.mRangeNtfData = null;
    }

    /**
     * Any rangingMeasuresType other than 0 or 1 routes the parcel code to this downlink TDoA
     * array.
     */
    public UwbRangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval,
                               int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures,
                               UwbDownLinkTDoAMeasurementData[] rangingMeasures) {
        this.mSeqCounter = seqCounter;
        this.mSessionId = sessionId;
        this.mRcrIndication = rcrIndication;
        this.mCurrRangingInterval = currRangingInterval;
        this.mRangingMeasuresType = rangingMeasuresType;
        this.mMacAddressMode = macAddressMode;
        this.mNoOfRangingMeasures = noOfRangingMeasures;
        this.mRangingDlTdoaMeasures = rangingMeasures;
        this.mAntennaPairInfo = 0;
        this.mWifiCoExStatusCode = 0;
        this.mIsAuthTagInfoPresent = 0;
        this.mAuthTagInfo = null;
        this.mRangeNtfData = null;
    }

    /**
     * Only this constructor sets the authenticity tag and raw notification bytes; it pairs with
     * type 1, the only branch whose toString prints them.
     */
    public UwbRangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval,
                               int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures,
                               UwbTwoWayMeasurementData[] rangingMeasures, int antennaPairInfo,
                               int wiFiCoExStatusCode, byte isAuthTagInfoPresent, byte[] authtagInfo, byte[] rangeNtfData) {
        this.mSeqCounter = seqCounter;
        this.mSessionId = sessionId;
        this.mRcrIndication = rcrIndication;
        this.mCurrRangingInterval = currRangingInterval;
        this.mRangingMeasuresType = rangingMeasuresType;
        this.mMacAddressMode = macAddressMode;
        this.mNoOfRangingMeasures = noOfRangingMeasures;
        this.mRangingTwoWayMeasures = rangingMeasures;
        this.mAntennaPairInfo = antennaPairInfo;
        this.mWifiCoExStatusCode = wiFiCoExStatusCode;
        this.mIsAuthTagInfoPresent = isAuthTagInfoPresent;
        this.mAuthTagInfo = authtagInfo;
        this.mRangeNtfData = rangeNtfData;
    }

    /**
     * Expects rangingMeasuresType 0 so that the parcel branch and toString use the TDoA array set
     * here.
     */
    public UwbRangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval,
                               int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures,
                               UwbTDoAMeasurementData[] rangingMeasures, int antennaPairInfo, int wiFiCoExStatusCode) {
        this.mSeqCounter = seqCounter;
        this.mSessionId = sessionId;
        this.mRcrIndication = rcrIndication;
        this.mCurrRangingInterval = currRangingInterval;
        this.mRangingMeasuresType = rangingMeasuresType;
        this.mMacAddressMode = macAddressMode;
        this.mNoOfRangingMeasures = noOfRangingMeasures;
        this.mRangingTdoaMeasures = rangingMeasures;
        this.mAntennaPairInfo = antennaPairInfo;
        this.mWifiCoExStatusCode = wiFiCoExStatusCode;
        this.mIsAuthTagInfoPresent = 0;
        this.mAuthTagInfo = null;
        this.mRangeNtfData = null;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding one read shifts every
     * later field.
     */
    protected UwbRangingDataEvent(Parcel in) {
        this.mSeqCounter = in.readLong();
        this.mSessionId = in.readLong();
        this.mRcrIndication = in.readInt();
        this.mCurrRangingInterval = in.readLong();
        this.mRangingMeasuresType = in.readInt();
        this.mMacAddressMode = in.readInt();
        this.mNoOfRangingMeasures = in.readInt();
        // Measures type selects the array: 1 two-way, 0 TDoA, otherwise downlink TDoA
        if (mRangingMeasuresType == 1) {
            this.mRangingTwoWayMeasures = in.createTypedArray(UwbTwoWayMeasurementData.CREATOR);
        } else if (mRangingMeasuresType == 0) {
            this.mRangingTdoaMeasures = in.createTypedArray(UwbTDoAMeasurementData.CREATOR);
        } else {
            this.mRangingDlTdoaMeasures = in.createTypedArray(UwbDownLinkTDoAMeasurementData.CREATOR);
        }
        // The trailer is read for every measures type, even when the sending constructor left it
        // zero or null. A null byte array written as length -1 comes back as null from
        // createByteArray.
        this.mAntennaPairInfo = in.readInt();
        this.mWifiCoExStatusCode = in.readInt();
        this.mIsAuthTagInfoPresent = in.readByte();
        this.mAuthTagInfo = in.createByteArray();
        this.mRangeNtfData = in.createByteArray();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.mSeqCounter);
        parcel.writeLong(this.mSessionId);
        parcel.writeInt(this.mRcrIndication);
        parcel.writeLong(this.mCurrRangingInterval);
        parcel.writeInt(this.mRangingMeasuresType);
        parcel.writeInt(this.mMacAddressMode);
        parcel.writeInt(this.mNoOfRangingMeasures);
        // Must mirror the branch in the Parcel constructor, or the reader would decode the array
        // with the wrong CREATOR.
        if (mRangingMeasuresType == 1) {
            parcel.writeTypedArray(this.mRangingTwoWayMeasures, i);
        } else if (mRangingMeasuresType == 0) {
            parcel.writeTypedArray(this.mRangingTdoaMeasures, i);
        } else {
            parcel.writeTypedArray(this.mRangingDlTdoaMeasures, i);
        }
        parcel.writeInt(this.mAntennaPairInfo);
        parcel.writeInt(this.mWifiCoExStatusCode);
        parcel.writeByte(this.mIsAuthTagInfoPresent);
        parcel.writeByteArray(this.mAuthTagInfo);
        parcel.writeByteArray(this.mRangeNtfData);
    }


    public long getSessionId() {
        return this.mSessionId;
    }

    public int getRcrIndication() {
        return this.mRcrIndication;
    }

    public long getSequenceCounter() {
        return this.mSeqCounter;
    }

    public long getCurrRangingInterval() {
        return this.mCurrRangingInterval;
    }

    public int getRangingMeasuresType() {
        return this.mRangingMeasuresType;
    }

    public int getMacAddressMode() {
        return this.mMacAddressMode;
    }

    public int getNoOfRangingMeasures() {
        return this.mNoOfRangingMeasures;
    }

    /**
     * Returns only the two-way array, so it is null for events built with the TDoA or downlink
     * TDoA constructors.
     */
    public UwbTwoWayMeasurementData[] getRangingMeasures() {
        return this.mRangingTwoWayMeasures;
    }

    public int getWiFiCoExStatusCode() {
        return this.mWifiCoExStatusCode;
    }

    public UwbDownLinkTDoAMeasurementData[] getRangingDownLinkTdoaMeasures() {
        return this.mRangingDlTdoaMeasures;
    }

    public UwbTDoAMeasurementData[] getRangingTdoaMeasures() {
        return this.mRangingTdoaMeasures;
    }

    public int getAntennaPairInfo() {
        return this.mAntennaPairInfo;
    }

    /**
     * Prints different fields per type. Type 1 adds the antenna, coexistence, tag and notification
     * data, type 0 adds only antenna and coexistence, and other types print just the header and
     * downlink array.
     */
    public String toString() {
        if (this.mRangingMeasuresType == 1) {
            return "UwbRangingDataEvent" + " {" + "  SeqCounter = " +
                    this.mSeqCounter + ","
                    + " SessionId = " + this.mSessionId +
                    "," + " RcrIndication = " + this.mRcrIndication +
                    "," + " CurrRangingInterval = " + this.mCurrRangingInterval +
                    "," + " RangingMeasuresType = " + this.mRangingMeasuresType +
                    "," + " MacAddressMode = " + this.mMacAddressMode +
                    "," + " NoOfRangingMeasures = " + this.mNoOfRangingMeasures +
                    "," + " RangingTwoWayMeasures = " + Arrays.toString(this.mRangingTwoWayMeasures) +
                    " ," +
                    "AntennaPairInfo = " + this.mAntennaPairInfo +
                    " ," +
                    "WifiCoExStatusCode = " + this.mWifiCoExStatusCode +
                    " ," +
                    "AuthenticityTag = " + HexUtils.bytesToHex(this.mAuthTagInfo) +
                    ", " +
                    "RangeNtfData = " + HexUtils.bytesToHex(this.mRangeNtfData)
                    + "}";
        } else if (this.mRangingMeasuresType == 0) {
            return "UwbRangingDataEvent" + " {" + "  SeqCounter = " +
                    this.mSeqCounter + ","
                    + " SessionId = " + this.mSessionId +
                    "," + " RcrIndication = " + this.mRcrIndication +
                    "," + " CurrRangingInterval = " + this.mCurrRangingInterval +
                    "," + " RangingMeasuresType = " + this.mRangingMeasuresType +
                    "," + " MacAddressMode = " + this.mMacAddressMode +
                    "," + " NoOfRangingMeasures = " + this.mNoOfRangingMeasures +
                    "," + " RangingTdoaMeasures = " + Arrays.toString(this.mRangingTdoaMeasures) +
                    " ," +
                    "AntennaPairInfo = " + this.mAntennaPairInfo +
                    " ," +
                    "WifiCoExStatusCode = " + this.mWifiCoExStatusCode
                    + "}";
        } else {
            return "UwbRangingDataEvent" + " {" + "  SeqCounter = " +
                    this.mSeqCounter + ","
                    + " SessionId = " + this.mSessionId +
                    "," + " RcrIndication = " + this.mRcrIndication +
                    "," + " CurrRangingInterval = " + this.mCurrRangingInterval +
                    "," + " RangingMeasuresType = " + this.mRangingMeasuresType +
                    "," + " MacAddressMode = " + this.mMacAddressMode +
                    "," + " NoOfRangingMeasures = " + this.mNoOfRangingMeasures +
                    "," + " RangingDlTdoaMeasures = " + Arrays.toString(this.mRangingDlTdoaMeasures)
                    + "}";
        }
    }

    /**
     * Returned as stored, not worked out from whether getAuthTagInfo is null.
     */
    public byte getIsAuthTagInfoPresenceFlag(){
        return mIsAuthTagInfoPresent;
    }

    public byte[] getAuthTagInfo(){
        return mAuthTagInfo;
    }

    public byte[] getRangeNtfData(){
        return mRangeNtfData;
    }
}
