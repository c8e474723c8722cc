/*
 * Holds a verification result as a Parcelable: a code, a message and an optional nested Data
 * carrying a ticket and a user-cancel flag. writeToParcel and CREATOR.createFromParcel must mirror
 * each other field by field. The sequence is code, then msg, then a presence int, then Data's
 * ticket and cancel only when that int is 1. Adding or reordering a field on one side without the
 * other shifts every later read.
 */
package com.platform.usercenter.sdk.verifysystembasic.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class AcInnerVerifyResultData(
    var code: String? = null,
    var msg: String? = null,
    var data: Data? = null
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(code)
        out.writeString(msg)
        val data = data
        // 先写入是否存在 data 的标记，再写入 data 本身
        if (data == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            data.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "InnerVerifyResultData(code=$code, msg=$msg, data=$data)"
    }

    companion object CREATOR : Parcelable.Creator<AcInnerVerifyResultData> {
        override fun createFromParcel(parcel: Parcel): AcInnerVerifyResultData {
            return AcInnerVerifyResultData(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Data.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<AcInnerVerifyResultData?> {
            return arrayOfNulls(size)
        }
    }


    @Keep
    class Data(
        /**
         * 验证结果
         */
        var ticket: String? = null,
        /**
         * 用户是否主动取消验证
         */
        var cancel: Boolean = false

    ) : Parcelable {

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(ticket)
            // The Boolean is stored as an int, and on reading any nonzero value counts as true;
            // for example, 1 gives cancel = true and 0 gives false.
            out.writeInt(if (cancel) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "Data(ticket=$ticket, cancel=$cancel)"
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            /**
             * Fields are read in the order Data.writeToParcel wrote them, ticket first and then
             * the cancel int.
             */
            override fun createFromParcel(parcel: Parcel): Data {
                return Data(
                    parcel.readString(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }
    }
}
