/*
 * Event value with a status and two binding counts, sent across processes as a Parcelable. Either
 * constructor sets the package-private fields once. writeToParcel and the Parcel constructor agree
 * on the order status, Se count, Uwbs count.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbBindingStateEvent implements Parcelable {

    int mStatus;
    int mSeBindingCount;
    int mUwbsBindingCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If this order changed without the Parcel constructor changing too, the receiver would
        // get the two counts swapped. No error would be raised, since both are ints.
        dest.writeInt(mStatus);
        dest.writeInt(mSeBindingCount);
        dest.writeInt(mUwbsBindingCount);
    }

    public static final Parcelable.Creator<NxpUwbBindingStateEvent> CREATOR = new Parcelable.Creator<NxpUwbBindingStateEvent>() {
        @Override
        public NxpUwbBindingStateEvent createFromParcel(Parcel in) {
            return new NxpUwbBindingStateEvent(in);
        }

        @Override
        public NxpUwbBindingStateEvent[] newArray(int size) {
            return new NxpUwbBindingStateEvent[size];
        }
    };

    /**
     * The arguments follow the parcel order, with the Se count before the Uwbs count.
     */
    public NxpUwbBindingStateEvent(int aStatus, int aSeBindingCount, int aUwbsBindingCount) {
        this.mStatus = aStatus;
        this.mSeBindingCount = aSeBindingCount;
        this.mUwbsBindingCount = aUwbsBindingCount;
    }

    protected NxpUwbBindingStateEvent(Parcel in) {
        this.mStatus = in.readInt();
        this.mSeBindingCount = in.readInt();
        this.mUwbsBindingCount = in.readInt();
    }

    public int getStatus() {
        return mStatus;
    }

    public int getSeBindingCount() {
        return mSeBindingCount;
    }

    public int getUwbsBindingCount() {
        return mUwbsBindingCount;
    }

    @Override
    public String toString() {
        return " NxpUwbBindingStateEvent { " + " Status = " + mStatus + ", SeBindingCount = " + mSeBindingCount + ", UwbsBindingCount = "
                + mUwbsBindingCount + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
