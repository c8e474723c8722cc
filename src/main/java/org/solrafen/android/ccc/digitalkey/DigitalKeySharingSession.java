/*
 * A mutable record of one digital-key sharing session: ids, key configuration, sharing link and
 * password, status text and activation details. It crosses process boundaries as a Parcelable.
 * writeToParcel and the Parcel constructor handle the nine fields in one fixed order, so each side
 * must mirror the other exactly. IDigitalKeyCallback carries it as the payload of its
 * sharing-session callback. There, ParcelHelper adds a 1/0 presence flag and CREATOR rebuilds the
 * object on the receiving side.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class DigitalKeySharingSession implements Parcelable {
    /**
     * The role and data-type names are plain string constants; no field or method of this class
     * stores or checks them.
     */
    public static final String SHARING_DATA_ROLE_FRIEND = "ROLE_FRIEND";
    public static final String SHARING_DATA_ROLE_OWNER = "ROLE_OWNER";
    public static final String SHARING_DATA_TYPE_DEVICE_PIN = "DEVICE_PIN";
    /**
     * The status strings a session may report; the status field is an unchecked String, so nothing
     * here restricts it to these values.
     */
    public static final String STATUS_SHARING_SESSION_AGREED = "STATUS_SHARING_SESSION_AGREED";
    public static final String STATUS_SHARING_SESSION_CANCELLED = "STATUS_SHARING_SESSION_CANCELLED";
    public static final String STATUS_SHARING_SESSION_CREATE = "STATUS_SHARING_SESSION_CREATE";
    public static final String STATUS_SHARING_SESSION_DECLINED = "STATUS_SHARING_SESSION_DECLINED";
    public static final String STATUS_SHARING_SESSION_ERROR = "STATUS_SHARING_SESSION_ERROR";
    public static final String STATUS_SHARING_SESSION_GENERATED = "STATUS_SHARING_SESSION_GENERATED";
    public static final String STATUS_SHARING_SESSION_IMPORT = "STATUS_SHARING_SESSION_IMPORT";
    public static final String STATUS_SHARING_SESSION_REDEEMED = "STATUS_SHARING_SESSION_REDEEMED";
    public static final String STATUS_SHARING_SESSION_SIGN = "STATUS_SHARING_SESSION_SIGN";
    public static final String STATUS_SHARING_SESSION_SUCCESS = "STATUS_SHARING_SESSION_SUCCESS";
    public static final String STATUS_SHARING_SESSION_TIMEOUT = "STATUS_SHARING_SESSION_TIMEOUT";

    /**
     * Stub.onTransact reaches this through ParcelHelper.readParcelable, after it has consumed the
     * presence flag, so createFromParcel sees only the field data.
     */
    public static final Creator<DigitalKeySharingSession> CREATOR = new Creator<DigitalKeySharingSession>() {
        @Override
        public DigitalKeySharingSession createFromParcel(Parcel in) {
            return new DigitalKeySharingSession(in);
        }

        @Override
        public DigitalKeySharingSession[] newArray(int size) {
            return new DigitalKeySharingSession[size];
        }
    };

    public String acceptedDigitalKeyId;
    public String activationRequired;
    public String[] activationOptions;
    /**
     * Every reference field starts null, and the no-argument constructor sets each one to null
     * again, so a fresh session has no data until the fields are assigned.
     */
    public KeyConfigurationData keyConfigurationData = null;
    public String mailboxId = null;
    public String sessionId = null;
    public String sharingPassword;
    public URI sharingURL = null;
    public String status = null;

    public DigitalKeySharingSession() {
        this.sessionId = null;
        this.mailboxId = null;
        this.keyConfigurationData = null;
        this.sharingURL = null;
        this.status = null;
        this.acceptedDigitalKeyId = null;
        this.sharingPassword = null;
        this.activationRequired = null;
        this.activationOptions = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in only one of the two methods shifts every later read onto the wrong data.
     */
    protected DigitalKeySharingSession(Parcel in) {
        this.sessionId = in.readString();
        this.mailboxId = in.readString();
        // The class loader of KeyConfigurationData is passed so the parcel can resolve the class
        // name written by writeParcelable.
        this.keyConfigurationData = in.readParcelable(KeyConfigurationData.class.getClassLoader());
        String url = in.readString();
        // The URI travels as its string form, and null stays null; a string URI.create cannot
        // parse throws IllegalArgumentException here.
        this.sharingURL = url == null ? null : URI.create(url);
        this.status = in.readString();
        this.acceptedDigitalKeyId = in.readString();
        this.sharingPassword = in.readString();
        this.activationRequired = in.readString();
        // createStringArray yields null when null was written, matching writeStringArray's null
        // case.
        this.activationOptions = in.createStringArray();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getAcceptedDigitalKeyId() {
        return this.acceptedDigitalKeyId;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this session.
     */
    public String[] getActivationOptions() {
        return this.activationOptions;
    }

    public String getActivationRequired() {
        return this.activationRequired;
    }

    public KeyConfigurationData getKeyConfigurationData() {
        return this.keyConfigurationData;
    }

    public String getMailboxId() {
        return this.mailboxId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSharingPassword() {
        return this.sharingPassword;
    }

    public URI getSharingURL() {
        return this.sharingURL;
    }

    public String getStatus() {
        return this.status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeString(this.mailboxId);
        // Writes the class name and then the object, or a null marker, which the readParcelable
        // call in the Parcel constructor reverses.
        dest.writeParcelable(this.keyConfigurationData, flags);
        // Converted to a string because URI is not Parcelable; the constructor parses it back with
        // URI.create.
        dest.writeString(this.sharingURL == null ? null : this.sharingURL.toString());
        dest.writeString(this.status);
        dest.writeString(this.acceptedDigitalKeyId);
        dest.writeString(this.sharingPassword);
        dest.writeString(this.activationRequired);
        dest.writeStringArray(this.activationOptions);
    }
}
