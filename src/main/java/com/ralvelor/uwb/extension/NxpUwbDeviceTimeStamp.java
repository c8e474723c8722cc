/*
 * Holds a device time as separate seconds and microseconds ints, and passes it across processes as
 * a Parcelable. Seconds are written first and read back first.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbDeviceTimeStamp implements Parcelable {

    public int getSeconds() {
        return mSeconds;
    }

    public int getMicroSeconds() {
        return mMicroSeconds;
    }

    @Override
    public String toString() {
        return "NxpUwbDeviceTimeStamp {" + ", UciMajorVersion = " + mSeconds + ", UciMinorVersion = " + mMicroSeconds + "}";
    }

    private int mSeconds;
    private int mMicroSeconds;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSeconds);
        dest.writeInt(mMicroSeconds);
    }

    public static final Parcelable.Creator<NxpUwbDeviceTimeStamp> CREATOR = new Parcelable.Creator<NxpUwbDeviceTimeStamp>() {
        @Override
        public NxpUwbDeviceTimeStamp createFromParcel(Parcel in) {
            return new NxpUwbDeviceTimeStamp(in);
        }

        @Override
        public NxpUwbDeviceTimeStamp[] newArray(int size) {
            return new NxpUwbDeviceTimeStamp[size];
        }
    };

    /**
     * The two parts are stored as given and microseconds are not folded into seconds. So 1 second
     * plus 1500000 microseconds stays as those two numbers.
     */
    public NxpUwbDeviceTimeStamp(int seconds, int microSeconds) {
        this.mSeconds = seconds;
        this.mMicroSeconds = microSeconds;
    }

    /**
     * Reads seconds and then microseconds, matching the order used by writeToParcel.
     */
    protected NxpUwbDeviceTimeStamp(Parcel in) {
        this.mSeconds = in.readInt();
        this.mMicroSeconds = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
