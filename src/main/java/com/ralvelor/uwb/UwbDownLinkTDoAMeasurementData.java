/*
 * Carries one downlink TDoA measurement (message type, MAC address bytes, ranging status, block
 * and round indices, NLOS value, transmit and receive timestamps, two CFO values, and initiator
 * and responder reply times) and moves it across processes as a Parcelable. All twelve fields are
 * public and mutable, so the getters are one way in but not the only one. The constructor and the
 * Parcel constructor fill the same twelve fields, and writeToParcel must keep the read sequence
 * exactly.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbDownLinkTDoAMeasurementData implements Parcelable {
    public int mMessageType;
    public byte[] mMacAddress;
    public int mRangingStatus;
    public int mBlockIndex;
    public int mRoundIndex;
    public int mNlos;
    /**
     * The timestamps and both reply times are longs moved with writeLong/readLong, so values wider
     * than 32 bits survive the Parcel intact.
     */
    public long mTxTimeStamp;
    public long mRxTimeStamp;
    /**
     * This is the only float field and travels with writeFloat/readFloat, while the similarly
     * named mCfo is an int.
     */
    public float mCfoAnchor;
    public int mCfo;
    public long mReplyTimeOfInitiator;
    public long mReplyTimeOfResponder;
    /**
     * The array is stored by reference. The parameters tdoaCFOAnchor and tdoaCFO land in
     * mCfoAnchor and mCfo.
     */
    public UwbDownLinkTDoAMeasurementData(int messageType,
                                          byte[] macAddress,
                                          int rangingStatus,
                                          int blockIndex,
                                          int roundIndex,
                                          int nlos,
                                          long txTimeStamp,
                                          long rxTimeStamp,
                                          float tdoaCFOAnchor,
                                          int tdoaCFO,
                                          long replyTimeOfInitiator,
                                          long replyTimeOfResponder) {
        mMessageType = messageType;
        mMacAddress = macAddress;
        mRangingStatus = rangingStatus;
        mBlockIndex = blockIndex;
        mRoundIndex = roundIndex;
        mNlos = nlos;
        mTxTimeStamp = txTimeStamp;
        mRxTimeStamp = rxTimeStamp;
        mCfoAnchor = tdoaCFOAnchor;
        mCfo = tdoaCFO;
        mReplyTimeOfInitiator = replyTimeOfInitiator;
        mReplyTimeOfResponder = replyTimeOfResponder;
    }

    public int getBlockIndex() {
        return mBlockIndex;
    }

    public int getCfo() {
        return mCfo;
    }

    public float getCfoAnchor() {
        return mCfoAnchor;
    }

    /**
     * Maps to mReplyTimeOfInitiator; the getter and field name the same value in a different word
     * order, as getResponderReplyTime does for the responder.
     */
    public long getInitiatorReplyTime() {
        return mReplyTimeOfInitiator;
    }

    public byte[] getMacAdrress() {
        return mMacAddress;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getNlos() {
        return mNlos;
    }

    public int getRangingStatus() {
        return mRangingStatus;
    }

    public long getResponderReplyTime() {
        return mReplyTimeOfResponder;
    }

    public int getRoundIndex() {
        return mRoundIndex;
    }

    public long getRxTimeStamp() {
        return mRxTimeStamp;
    }

    public long getTxTimeStamp() {
        return mTxTimeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints the MAC address through HexUtils.bytesToHex and the rest as plain numbers,
        // labelled with the constructor's parameter names rather than the field names.
        return "UwbDownLinkTDoAMeasurementData {" +
                "  messageType = " + mMessageType +
                " macAddress = " + HexUtils.bytesToHex(mMacAddress) +
                ", rangingStatus = " + mRangingStatus +
                ", blockIndex = " + mBlockIndex +
                ", roundIndex = " + mRoundIndex +
                ", nLos = " + mNlos +
                ", txTimeStamp = "  + mTxTimeStamp +
                ", rxTimeStamp = " + mRxTimeStamp +
                ", tdoaCFOAnchor = " + mCfoAnchor +
                ", tdoaCFO = " + mCfo +
                ", replyTimeOfInitiator = " + mReplyTimeOfInitiator +
                ", replyTimeOfResponder = " + mReplyTimeOfResponder +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is int, byte array, four ints, two longs, float, int, two longs. Each read
        // must use the matching width, because reading a long where an int was written would also
        // consume part of the next field.
        dest.writeInt(mMessageType);
        dest.writeByteArray(mMacAddress);
        dest.writeInt(mRangingStatus);
        dest.writeInt(mBlockIndex);
        dest.writeInt(mRoundIndex);
        dest.writeInt(mNlos);
        dest.writeLong(mTxTimeStamp);
        dest.writeLong(mRxTimeStamp);
        dest.writeFloat(mCfoAnchor);
        dest.writeInt(mCfo);
        dest.writeLong(mReplyTimeOfInitiator);
        dest.writeLong(mReplyTimeOfResponder);
    }

    public static final Parcelable.Creator<UwbDownLinkTDoAMeasurementData> CREATOR = new Parcelable.Creator<UwbDownLinkTDoAMeasurementData>() {
        @Override
        public UwbDownLinkTDoAMeasurementData createFromParcel(Parcel in) {
            return new UwbDownLinkTDoAMeasurementData(in);
        }

        @Override
        public UwbDownLinkTDoAMeasurementData[] newArray(int size) {
            return new UwbDownLinkTDoAMeasurementData[size];
        }
    };

    /**
     * Mirrors writeToParcel step for step. createByteArray returns a new array, or null if null
     * was written.
     */
    protected UwbDownLinkTDoAMeasurementData(Parcel in) {
        mMessageType = in.readInt();
        mMacAddress = in.createByteArray();
        mRangingStatus = in.readInt();
        mBlockIndex = in.readInt();
        mRoundIndex = in.readInt();
        mNlos = in.readInt();
        mTxTimeStamp = in.readLong();
        mRxTimeStamp = in.readLong();
        mCfoAnchor = in.readFloat();
        mCfo = in.readInt();
        mReplyTimeOfInitiator = in.readLong();
        mReplyTimeOfResponder = in.readLong();
    }
}
