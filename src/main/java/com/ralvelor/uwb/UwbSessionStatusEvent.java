/*
 * Holds a session id and a status code and sends them through a Parcel in that order.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbSessionStatusEvent implements Parcelable {
    private long mSessionId;
    private int mSessionStatus;

    public static final Creator<UwbSessionStatusEvent> CREATOR = new Creator<UwbSessionStatusEvent>() {
        public UwbSessionStatusEvent createFromParcel(Parcel in) {
            return new UwbSessionStatusEvent(in);
        }

        public UwbSessionStatusEvent[] newArray(int size) {
            return new UwbSessionStatusEvent[size];
        }
    };

    public UwbSessionStatusEvent(long setSessionId, int setSessionStatus) {
        this.mSessionId = setSessionId;
        this.mSessionStatus = setSessionStatus;
    }

    /**
     * Reads the long and then the int, matching writeToParcel; swapping them would misread both
     * fields.
     */
    protected UwbSessionStatusEvent(Parcel in) {
        this.mSessionId = in.readLong();
        this.mSessionStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.mSessionId);
        parcel.writeInt(this.mSessionStatus);
    }

    public long getSessionId() {
        return this.mSessionId;
    }

    /**
     * Returns the raw status int as stored.
     */
    public int getsessionStatus() {
        return this.mSessionStatus;
    }

    public String toString() {
        return "UwbSessionStatusEvent" + " {" + "  SessionId=" + this.mSessionId + ", sessionStatus=" + this.mSessionStatus + "}";
    }
}
