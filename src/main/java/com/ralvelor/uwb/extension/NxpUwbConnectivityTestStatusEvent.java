/*
 * Pairs a status with a Wtx count as an immutable Parcelable event. The two ints travel as status
 * then count, and the Parcel constructor reads them back in that order.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbConnectivityTestStatusEvent implements Parcelable {
    public int getStatus() {
        return mStatus;
    }

    public int getWtxCount() {
        return mWtxCount;
    }

    @Override
    public String toString() {
        return " NxpUwbConnectivityTestStatusEvent { " + " Status=" + mStatus + ", WtxCount=" + mWtxCount + "}";
    }

    private int mStatus;
    private int mWtxCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If these two writes were swapped without changing the Parcel constructor, status and
        // count would be exchanged on the receiver with no error.
        dest.writeInt(mStatus);
        dest.writeInt(mWtxCount);
    }

    public static final Parcelable.Creator<NxpUwbConnectivityTestStatusEvent> CREATOR = new Parcelable.Creator<NxpUwbConnectivityTestStatusEvent>() {
        @Override
        public NxpUwbConnectivityTestStatusEvent createFromParcel(Parcel in) {
            return new NxpUwbConnectivityTestStatusEvent(in);
        }

        @Override
        public NxpUwbConnectivityTestStatusEvent[] newArray(int size) {
            return new NxpUwbConnectivityTestStatusEvent[size];
        }
    };

    /**
     * Both values are stored unchecked, so any int, including a negative one, is accepted.
     */
    public NxpUwbConnectivityTestStatusEvent(int aStatus, int aWtxCount) {
        this.mStatus = aStatus;
        this.mWtxCount = aWtxCount;
    }

    protected NxpUwbConnectivityTestStatusEvent(Parcel in) {
        this.mStatus = in.readInt();
        this.mWtxCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
