package org.solrafen.android.ccc.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Parcelable holder for one digital key's data. Every field is public and starts as null, or 0 for
 * the grace period.
 */
public class DigitalKeyData implements Parcelable {
    public String status = null;
    public String digitalKeyId = null;
    public String[] sharedDigitalKeyIds = null;
    public DigitalKeyAccessProfile accessProfile = null;
    public String friendlyName = null;
    public String notBeforeTime = null;
    public String notAfterTime = null;
    public String vehicleId = null;
    public String userAuthPolicy = null;
    public String keyType = null;
    public String vehicleOemId = null;
    public String vehicleBrandId = null;
    public String suspendReason = null;
    public String keyCardArtUrl = null;
    public String vehicleBrand = null;
    public String vehicleModel = null;
    public long userAuthenticationGracePeriod = 0;
    public String wcc = null;

    /**
     * To allow for writing of the Digital Key Data to Parcelable.
     *
     * @hide
     */
    @Override
    public int describeContents() {
        return 0;
    };

    /**
     * To allow for writing of the Digital Key Data to Parcelable.
     *
     * @hide
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reading constructor field for field. A new field must go
        // in the same position on both sides, or every later field is read from the wrong place.
        dest.writeString(status);
        dest.writeString(digitalKeyId);
        // A null array is written as a marker, so createStringArray gives back null rather than an
        // empty array.
        dest.writeStringArray(sharedDigitalKeyIds);
        // A null access profile is allowed here and reads back as null.
        dest.writeParcelable(accessProfile, flags);
        dest.writeString(friendlyName);
        dest.writeString(notBeforeTime);
        dest.writeString(notAfterTime);
        dest.writeString(vehicleId);
        dest.writeString(userAuthPolicy);
        dest.writeString(keyType);
        dest.writeString(vehicleOemId);
        dest.writeString(vehicleBrandId);
        dest.writeString(suspendReason);
        dest.writeString(keyCardArtUrl);
        dest.writeString(vehicleBrand);
        dest.writeString(vehicleModel);
        // This is the only long in the stream. Moving it changes the offset of wcc on the reading
        // side.
        dest.writeLong(userAuthenticationGracePeriod);
        dest.writeString(wcc);
    };

    /**
     * To allow for reading of the Digital Key Data from Parcelable.
     *
     * @hide
     */
    public static final Creator<DigitalKeyData> CREATOR = new Creator<DigitalKeyData>() {
        @Override
        public DigitalKeyData createFromParcel(Parcel in) {
            return new DigitalKeyData(in);
        }

        @Override
        public DigitalKeyData[] newArray(int size) {
            return new DigitalKeyData[size];
        }
    };

    /**
     * To allow for reading of the Digital Key Data from Parcelable.
     *
     * @hide
     */
    protected DigitalKeyData(Parcel in) {
        status = in.readString();
        digitalKeyId = in.readString();
        sharedDigitalKeyIds = in.createStringArray();
        // The class loader of DigitalKeyAccessProfile lets the stored class name resolve in the
        // receiving process.
        accessProfile = in.readParcelable(DigitalKeyAccessProfile.class.getClassLoader());
        friendlyName = in.readString();
        notBeforeTime = in.readString();
        notAfterTime = in.readString();
        vehicleId = in.readString();
        userAuthPolicy = in.readString();
        keyType = in.readString();
        vehicleOemId = in.readString();
        vehicleBrandId = in.readString();
        suspendReason = in.readString();
        keyCardArtUrl = in.readString();
        vehicleBrand = in.readString();
        vehicleModel = in.readString();
        userAuthenticationGracePeriod = in.readLong();
        wcc = in.readString();
    }

    /**
     * Leaves every field at its default, so the time getters throw until the time strings are set.
     */
    public DigitalKeyData(){}

    /**
     *  Get Digital Key Status String
     *
     * @return The String representation of the digital key status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get Digital Key ID
     *
     * @return The String ID of the digital key
     */
    public String getDigitalKeyId() {
        return digitalKeyId;
    }

    /**
     * Get Shared Digital Key IDs
     *
     * @return An array of Shared Digital Key IDs
     */
    public String[] getSharedDigitalKeyIds() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return sharedDigitalKeyIds;
    }

    /**
     * Get Digital Key Access Profile.
     *
     * @return the access profile as a DigitalKeyAccessProfile object
     */
    public DigitalKeyAccessProfile getAccessProfile() {
        return accessProfile;
    }

    /**
     * Get Digital Key "Friendly name" as a string.
     *
     * @return A string representing the digital key friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Get the time at which the digital key becomes valid.
     *
     * @return LocalDateTime object
     */
    public LocalDateTime getNotBeforeTime() {
        // The text must be exactly four-digit year, month, day, a space, then 24-hour hours,
        // minutes and seconds, with no zone or fraction. Null text or any other layout makes parse
        // throw.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(notBeforeTime, formatter);
    }

    /**
     * Get the time at which the digital key becomes invalid.
     *
     * @return LocalDateTime object
     */
    public LocalDateTime getNotAfterTime() {
        // Same format and failure rules as getNotBeforeTime.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(notAfterTime, formatter);
    }

    /**
     * Get Vehicle ID
     *
     * @return Vehicle ID as a string
     */
    public String getVehicleId() {
        return vehicleId;
    }

    /**
     * Get the User Authentication Policy (UAP) as a string.
     *
     * @return A string of the UAP
     */
    public String getUserAuthenticationPolicy() {
        return userAuthPolicy;
    }

    /**
     * Get the Key Type as a string.
     *
     * @return A string representing the digital key type.
     */
    public String getKeyType() {
        return keyType;
    }

    /**
     * Get the Vehicle OEM ID as a string.
     *
     * @return A string representing the Vehicle OEM ID.
     */
    public String getVehicleOemId() {
        return vehicleOemId;
    }

    /**
     * Get the Vehicle Brand ID as a string.
     *
     * @return A string representing the Vehicle Brand ID.
     */
    public String getVehicleBrandId() {
        return vehicleBrandId;
    }

    /**
     * Get the digital key suspend reason.
     *
     * @return String representing the digital key suspend reason
     */
    public String getSuspendReason() {
        return suspendReason;
    }

    /**
     * Get the digital key card art URL as a string.
     *
     * @return A string representing the card art URL
     */
    public String getKeyCardArtUrl() {
        return keyCardArtUrl;
    }

    /**
     * Get the vehicle brand as a string.
     *
     * @return A string representing the vehicle brand
     */
    public String getVehicleBrand() {
        return vehicleBrand;
    }

    /**
     * Get the vehicle model as a string.
     *
     * @return A string representing the vehicle model.
     */
    public String getVehicleModel() {
        return vehicleModel;
    }

    /**
     * Get the user authentication grace period as a long value.
     *
     * @return The grace period
     */
    public long getUserAuthenticationGracePeriod() {
        return userAuthenticationGracePeriod;
    }

    /**
     * Get the WCC value.
     *
     * @return A string representing the WCC data.
     */
    public String getWcc() {
        return wcc;
    }
}
