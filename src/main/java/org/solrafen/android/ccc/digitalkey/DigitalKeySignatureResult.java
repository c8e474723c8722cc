/*
 * Carries a digital key signature result, held as three byte arrays (signature data fields,
 * signature response and OEM app data), across Android IPC as a Parcelable, with the parcel
 * constructor reading the arrays back in the order writeToParcel writes them.
 */
package org.solrafen.android.ccc.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

public class DigitalKeySignatureResult implements Parcelable {
    public static final Parcelable.Creator<DigitalKeySignatureResult> CREATOR = new Parcelable.Creator<DigitalKeySignatureResult>() {
        @Override
        public DigitalKeySignatureResult createFromParcel(Parcel in) {
            return new DigitalKeySignatureResult(in);
        }

        @Override
        public DigitalKeySignatureResult[] newArray(int size) {
            return new DigitalKeySignatureResult[size];
        }
    };

    private byte[] mSigData;
    private byte[] mSigResponse;
    private byte[] mOemAppData;

    public DigitalKeySignatureResult(byte[] sigData, byte[] sigResponse, byte[] oemAppData) {
        this.mSigData = sigData;
        this.mSigResponse = sigResponse;
        this.mOemAppData = oemAppData;
    }

    /**
     * Must read in the same order writeToParcel writes (data, response, OEM data); changing one
     * order without the other silently swaps fields.
     */
    protected DigitalKeySignatureResult(Parcel in) {
        this.mSigData = in.createByteArray();
        this.mSigResponse = in.createByteArray();
        this.mOemAppData = in.createByteArray();
    }

    @Override
    public int describeContents() {
        // Zero flags that the parcel holds no file descriptors, only byte arrays.
        return 0;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's edits change this result.
     */
    public byte[] getOEMAppData() {
        return this.mOemAppData;
    }

    public byte[] getSignatureDataFields() {
        return this.mSigData;
    }

    public byte[] getSignatureResponse() {
        return this.mSigResponse;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.mSigData);
        dest.writeByteArray(this.mSigResponse);
        dest.writeByteArray(this.mOemAppData);
    }
}
