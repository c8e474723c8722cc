package com.ralvelor.uwb.extension;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvelor.uwb.HexUtils;

/**
 * Parcelable class to get uwb session UwbUartConnectivityTest events
 */
public class NxpUwbUartConnectivityTestEvent implements Parcelable {
    /**
     * These fields are package-private, so other classes in com.ralvelor.uwb.extension can read them
     * without the getters.
     */
    int mStatus;
    int mPayloadLength;
    byte[] mPayload;

    /**
     * The payload length is stored as given and is not taken from payload.length, so the two
     * values can differ.
     */
    public NxpUwbUartConnectivityTestEvent(int status, int payloadLength,
            byte[] payload) {
        mStatus = status;
        mPayloadLength = payloadLength;
        mPayload = payload;
    }

    public static final Parcelable.Creator<NxpUwbUartConnectivityTestEvent> CREATOR =
            new Parcelable.Creator<NxpUwbUartConnectivityTestEvent>() {
                @Override
                public NxpUwbUartConnectivityTestEvent createFromParcel(Parcel in) {
                    return new NxpUwbUartConnectivityTestEvent(in);
                }

                @Override
                public NxpUwbUartConnectivityTestEvent[] newArray(int size) {
                    return new NxpUwbUartConnectivityTestEvent[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Provides the payload of the UwbUartConnectivityTest session.
     *
     * @return byte-array data type.
     */
    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * Provides the Payload length
     *
     * @return int data type.Length of the Payload
     */
    public int getPayloadLength() {
        return mPayloadLength;
    }

    /**
     * Returns the Uart Status
     *
     * @return integer value.
     */
    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return " NxpUwbUartConnectivityTestEvent { " +
                " Status = " + mStatus + ", " +
                "PayloadLength = " + mPayloadLength + ", " +
                "Payload = " + HexUtils.bytesToHex(mPayload) + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mStatus);
        out.writeInt(mPayloadLength);
        out.writeByteArray(mPayload);
    }

    /**
     * The order must match writeToParcel: status, length, then the payload bytes.
     */
    protected NxpUwbUartConnectivityTestEvent(Parcel in) {
        mStatus = in.readInt();
        mPayloadLength = in.readInt();
        mPayload = in.createByteArray();
    }

}
