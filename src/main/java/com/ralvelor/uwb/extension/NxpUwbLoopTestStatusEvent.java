/*
 * Reports a loop test outcome as a status, a loop count and a loop pass count. They are kept in
 * private fields and carried across processes as a Parcelable in that order.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbLoopTestStatusEvent implements Parcelable {

    public int getStatus() {
        return mStatus;
    }

    public int getLoopCount() {
        return mLoopCount;
    }

    public int getLoopPassCount() {
        return mLoopPassCount;
    }

    @Override
    public String toString() {
        return " NxpUwbLoopTestStatusEvent { " + " Status = " + mStatus + " LoopCount = " + mLoopCount + ",  LoopPassCount = " + mLoopPassCount
                + "}";
    }

    private int mStatus;
    private int mLoopCount;
    private int mLoopPassCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in the same order. If the two counts were
        // swapped on one side only, the receiver would read passes as loops with no error.
        dest.writeInt(mStatus);
        dest.writeInt(mLoopCount);
        dest.writeInt(mLoopPassCount);
    }

    public static final Parcelable.Creator<NxpUwbLoopTestStatusEvent> CREATOR = new Parcelable.Creator<NxpUwbLoopTestStatusEvent>() {
        @Override
        public NxpUwbLoopTestStatusEvent createFromParcel(Parcel in) {
            return new NxpUwbLoopTestStatusEvent(in);
        }

        @Override
        public NxpUwbLoopTestStatusEvent[] newArray(int size) {
            return new NxpUwbLoopTestStatusEvent[size];
        }
    };

    /**
     * The counts are stored unchecked, and nothing here keeps the pass count at or below the loop
     * count.
     */
    public NxpUwbLoopTestStatusEvent(int aStatus, int aLoopCount, int aLoopPassCount) {
        this.mStatus = aStatus;
        this.mLoopCount = aLoopCount;
        this.mLoopPassCount = aLoopPassCount;
    }

    protected NxpUwbLoopTestStatusEvent(Parcel in) {
        this.mStatus = in.readInt();
        this.mLoopCount = in.readInt();
        this.mLoopPassCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
