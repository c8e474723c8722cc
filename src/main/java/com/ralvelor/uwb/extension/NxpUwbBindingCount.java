/*
 * Carries a status, a binding status and two binding counts as ints, and moves them across
 * processes as a Parcelable. writeToParcel and the Parcel constructor both use the order status,
 * binding status, Uwbs count, Se count, and must keep it the same. The public constructor takes
 * its arguments in that order too.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbBindingCount implements Parcelable {

    public int getStatus() {
        return mStatus;
    }

    public int getBindingStatus() {
        return mBindingStatus;
    }

    public int getUwbsBindingCount() {
        return mUwbsBindingCount;
    }

    public int getSeBindingCount() {
        return mSeBindingCount;
    }

    @Override
    public String toString() {
        return " NxpUwbBindingCount { " + ", Status = " + mStatus + ", BindingStatus = " + mBindingStatus + ", UwbsBindingCount = "
                + mUwbsBindingCount + ", SeBindingCount = " + +mSeBindingCount + "}";
    }

    /**
     * These fields are package-private, so other classes in this package can read or change them
     * directly without the getters.
     */
    int mStatus;
    int mBindingStatus;
    int mUwbsBindingCount;
    int mSeBindingCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This layout puts the Uwbs count before the Se count, the reverse of
        // NxpUwbBindingStateEvent, so the two parcel layouts are not interchangeable.
        dest.writeInt(mStatus);
        dest.writeInt(mBindingStatus);
        dest.writeInt(mUwbsBindingCount);
        dest.writeInt(mSeBindingCount);
    }

    public static final Parcelable.Creator<NxpUwbBindingCount> CREATOR = new Parcelable.Creator<NxpUwbBindingCount>() {
        @Override
        public NxpUwbBindingCount createFromParcel(Parcel in) {
            return new NxpUwbBindingCount(in);
        }

        @Override
        public NxpUwbBindingCount[] newArray(int size) {
            return new NxpUwbBindingCount[size];
        }
    };

    public NxpUwbBindingCount(int status, int bindingStatus, int uwbsBindingCount, int seBindingCount) {
        this.mStatus = status;
        this.mBindingStatus = bindingStatus;
        this.mUwbsBindingCount = uwbsBindingCount;
        this.mSeBindingCount = seBindingCount;
    }

    protected NxpUwbBindingCount(Parcel in) {
        this.mStatus = in.readInt();
        this.mBindingStatus = in.readInt();
        this.mUwbsBindingCount = in.readInt();
        this.mSeBindingCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
