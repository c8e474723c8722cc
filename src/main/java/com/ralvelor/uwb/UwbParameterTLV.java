/*
 * Represents one named parameter as a type string with either a length and value bytes or a
 * one-byte status, and passes it between processes as a Parcelable. Equality and hashing look only
 * at the type.
 */
package com.ralvelor.uwb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class UwbParameterTLV implements Parcelable {
    private String mType;
    private int mLength;
    private byte[] mValue;
    private byte mParamStatus;

    public UwbParameterTLV(String type, int length, byte[] value) {
        mType = type;
        mLength = length;
        mValue = value;
    }
    /**
     * Leaves `mLength` at 0 and `mValue` null, while the other constructor leaves `mParamStatus`
     * at 0, so readers must know which form they hold.
     */
    public UwbParameterTLV(String type, byte paramstatus) {
        mType = type;
        mParamStatus = paramstatus;
    }

    public int getLength() {
        return mLength;
    }

    public byte getParamStatus() {
        return mParamStatus;
    }

    public String getType() {
        return mType;
    }

    public byte[] getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UwbParameterTLV {" +
                " Type='" + mType + '\'' +
                ", Length=" + mLength +
                ", Value=" + HexUtils.bytesToHex(mValue) +
                ", paramstatus=" + mParamStatus +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeInt(mLength);
        dest.writeByteArray(mValue);
        dest.writeByte(mParamStatus);
    }

    /**
     * Compares the type alone: two TLVs with the same type but different values or statuses are
     * equal, so a `HashSet` keeps only one per type. `hashCode` uses the same field to stay
     * consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UwbParameterTLV tlv = (UwbParameterTLV) o;
        return Objects.equals(mType, tlv.mType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mType);
    }

    public static final Parcelable.Creator<UwbParameterTLV> CREATOR = new Parcelable.Creator<UwbParameterTLV>() {
        @Override
        public UwbParameterTLV createFromParcel(Parcel in) {
            return new UwbParameterTLV(in);
        }

        @Override
        public UwbParameterTLV[] newArray(int size) {
            return new UwbParameterTLV[size];
        }
    };

    /**
     * Reads string, int, byte array, then byte, matching `writeToParcel`; changing one order
     * without the other shifts every value.
     */
    protected UwbParameterTLV(Parcel in) {
        mType = in.readString();
        mLength = in.readInt();
        mValue = in.createByteArray();
        mParamStatus = in.readByte();
    }
}
