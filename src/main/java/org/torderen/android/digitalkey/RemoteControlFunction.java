/*
 * Immutable description of one remote control function and its state, made Parcelable so it can
 * cross process boundaries. writeToParcel and the Parcel constructor form a pair: both handle the
 * fields in the same fixed order. Adding or reordering a field therefore means changing both
 * together.
 */
package org.torderen.android.digitalkey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 车控功能
 */
public class RemoteControlFunction implements Parcelable {

  private final String mFuncName;     // 功能名称

  private final String mStatus;        // 状态值

  private final String mServiceStatus;   // 服务状态

  private final boolean mControllable;   // 是否可控（true/false）

  private final int mValueType;          // 传值类型

  public RemoteControlFunction(String funcName,
    String status,
    String serviceStatus,
    boolean controllable,
    int valueType) {
    mFuncName = funcName;
    mStatus = status;
    mServiceStatus = serviceStatus;
    mControllable = controllable;
    mValueType = valueType;
  }

  public String getFuncName() {
    return mFuncName;
  }

  public String getServiceStatus() {
    return mServiceStatus;
  }
  public String getStatus() {
    return mStatus;
  }
  public int getValueType() {
    return mValueType;
  }

  public boolean isControllable() {
    return mControllable;
  }

  @Override
  public String toString() {
    return "RemoteControlFunction{" +
      "funcName='" + mFuncName + '\'' +
      ", status='" + mStatus + '\'' +
      ", serviceStatus='" + mServiceStatus + '\'' +
      ", controllable=" + mControllable +
      ", valueType=" + mValueType +
      '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(mFuncName);
    parcel.writeString(mStatus);
    parcel.writeString(mServiceStatus);
    // controllable is stored as an int, with true as 1 and false as 0; the reader treats any
    // non-zero value as true.
    parcel.writeInt(mControllable ? 1 : 0);
    parcel.writeInt(mValueType);
  }

  /**
   * Required by the Parcelable contract: Android looks up this static field to rebuild instances
   * from a Parcel.
   */
  public static final Creator<RemoteControlFunction> CREATOR =
    new Creator<RemoteControlFunction>() {
      @Override
      public RemoteControlFunction createFromParcel(Parcel in) {
        return new RemoteControlFunction(in);
      }

      @Override
      public RemoteControlFunction[] newArray(int size) {
        return new RemoteControlFunction[size];
      }
    };

  protected RemoteControlFunction(Parcel in) {
    // Java evaluates these arguments left to right, which keeps the read order identical to the
    // write order in writeToParcel.
    this(in.readString(),
      in.readString(),
      in.readString(),
      in.readInt() != 0,
      in.readInt());
  }
}
