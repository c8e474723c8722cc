/*
 * Carries a byte status, a byte session-id count and a map from session id to a per-session status
 * byte, sent across processes as a Parcelable. The two bytes travel as plain values and the map
 * travels as a Java-serialized object. The Parcel constructor must therefore read a byte, a byte,
 * then the serialized map.
 */
package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class NxpUwbEraseURSKStatus implements Parcelable {
    private byte mStatus;
    private byte mNumberOfSessionId;

    /**
     * Both constructors replace this initial empty map. getSessionIdsStatus returns the stored map
     * itself, so changes made through it alter this object.
     */
    private HashMap<Long, Byte> mSessionIdsStatus = new HashMap<Long, Byte>();

    public byte getStatus() {
        return mStatus;
    }

    public byte getNumberOfSessionId() {
        return mNumberOfSessionId;
    }

    public HashMap<Long, Byte> getSessionIdsStatus() {
        return mSessionIdsStatus;
    }

    @Override
    public String toString() {
        return "NxpUwbEraseURSKStatus {" + ", mStatus = " + mStatus + ", mNumberOfSessionId = " + mNumberOfSessionId + ", mSessionIdsStatus = "
                + mSessionIdsStatus + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(mStatus);
        // The count is written as given, not taken from the map's size, so the two can differ.
        dest.writeByte(mNumberOfSessionId);
        dest.writeSerializable(mSessionIdsStatus);
    }

    public static final Parcelable.Creator<NxpUwbEraseURSKStatus> CREATOR = new Parcelable.Creator<NxpUwbEraseURSKStatus>() {
        @Override
        public NxpUwbEraseURSKStatus createFromParcel(Parcel in) {
            return new NxpUwbEraseURSKStatus(in);
        }

        @Override
        public NxpUwbEraseURSKStatus[] newArray(int size) {
            return new NxpUwbEraseURSKStatus[size];
        }
    };

    public NxpUwbEraseURSKStatus(byte status, byte numberOfSessionIds, HashMap<Long, Byte> mapSessionIdsStatus) {
        this.mStatus = status;
        this.mNumberOfSessionId = numberOfSessionIds;
        this.mSessionIdsStatus = mapSessionIdsStatus;
    }

    protected NxpUwbEraseURSKStatus(Parcel in) {
        this.mStatus = in.readByte();
        this.mNumberOfSessionId = in.readByte();
        // readSerializable returns a plain Serializable, and this cast is unchecked, so the key
        // and value types are not verified here.
        this.mSessionIdsStatus = (HashMap<Long, Byte>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
