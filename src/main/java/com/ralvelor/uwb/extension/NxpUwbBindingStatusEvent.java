/*
 * Event value with an Se status, a remaining binding count and a binding state, kept in private
 * fields and sent across processes as a Parcelable. The values are fixed at construction, and the
 * getters only read them.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

public class NxpUwbBindingStatusEvent implements Parcelable {

    public int getSeStatus() {
        return mSeStatus;
    }

    public int getBindingCountRemaining() {
        return mBindingCountRemaining;
    }

    public int getBindingState() {
        return mBindingState;
    }

    @Override
    public String toString() {
        return " NxpUwbBindingStatusEvent { " + " SeStatus = " + mSeStatus + ", " + "BindingCountRemaining = " + mBindingCountRemaining
                + ", BindingState = " + mBindingState + "}";
    }

    private int mSeStatus;
    private int mBindingCountRemaining;
    private int mBindingState;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these three ints back in this same order, so both sides
        // must change together.
        dest.writeInt(mSeStatus);
        dest.writeInt(mBindingCountRemaining);
        dest.writeInt(mBindingState);
    }

    public static final Parcelable.Creator<NxpUwbBindingStatusEvent> CREATOR = new Parcelable.Creator<NxpUwbBindingStatusEvent>() {
        @Override
        public NxpUwbBindingStatusEvent createFromParcel(Parcel in) {
            return new NxpUwbBindingStatusEvent(in);
        }

        @Override
        public NxpUwbBindingStatusEvent[] newArray(int size) {
            return new NxpUwbBindingStatusEvent[size];
        }
    };

    /**
     * The first argument is stored as mSeStatus, so callers pass the Se status here even though
     * the parameter is named status.
     */
    public NxpUwbBindingStatusEvent(int status, int bindingCountRemaining, int bindingState) {
        this.mSeStatus = status;
        this.mBindingCountRemaining = bindingCountRemaining;
        this.mBindingState = bindingState;
    }

    protected NxpUwbBindingStatusEvent(Parcel in) {
        this.mSeStatus = in.readInt();
        this.mBindingCountRemaining = in.readInt();
        this.mBindingState = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
