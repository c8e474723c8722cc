/*
 * Bundles a digital key's access profile, friendly name and validity window into a Parcelable
 * object. writeToParcel and the Parcel constructor must keep the same field order: profile, name,
 * notAfterTime, then notBeforeTime. Both times travel as text in the pattern yyyy-MM-dd HH:mm:ss,
 * so fractions of a second do not survive the round trip.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class KeyConfigurationData implements Parcelable {
    public DigitalKeyAccessProfile digitalKeyAccessProfile;
    public LocalDateTime notAfterTime;
    public LocalDateTime notBeforeTime;
    public String friendName;


    public KeyConfigurationData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DigitalKeyAccessProfile getAccessProfile() {
        return this.digitalKeyAccessProfile;
    }

    public String getFriendlyName() {
        return this.friendName;
    }

    public LocalDateTime getNotAfterTime() {
        return this.notAfterTime;
    }

    public LocalDateTime getNotBeforeTime() {
        return this.notBeforeTime;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.digitalKeyAccessProfile, flags);
        dest.writeString(this.friendName);
        // Both times must be non-null here; formatting a null time throws.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // notAfterTime is written before notBeforeTime, and the constructor reads them back in
        // that same order.
        dest.writeString(formatter.format(notAfterTime));
        dest.writeString(formatter.format(notBeforeTime));

    }

    /**
     * Recreates instances on the receiving side by calling the protected Parcel constructor.
     */
    public static final Parcelable.Creator<KeyConfigurationData> CREATOR = new Parcelable.Creator<KeyConfigurationData>() {
        @Override
        public KeyConfigurationData createFromParcel(Parcel source) {
            return new KeyConfigurationData(source);
        }

        @Override
        public KeyConfigurationData[] newArray(int size) {
            return new KeyConfigurationData[size];
        }
    };

    protected KeyConfigurationData(Parcel in) {
        // The profile's class loader is passed so the nested Parcelable can be found during
        // unmarshalling.
        this.digitalKeyAccessProfile = in.readParcelable(DigitalKeyAccessProfile.class.getClassLoader());
        this.friendName = in.readString();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Parsing succeeds only on text in exactly the pattern that writeToParcel produced.
        this.notAfterTime = LocalDateTime.parse(in.readString(), formatter);
        this.notBeforeTime = LocalDateTime.parse(in.readString(), formatter);
    }
}
