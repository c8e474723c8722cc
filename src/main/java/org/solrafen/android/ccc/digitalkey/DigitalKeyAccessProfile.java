package org.solrafen.android.ccc.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * DigitalKeyAccessProfile holds the access profile of a digital key, either as a standard
 * access profile or as proprietary bytes.
 */
public class DigitalKeyAccessProfile implements Parcelable {
    public int standardAccessProfile;
    public byte[] proprietaryAccessProfile;
    public int type;

    /**
     * @hide
     */
    public DigitalKeyAccessProfile() {}

    /**
     * @hide
     */
    protected DigitalKeyAccessProfile(Parcel in) {
        // The type is read first because it decides which field follows, so the order here must
        // match writeToParcel.
        type = in.readInt();

        // Any type other than 0 or 1 reads nothing further and leaves both fields at their
        // defaults.
        switch (type) {
            case 1:
                // This leading length sizes the buffer, and it must equal the length that
                // writeByteArray stores itself, or readByteArray throws.
                int len = in.readInt();
                proprietaryAccessProfile = new byte[len];
                in.readByteArray(proprietaryAccessProfile);
                break;

            case 0:
                standardAccessProfile = in.readInt();
                break;
        }
    }

    /**
     * Get Access Profile Type (0 For standard access profile, 1 For proprietary access profile)
     *
     * @return Type (integer)
     */
    public int getProfileType() {
        return type;
    }

    /**
     *  Return the proprietary Access Profile as a byte array.
     *
     * @return Proprietary Access Profile byte array, or null if the profile is not proprietary
     */
    public byte[] getProprietaryAccessProfile() {
        // Returns null whenever type is not 1, even if the array field has been set.
        return type == 1 ? proprietaryAccessProfile : null;
    }

    /**
     *  Return the standardAccessProfile
     *
     * @return Standard Access Profile (Integer)
     */
    public int getStandardAccessProfile() {
        return standardAccessProfile;
    }

    /**
     * To allow for writing of the Access Profile to Parcelable.
     *
     * @hide
     */
    @Override
    public int describeContents() {
        return 0;
    };

    /**
     * To allow for writing of the Access Profile to Parcelable.
     *
     * @hide
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first so the reading constructor knows which value to expect next.
        dest.writeInt(type);

        switch(type) {
            case 1:
                // When type is 1 the array must be non-null. Its length is written ahead of the
                // array so the reader can allocate a buffer of the right size.
                dest.writeInt(proprietaryAccessProfile.length);
                dest.writeByteArray(proprietaryAccessProfile);
                break;

            case 0:
                dest.writeInt(standardAccessProfile);
                break;
        }
    };

    /**
     * To allow for reading of the Access Profile from Parcelable.
     *
     * @hide
     */
    public static final Creator<DigitalKeyAccessProfile> CREATOR = new Creator<DigitalKeyAccessProfile>() {
        @Override
        public DigitalKeyAccessProfile createFromParcel(Parcel in) {
            return new DigitalKeyAccessProfile(in);
        }

        @Override
        public DigitalKeyAccessProfile[] newArray(int size) {
            return new DigitalKeyAccessProfile[size];
        }
    };
}
