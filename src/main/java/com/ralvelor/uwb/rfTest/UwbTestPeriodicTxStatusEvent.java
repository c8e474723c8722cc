/*
 * Carries only an int status for a periodic transmit test and moves it through a Parcel as a
 * single int; it also has a setter, so the status can change after construction.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbTestPeriodicTxStatusEvent implements Parcelable  {

    private int mStatus;

    public UwbTestPeriodicTxStatusEvent(int status) {
        mStatus = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getmStatus() {
        return mStatus;
    }

    /**
     * Changes the event in place; a copy already written to a Parcel keeps the old value.
     */
    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public String toString() {
        return "UwbTestPeriodicTxStatusEvent {"
                + "  Status = " + mStatus
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatus);
    }

    protected UwbTestPeriodicTxStatusEvent(Parcel in) {
        mStatus = in.readInt();
    }

    public static final Creator<UwbTestPeriodicTxStatusEvent> CREATOR =
            new Creator<UwbTestPeriodicTxStatusEvent>() {
        @Override
        public UwbTestPeriodicTxStatusEvent createFromParcel(Parcel in) {
            return new UwbTestPeriodicTxStatusEvent(in);
        }

        @Override
        public UwbTestPeriodicTxStatusEvent[] newArray(int size) {
            return new UwbTestPeriodicTxStatusEvent[size];
        }
    };

}
