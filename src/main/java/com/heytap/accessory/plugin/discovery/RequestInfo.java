/*
 * Describes one discovery filter sent to the service, made of a filter id, a Bluetooth LE
 * ScanFilter and optional extra bytes, and is sent as a list through registerDiscoveryRequest. The
 * object is flattened to a Parcel in a fixed order, string, parcelable, byte array, and
 * readFromParcel reads it back in that order.
 */
package com.heytap.accessory.plugin.discovery;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;
import android.os.Parcelable;

public class RequestInfo implements Parcelable {
    public static final Parcelable.Creator<RequestInfo> CREATOR = new Parcelable.Creator<RequestInfo>() {
        @Override // android.os.Parcelable.Creator
        public RequestInfo createFromParcel(Parcel parcel) {
            return new RequestInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public RequestInfo[] newArray(int size) {
            return new RequestInfo[size];
        }
    };
    private byte[] extraData;
    private String filterId;
    private ScanFilter scanFilter;

    protected RequestInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    public RequestInfo() {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public byte[] getExtraData() {
        return this.extraData;
    }

    public String getFilterId() {
        return this.filterId;
    }

    public ScanFilter getScanFilter() {
        return this.scanFilter;
    }

    public void readFromParcel(Parcel parcel) {
        this.filterId = parcel.readString();
        // ScanFilter's own class loader is passed so the platform class can be found when
        // unparcelling; a null filter written by writeParcelable comes back as null.
        this.scanFilter = (ScanFilter) parcel.readParcelable(ScanFilter.class.getClassLoader());
        // createByteArray reads the length-prefixed array that writeByteArray writes, and gives
        // null when null was written.
        this.extraData = parcel.createByteArray();
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public void setScanFilter(ScanFilter scanFilter) {
        this.scanFilter = scanFilter;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.filterId);
        // Flags 0 writes the filter with no special parcelable flags.
        parcel.writeParcelable(this.scanFilter, 0);
        parcel.writeByteArray(this.extraData);
    }
}
