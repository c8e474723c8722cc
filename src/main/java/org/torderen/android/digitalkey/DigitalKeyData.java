/*
 * Holds one digital key's fields and moves them through a Parcel. writeToParcel writes the fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. Adding or moving a field therefore means changing both places together.
 */
package org.torderen.android.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One TORDEREN digital key as the service hands it to apps (key info, key status listeners).
 */
public class DigitalKeyData implements Parcelable {
  private final byte[] mVehicleId;
  private final byte[] mKeyId;
  private final String mFriendlyName;
  private final Date mStartTime;
  private final Date mEndTime;
  private final String mKeyPrivilege;
  private final int mKeyType;
  private final int mStatus;
  private final byte[] mVehicleOemId;
  private final String mVehicleModel;
  private final String mBrandId;
  private final String mImageUrl;

  /**
   * Keeps the arrays and Dates as given, without copying, so a caller that later mutates them also
   * changes this object.
   */
  public DigitalKeyData(byte[] vehicleId, byte[] keyId, String friendlyName, Date startTime,
    Date endTime, String keyPrivilege, int keyType, int status, byte[] vehicleOemId,
    String vehicleModel, String brandId, String imageUrl) {
    mVehicleId = vehicleId;
    mKeyId = keyId;
    mFriendlyName = friendlyName;
    mStartTime = startTime;
    mEndTime = endTime;
    mKeyPrivilege = keyPrivilege;
    mKeyType = keyType;
    mStatus = status;
    mVehicleOemId = vehicleOemId;
    mVehicleModel = vehicleModel;
    mBrandId = brandId;
    mImageUrl = imageUrl;
  }

  /**
   * Reads the fields in the order writeToParcel wrote them; a missing date was written as -1.
   */
  protected DigitalKeyData(Parcel in) {
    // Java evaluates these arguments left to right, which keeps the reads in writeToParcel's
    // order; readDate runs twice, first for the start time and then for the end time.
    this(in.createByteArray(), in.createByteArray(), in.readString(), readDate(in), readDate(in),
      in.readString(), in.readInt(), in.readInt(), in.createByteArray(), in.readString(),
      in.readString(), in.readString());
  }

  private static Date readDate(Parcel in) {
    long time = in.readLong();
    return time == -1 ? null : new Date(time);
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeByteArray(mVehicleId);
    parcel.writeByteArray(mKeyId);
    parcel.writeString(mFriendlyName);
    parcel.writeLong(mStartTime == null ? -1 : mStartTime.getTime());
    parcel.writeLong(mEndTime == null ? -1 : mEndTime.getTime());
    parcel.writeString(mKeyPrivilege);
    parcel.writeInt(mKeyType);
    parcel.writeInt(mStatus);
    parcel.writeByteArray(mVehicleOemId);
    parcel.writeString(mVehicleModel);
    parcel.writeString(mBrandId);
    parcel.writeString(mImageUrl);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Parcel and Bundle find this field by name to rebuild the object on the receiving side.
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
}
