/*
 * Reports the result of a multicast list update for one session: a session id, a remaining size, a
 * controlee count, and three parallel arrays of controlee MAC addresses, sub-session ids and
 * statuses. It is Parcelable; it writes the three scalars and then the three arrays, and the
 * Parcel constructor reads them back in that order.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class UwbMulticastListUpdateEvent implements Parcelable {
    private long mSessionID;
    private int mRemainingSize;
    private int mNumOfControlee;
    private int[] mControleeMacAddress;
    private long[] mSubSessionId;
    private int[] mStatus;
    /**
     * The arrays are kept by reference. numOfControlee is stored as given and is not derived from
     * any array length.
     */
    public UwbMulticastListUpdateEvent(long sessionID, int remainingSize, int numOfControlee,
            int[] controleeMacAddress, long[] subSessionId, int[] status) {
        mSessionID = sessionID;
        mRemainingSize = remainingSize;
        mNumOfControlee = numOfControlee;
        mControleeMacAddress = controleeMacAddress;
        mSubSessionId = subSessionId;
        mStatus = status;
    }

    public int[] getControleeMacAddress() {
        return mControleeMacAddress;
    }

    public int getNumOfControlee() {
        return mNumOfControlee;
    }

    public int getRemainingSize() {
        return mRemainingSize;
    }

    public long getSessionID() {
        return mSessionID;
    }

    public int[] getStatus() {
        return mStatus;
    }

    public long[] getSubSessionId() {
        return mSubSessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array, so an event with missing arrays still
        // logs.
        return "UwbMulticastListUpdateEvent {  SessionID =" + mSessionID
            +  ", RemainingSize =" + mRemainingSize
            +  ", NumOfControlee =" + mNumOfControlee
            +  ", ControleeMacAddress =" + Arrays.toString(mControleeMacAddress)
            +  ", SubSessionId =" + Arrays.toString(mSubSessionId)
            +  ", Status =" + Arrays.toString(mStatus) + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeIntArray and writeLongArray put each array's length first, so the create calls
        // rebuild arrays of the written size without relying on mNumOfControlee.
        dest.writeLong(mSessionID);
        dest.writeInt(mRemainingSize);
        dest.writeInt(mNumOfControlee);
        dest.writeIntArray(mControleeMacAddress);
        dest.writeLongArray(mSubSessionId);
        dest.writeIntArray(mStatus);
    }

    public static final Parcelable.Creator<UwbMulticastListUpdateEvent> CREATOR = new Parcelable.Creator<UwbMulticastListUpdateEvent>() {
        @Override
        public UwbMulticastListUpdateEvent createFromParcel(Parcel in) {
            return new UwbMulticastListUpdateEvent(in);
        }

        @Override
        public UwbMulticastListUpdateEvent[] newArray(int size) {
            return new UwbMulticastListUpdateEvent[size];
        }
    };

    protected UwbMulticastListUpdateEvent(Parcel in) {
        mSessionID = in.readLong();
        mRemainingSize = in.readInt();
        mNumOfControlee = in.readInt();
        mControleeMacAddress = in.createIntArray();
        mSubSessionId = in.createLongArray();
        mStatus = in.createIntArray();
    }
}
