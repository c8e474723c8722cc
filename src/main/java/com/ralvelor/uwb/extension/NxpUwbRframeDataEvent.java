package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Parcelable class to get uwb NxpUwbRframeDataEvent
 * Contains the Data packet notification for enabled rframe measurement .
 */

public class NxpUwbRframeDataEvent implements Parcelable {

    /* session identifier */
    private long mSessionId;
    /* Number of measurements */
    private int mNoOfRframeMeasures;
    /* NxpUwbRframeMesurement  Measurement details */
    private NxpUwbRframeMesurement[] mRframeMeasures;


    /**
     * The count is kept as passed and nothing ties it to rframeMeasures.length, so both values are
     * parceled separately.
     */
    public NxpUwbRframeDataEvent(long sessionId, int noOfRframeMeasures,
            NxpUwbRframeMesurement[] rframeMeasures) {
        mSessionId = sessionId;
        mNoOfRframeMeasures = noOfRframeMeasures;
        mRframeMeasures = rframeMeasures;
    }

    /**
     * Rebuilds the event from a parcel through the protected Parcel constructor below.
     */
    public static final Parcelable.Creator<NxpUwbRframeDataEvent> CREATOR =
            new Parcelable.Creator<NxpUwbRframeDataEvent>() {
                @Override
                public NxpUwbRframeDataEvent createFromParcel(Parcel in) {
                    return new NxpUwbRframeDataEvent(in);
                }

                @Override
                public NxpUwbRframeDataEvent[] newArray(int size) {
                    return new NxpUwbRframeDataEvent[size];
                }
            };

    @Override
    public int describeContents() { return 0; }

    /**
     * Returns the No of Rframe Measurements
     *
     * @return No of Rframe Measurement
     */
    public int getNoOfRframeMeasures() {
        return mNoOfRframeMeasures;
    }

    /**
     * Returns the Rframe Measurements
     *
     * @return Rframe Measurement details
     */
    public NxpUwbRframeMesurement[] getRframeMeasures() {
        return mRframeMeasures;
    }

    /**
     * Provides the session identifier
     *
     * @return long value.
     */
    public long getSessionId() {
        return mSessionId;
    }

    @Override
    public String toString() {
        return "NxpUwbRframeDataEvent { , SessionId = " +  mSessionId +  ", " +
                "NoOfrframeMeasures = " + mNoOfRframeMeasures + ", " +
                "RframeMeasures = " + Arrays.toString(mRframeMeasures) + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mSessionId);
        out.writeInt(mNoOfRframeMeasures);
        // Each element is written through its own writeToParcel, so the element layout is fixed by
        // NxpUwbRframeMesurement.
        out.writeTypedArray(mRframeMeasures, flags);
    }

    /**
     * Reads must follow the write order: session id, count, then the typed array. Moving one field
     * on either side alone misreads everything after it.
     */
    protected NxpUwbRframeDataEvent(Parcel in) {
        mSessionId = in.readLong();
        mNoOfRframeMeasures = in.readInt();
        mRframeMeasures = in.createTypedArray(NxpUwbRframeMesurement.CREATOR);
    }

}
