/*
 * Carries a caller's identity, a process id, an app id and a package name, across a binder call as
 * a Parcelable. writeToParcel and readFromParcel must keep the same field order, int then the two
 * strings, because a parcel holds no field names. CREATOR rebuilds instances through the protected
 * parcel constructor.
 */
package com.heytap.accessory.plugin.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteMessenger implements Parcelable {
    public static final Parcelable.Creator<RemoteMessenger> CREATOR = new Parcelable.Creator<RemoteMessenger>() {
        @Override // android.os.Parcelable.Creator
        public RemoteMessenger createFromParcel(Parcel parcel) {
            return new RemoteMessenger(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public RemoteMessenger[] newArray(int size) {
            return new RemoteMessenger[size];
        }
    };
    private String appId;
    private String packageName;
    private int processId;

    protected RemoteMessenger(Parcel parcel) {
        readFromParcel(parcel);
    }

    public RemoteMessenger() {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int getProcessId() {
        return this.processId;
    }

    /**
     * Fields are read in the order writeToParcel writes them, processId, appId, packageName;
     * swapping the two strings would quietly exchange app id and package name.
     */
    public void readFromParcel(Parcel parcel) {
        this.processId = parcel.readInt();
        this.appId = parcel.readString();
        this.packageName = parcel.readString();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Changing this order requires the same change in readFromParcel.
        parcel.writeInt(this.processId);
        parcel.writeString(this.appId);
        parcel.writeString(this.packageName);
    }
}
