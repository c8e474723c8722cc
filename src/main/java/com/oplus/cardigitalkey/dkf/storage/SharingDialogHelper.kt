/*
 * Stores car key sharing dialogs in a local SQLite table with one row per mailbox id, flattening
 * each dialog and its nested endpoint, mailbox mapping, device configuration and endpoint
 * configuration into columns and rebuilding them on read. All work goes through the companion
 * functions. saveDialog turns a dialog into ContentValues with createContentValues and upserts it,
 * while the getters run a query and pass each row to getDialogByCursor. Each database access opens
 * its own helper on the application context and closes it when done, so no connection or cursor is
 * kept between calls. The schema constants and one DialogConverters instance are the only state
 * these functions share. A failure to open the database is logged and becomes a null, empty or
 * no-op result; other database exceptions reach the caller.
 */
package com.oplus.cardigitalkey.dkf.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import converter.DialogConverters
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession

/**
 * Open helper for the dialog table. The companion functions create instances of it that live for
 * the span of one use block.
 */
class SharingDialogHelper(context: Context) : SQLiteOpenHelper(context,
        DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs when the database file is first created. The statement carries IF NOT EXISTS, so it
     * leaves an existing table untouched.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * Any higher version drops the whole table and rebuilds it empty, so every saved dialog is
     * lost and no column is migrated. The drop must come first, because the create statement alone
     * would keep the old table under IF NOT EXISTS.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE $TABLE_NAME")
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * Does the same as onUpgrade for a lower version. The default SQLiteOpenHelper onDowngrade
     * throws, so without this override the database could not be opened after a version drop.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE $TABLE_NAME")
        db.execSQL(SQL_CREATE_TABLE)
    }

    companion object {
        const val TAG = "SharingDialogHelper"

        /**
         * Name of the database file. Changing it makes the next open start a new, empty file
         * instead of reusing the stored rows.
         */
        const val DATABASE_NAME = "SharingDiaLogUtil.db"
        const val TABLE_NAME = "dialog"
        /**
         * Each column name must match a column in SQL_CREATE_TABLE. createContentValues and
         * getDialogByCursor look every column up by name, and getColumnIndexOrThrow throws for any
         * name the table lacks.
         */
        const val COL_SESSION = "SESSION"
        const val COL_APP_NAME ="APP_NAME"
        const val COL_SECRET ="SECRET"
        const val COL_DEVICE_CLAIM ="DEVICE_CLAIM"
        const val COL_VEHICLE_IDENTIFIER ="VEHICLE_IDENTIFIER"
        const val COL_ENDPOINT_IDENTIFIER ="ENDPOINT_IDENTIFIER"
        const val COL_OPTION_GROUP_ONE ="OPTION_GROUP_ONE"
        const val COL_OPTION_GROUP_TWO ="OPTION_GROUP_TWO"
        const val COL_PROTOCOL_VERSION ="PROTOCOL_VERSION"
        const val COL_VEHICLE_PK ="VEHICLE_PK"
        const val COL_NOT_BEFORE ="NOT_BEFORE"
        const val COL_NOT_AFTER ="NOT_AFTER"
        const val COL_AUTHORIZED_PK ="AUTHORIZED_PK"
        const val COL_CONFIDENTIAL_MAILBOX_SIZE ="CONFIDENTIAL_MAILBOX_SIZE"
        const val COL_PRIVATE_MAILBOX_SIZE ="PRIVATE_MAILBOX_SIZE"
        const val COL_INIT_KEY_SLOT ="INIT_KEY_SLOT"
        const val COL_COUNTER_LIMIT ="COUNTER_LIMIT"
        const val COL_TITLE ="TITLE"
        const val COL_DESCRIPTION ="DESCRIPTION"
        const val COL_IMAGE_URL ="IMAGE_URL"
        const val COL_TOKEN_TYPE ="TOKEN_TYPE"
        const val COL_TOKEN_DATA ="TOKEN_DATA"
        const val COL_ACCESS_RIGHTS ="ACCESS_RIGHTS"
        const val COL_EXPIRATION ="EXPIRATION"
        const val COL_ALGORITHM ="ALGORITHM"
        const val COL_MAILBOX_ID ="MAILBOX_ID"
        const val COL_SERVER_HOST ="SERVER_HOST"
        const val COL_KEY_CONFIGURATION ="KEY_CONFIGURATION"
        const val COL_FRIEND_SLOT_ID ="FRIEND_SLOT_ID"
        const val COL_FRIEND_SLOT_ID_INDEX ="FRIEND_SLOT_ID_INDEX"
        const val COL_FRIEND_TOKEN_AND_SLOT_ID_CONFIG ="FRIEND_TOKEN_AND_SLOT_ID_CONFIG"
        const val COL_EXTERNAL_CA_CERT ="EXTERNAL_CA_CERT"
        const val COL_FRIEND_INSTANCE_CA_CERT ="FRIEND_INSTANCE_CA_CERT"
        const val COL_FRIEND_ENDPOINT_CERT ="FRIEND_ENDPOINT_CERT"
        const val COL_ENTITLEMENT_DATA ="ENTITLEMENT_DATA"
        const val COL_SHARING_PASSWORD_SEED ="SHARING_PASSWORD_SEED"
        const val COL_OWNER_SIGNATURE ="OWNER_SIGNATURE"
        const val COL_RANDOM ="RANDOM"
        const val COL_INCLUDE_IMEI ="INCLUDE_IMEI"
        const val COL_CANCELLED_BY_OWNER ="CANCELLED_BY_OWNER"
        const val COL_CANCELLED_BY_FRIEND ="CANCELLED_BY_FRIEND"
        const val COL_NEED_PIN ="NEED_PIN"
        const val COL_SHARING_TYPE ="SHARING_TYPE"
        const val COL_STATUS="STATUS"
        const val COL_FRIENDLY_NAME="FRIENDLY_NAME"
        const val COL_KEY_ID="KEY_ID"
        const val COL_VEHICLE_BRAND_ID="VEHICLE_BRAND_ID"
        const val COL_VEHICLE_OEM_NAME="VEHICLE_OEM_NAME"
        const val COL_ENDPOINT_CERT="ENDPOINT_CERT"
        const val COL_SSOID="SSOID"
        const val COL_OPAQUE_DK_ATTESTATION="OPAQUE_DK_ATTESTATION"
        const val COL_ENCRYPTION_ATTESTATION="ENCRYPTION_ATTESTATION"
        const val COL_CONFIDENTIAL_MAILBOX_DATA="CONFIDENTIAL_MAILBOX_DATA"
        const val COL_EPHEMERAL_PUBLIC_KEY ="EPHEMERAL_PUBLIC_KEY"
        const val COL_VEHICLE_PUBLIC_KEY_CERTIFICATE="VEHICLE_PUBLIC_KEY_CERTIFICATE"
        const val COL_INTERMEDIATE_CERTIFICATE="INTERMEDIATE_CERTIFICATE"
        const val COL_VEHICLE_MODEL="VEHICLE_MODEL"
        const val COL_VEHICLE_BRAND="VEHICLE_BRAND"
        const val COL_CARD_IMG_URL="CARD_IMG_URL"
        const val COL_WRITE_DATA_PAYLOAD_BUFFER="WRITE_DATA_PAYLOAD_BUFFER"
        const val COL_WRITE_DATA_PAYLOAD_BEFORE_CREATE="WRITE_DATA_PAYLOAD_BEFORE_CREATE"
        const val COL_WRITE_DATA_PAYLOAD_AFTER_CREATE="WRITE_DATA_PAYLOAD_AFTER_CREATE"
        const val COL_WRITE_DATA_FOR_FRIEND="WRITE_DATA_FOR_FRIEND"
        const val COL_SIGNALING_BITMAP_OFFSET="SIGNALING_BITMAP_OFFSET"
        const val COL_MAIL_CONTENT_END_OFFSET="MAIL_CONTENT_END_OFFSET"
        const val COL_IMMOBILIZER_TOKEN_LENGTH="IMMOBILIZER_TOKEN_LENGTH"
        const val COL_SIG_BITS="SIG_BITS"
        const val COL_CONFIDENTIAL_MAILBOX_DATA_SUBSET="CONFIDENTIAL_MAILBOX_DATA_SUBSET"
        const val COL_PRIVATE_MAILBOX_DATA_SUBSET="PRIVATE_MAILBOX_DATA_SUBSET"
        const val COL_TOKEN_RETRIEVAL_CONFIG="TOKEN_RETRIEVAL_CONFIG"
        const val COL_KEY_TRACKING_CONFIG="KEY_TRACKING_CONFIG"
        const val COL_VEHICLE_ONLINE_CERT_DELIVERY="VEHICLE_ONLINE_CERT_DELIVERY"
        const val COL_SECOND_FACTOR_ACTIVATION_REQUIRED="SECOND_FACTOR_ACTIVATION_REQUIRED"
        const val COL_SHARING_PWD_LENGTH="SHARING_PWD_LENGTH"
        const val COL_DIGITAL_KEY_PROFILE_TYPE="DIGITAL_KEY_PROFILE_TYPE"
        const val COL_DIGITAL_KEY_PROFILE_LIST="DIGITAL_KEY_PROFILE_LIST"
        const val COL_PIN_ATTEMPTS="PIN_ATTEMPTS"
        /**
         * Changing this value makes the next open run onUpgrade or onDowngrade, and both of them
         * wipe every stored row.
         */
        const val DATABASE_VERSION = 4
        const val DBG = false
        /**
         * MAILBOX_ID is the primary key, so the table holds at most one row per mailbox id across
         * all sharing types. APP_NAME, MAILBOX_ID, FRIEND_TOKEN_AND_SLOT_ID_CONFIG, INCLUDE_IMEI
         * and VEHICLE_IDENTIFIER are NOT NULL without a default, so every insert must give them a
         * value. Under the REPLACE conflict rule that saveDialog uses, the NOT NULL columns that
         * do have a default take that default when given NULL. Flags are stored as INTEGER 0 or 1.
         * Certificates and byte array lists go through the converters into TEXT columns.
         */
        const val SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COL_SESSION + " TEXT NOT NULL DEFAULT '', " +
                    COL_APP_NAME + " TEXT NOT NULL, " +
                    COL_SECRET + " BLOB, " +
                    COL_DEVICE_CLAIM + " TEXT, " +
                    COL_ALGORITHM + " TEXT NOT NULL DEFAULT 'AEAD_AES_256_GCM', " +
                    COL_MAILBOX_ID + " TEXT NOT NULL, " +
                    COL_SERVER_HOST + " TEXT, " +
                    COL_KEY_CONFIGURATION + " BLOB, " +
                    COL_FRIEND_SLOT_ID + " BLOB, " +
                    COL_FRIEND_SLOT_ID_INDEX + " INTEGER, " +
                    COL_FRIEND_TOKEN_AND_SLOT_ID_CONFIG + " INTEGER NOT NULL, " +
                    COL_EXTERNAL_CA_CERT + " TEXT, " +
                    COL_FRIEND_INSTANCE_CA_CERT + " TEXT, " +
                    COL_FRIEND_ENDPOINT_CERT + " TEXT, " +
                    COL_ENTITLEMENT_DATA + " BLOB, " +
                    COL_SHARING_PASSWORD_SEED + " BLOB, " +
                    COL_OWNER_SIGNATURE + " BLOB, " +
                    COL_RANDOM + " BLOB, " +
                    COL_INCLUDE_IMEI + " INTEGER NOT NULL, " +
                    COL_CANCELLED_BY_OWNER + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_CANCELLED_BY_FRIEND + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_NEED_PIN + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_SHARING_TYPE + " TEXT NOT NULL DEFAULT 'SHARED', " +
                    COL_STATUS + " TEXT, " +
                    COL_FRIENDLY_NAME + " TEXT, " +
                    COL_KEY_ID + " BLOB, " +
                    COL_VEHICLE_BRAND_ID + " TEXT, " +
                    COL_VEHICLE_OEM_NAME + " TEXT, " +
                    COL_ENDPOINT_CERT + " BLOB, " +
                    COL_SSOID + " TEXT, " +
                    COL_OPAQUE_DK_ATTESTATION + " BLOB, " +
                    COL_ENCRYPTION_ATTESTATION + " BLOB, " +
                    COL_CONFIDENTIAL_MAILBOX_DATA + " BLOB, " +
                    COL_EPHEMERAL_PUBLIC_KEY + " BLOB, " +
                    COL_VEHICLE_PUBLIC_KEY_CERTIFICATE + " TEXT, " +
                    COL_INTERMEDIATE_CERTIFICATE + " TEXT, " +
                    COL_VEHICLE_MODEL + " TEXT, " +
                    COL_VEHICLE_BRAND + " TEXT, " +
                    COL_CARD_IMG_URL + " TEXT, " +
                    COL_WRITE_DATA_PAYLOAD_BUFFER + " BLOB, " +
                    COL_WRITE_DATA_PAYLOAD_BEFORE_CREATE + " BLOB, " +
                    COL_WRITE_DATA_PAYLOAD_AFTER_CREATE + " BLOB, " +
                    COL_WRITE_DATA_FOR_FRIEND + " INTEGER, " +
                    COL_SIGNALING_BITMAP_OFFSET + " INTEGER, " +
                    COL_MAIL_CONTENT_END_OFFSET + " INTEGER, " +
                    COL_IMMOBILIZER_TOKEN_LENGTH + " INTEGER, " +
                    COL_SIG_BITS + " TEXT, " +
                    COL_CONFIDENTIAL_MAILBOX_DATA_SUBSET + " BLOB, " +
                    COL_PRIVATE_MAILBOX_DATA_SUBSET + " BLOB, " +
                    COL_TOKEN_RETRIEVAL_CONFIG + " INTEGER, " +
                    COL_KEY_TRACKING_CONFIG + " INTEGER NOT NULL DEFAULT 1, " +
                    COL_VEHICLE_ONLINE_CERT_DELIVERY + " INTEGER, " +
                    COL_SECOND_FACTOR_ACTIVATION_REQUIRED + " INTEGER, " +
                    COL_SHARING_PWD_LENGTH + " INTEGER, " +
                    COL_DIGITAL_KEY_PROFILE_TYPE + " TEXT NOT NULL DEFAULT 'STANDARD', " +
                    COL_DIGITAL_KEY_PROFILE_LIST + " BLOB, " +
                    COL_PIN_ATTEMPTS + " INTEGER, " +
                    COL_VEHICLE_IDENTIFIER + " TEXT NOT NULL, " +
                    COL_ENDPOINT_IDENTIFIER + " TEXT, " +
                    COL_OPTION_GROUP_ONE + " INTEGER, " +
                    COL_OPTION_GROUP_TWO + " INTEGER, " +
                    COL_PROTOCOL_VERSION + " BLOB, " +
                    COL_VEHICLE_PK + " BLOB, " +
                    COL_NOT_BEFORE + " BLOB, " +
                    COL_NOT_AFTER + " BLOB, " +
                    COL_AUTHORIZED_PK + " TEXT, " +
                    COL_CONFIDENTIAL_MAILBOX_SIZE + " BLOB, " +
                    COL_PRIVATE_MAILBOX_SIZE + " BLOB, " +
                    COL_INIT_KEY_SLOT + " BLOB, " +
                    COL_COUNTER_LIMIT + " BLOB, " +
                    COL_TITLE + " TEXT, " +
                    COL_DESCRIPTION + " TEXT, " +
                    COL_IMAGE_URL + " TEXT, " +
                    COL_TOKEN_TYPE + " TEXT, " +
                    COL_TOKEN_DATA + " TEXT, " +
                    COL_ACCESS_RIGHTS + " TEXT, " +
                    COL_EXPIRATION + " TEXT, " +
                    "PRIMARY KEY(" + COL_MAILBOX_ID + "))"

        /**
         * One converter instance is shared by every call. It turns sessions, certificates and
         * lists of byte arrays into the values kept in TEXT columns, and back again.
         */
        private val converters = DialogConverters()

        /**
         * Flattens a dialog into one row. Endpoint fields are written only when endpoint is
         * non-null, and saveDialog rejects a null endpoint before it gets here. The dialog's own
         * fields are put afterwards, and a null property becomes a SQL NULL. Flags are mapped to 1
         * or 0 so getDialogByCursor can read them back with its value == 1 test.
         */
        private fun createContentValues(dialog: CarKeySharingDialog): ContentValues {
            val values = ContentValues()
            dialog.endpoint?.let {
                values.put(COL_SHARING_TYPE, it.type)
                values.put(COL_STATUS, it.status)
                values.put(COL_FRIENDLY_NAME, it.friendlyName)
                values.put(COL_KEY_ID, it.keyId)
                values.put(COL_VEHICLE_BRAND_ID, it.vehicleBrandId)
                values.put(COL_VEHICLE_OEM_NAME, it.vehicleOemName)
                values.put(COL_ENDPOINT_CERT, it.endpointCert)
                values.put(COL_SSOID, it.mSsoid)
                values.put(COL_OPAQUE_DK_ATTESTATION, it.opaqueDKAttestation)
                values.put(COL_ENCRYPTION_ATTESTATION, it.encryptionAttestation)
                values.put(COL_CONFIDENTIAL_MAILBOX_DATA, it.confidentialMailboxData)
                values.put(COL_EPHEMERAL_PUBLIC_KEY, it.ephemeralPublicKey)
                values.put(
                    COL_VEHICLE_PUBLIC_KEY_CERTIFICATE,
                    converters.fromCertificate(it.vehiclePublicKeyCertificate)
                )
                values.put(
                    COL_INTERMEDIATE_CERTIFICATE,
                    converters.fromCertificate(it.intermediateCertificate)
                )
                values.put(COL_VEHICLE_MODEL, it.mVehicleModel)
                values.put(COL_VEHICLE_BRAND, it.mVehicleBrand)
                values.put(COL_CARD_IMG_URL, it.cardImgUrl)
                values.put(COL_WRITE_DATA_PAYLOAD_BUFFER, it.mWriteDataPayloadBuffer)
                values.put(COL_WRITE_DATA_PAYLOAD_BEFORE_CREATE, it.mWriteDataPayloadBeforeCreate)
                values.put(COL_WRITE_DATA_PAYLOAD_AFTER_CREATE, it.mWriteDataPayloadAfterCreate)
                values.put(COL_WRITE_DATA_FOR_FRIEND, if (it.mWriteDataForFriend) 1 else 0)
                values.put(
                    COL_SIGNALING_BITMAP_OFFSET,
                    it.mailBoxMapping.signalingBitmapOffset
                )
                values.put(
                    COL_MAIL_CONTENT_END_OFFSET,
                    it.mailBoxMapping.mailContentEndOffset
                )
                values.put(
                    COL_IMMOBILIZER_TOKEN_LENGTH,
                    it.mailBoxMapping.immobilizerTokenLength
                )
                // Sig bits are stored as '#'-separated hex strings; missing entries stay empty
                var sigBits = ""
                // A null entry adds only its separator, which keeps the positions of the entries
                // after it. For example, [A, null, B] becomes hex(A) + "##" + hex(B), and [A,
                // null] becomes hex(A) + "#". getDialogByCursor counts separators to put each
                // entry back at its index.
                for (i in it.mailBoxMapping.sigBits.indices) {
                    val sigBit = it.mailBoxMapping.sigBits[i]
                    if (sigBit == null) {
                        if (i != it.mailBoxMapping.sigBits.size - 1) {
                            sigBits += "#"
                        }
                        continue
                    }
                    // The last entry gets no trailing separator, so n entries always produce
                    // exactly n - 1 '#' characters, and an empty list produces the empty string.
                    sigBits += if (i != it.mailBoxMapping.sigBits.size - 1) {
                        ByteUtils.toHex(sigBit) + "#"
                    } else {
                        ByteUtils.toHex(sigBit)
                    }
                }
                values.put(COL_SIG_BITS, sigBits)
                values.put(
                    COL_CONFIDENTIAL_MAILBOX_DATA_SUBSET,
                    it.deviceConfiguration.confidentialMailboxDataSubset
                )
                values.put(
                    COL_PRIVATE_MAILBOX_DATA_SUBSET,
                    it.deviceConfiguration.privateMailboxDataSubset
                )
                values.put(
                    COL_TOKEN_RETRIEVAL_CONFIG,
                    it.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
                )
                values.put(
                    COL_KEY_TRACKING_CONFIG,
                    it.deviceConfiguration.sharingConfiguration.keyTrackingConfig
                )
                values.put(
                    COL_VEHICLE_ONLINE_CERT_DELIVERY,
                    it.deviceConfiguration.sharingConfiguration.vehicleOnlineCertDelivery
                )
                values.put(
                    COL_SECOND_FACTOR_ACTIVATION_REQUIRED,
                    it.deviceConfiguration.sharingConfiguration.secondFactorActivationRequired
                )
                values.put(
                    COL_SHARING_PWD_LENGTH,
                    it.deviceConfiguration.sharingConfiguration.sharingPwdLength
                )
                values.put(
                    COL_DIGITAL_KEY_PROFILE_TYPE,
                    it.deviceConfiguration.sharingConfiguration.digitalKeyProfileType.name
                )
                values.put(
                    COL_DIGITAL_KEY_PROFILE_LIST,
                    it.deviceConfiguration.sharingConfiguration.digitalKeyProfileList
                )
                values.put(
                    COL_PIN_ATTEMPTS,
                    it.deviceConfiguration.sharingConfiguration.pinAttempts
                )
                // The identifier is stored as hex text, not as a blob. That lets
                // getDialogByVehicleId match it with a plain string comparison, and
                // getDialogByCursor turns it back into bytes with hexToBytes.
                values.put(
                    COL_VEHICLE_IDENTIFIER,
                    ByteUtils.toHex(it.endpointConfiguration.vehicleIdentifier)
                )
                values.put(COL_ENDPOINT_IDENTIFIER, it.endpointConfiguration.endpointIdentifier)
                values.put(COL_OPTION_GROUP_ONE, it.endpointConfiguration.optionGroupOne)
                values.put(COL_OPTION_GROUP_TWO, it.endpointConfiguration.optionGroupTwo)
                values.put(COL_PROTOCOL_VERSION, it.endpointConfiguration.protocolVersion)
                values.put(COL_VEHICLE_PK, it.endpointConfiguration.vehiclePK)
                values.put(COL_NOT_BEFORE, it.endpointConfiguration.notBefore)
                values.put(COL_NOT_AFTER, it.endpointConfiguration.notAfter)
                // When the list is null, AUTHORIZED_PK is left out of the values and the new row
                // gets NULL in that column. Otherwise every element must be a ByteArray, because
                // the cast below throws for anything else.
                val authorizedPK = it.endpointConfiguration.authorizedPK
                if (authorizedPK != null) {
                    val authorizedPKList: MutableList<ByteArray> = ArrayList()
                    for (o in authorizedPK) {
                        authorizedPKList.add(o as ByteArray)
                    }
                    values.put(COL_AUTHORIZED_PK, converters.fromByteArrayList(authorizedPKList))
                }
                values.put(
                    COL_CONFIDENTIAL_MAILBOX_SIZE,
                    it.endpointConfiguration.confidentialMailBoxSize
                )
                values.put(COL_PRIVATE_MAILBOX_SIZE, it.endpointConfiguration.privateMailboxSize)
                values.put(COL_INIT_KEY_SLOT, it.endpointConfiguration.initKeySlot)
                values.put(COL_COUNTER_LIMIT, it.endpointConfiguration.counterLimit)
            }
            // SESSION is NOT NULL with an empty-string default. If the converter returns null
            // here, the REPLACE rule stores that default instead.
            values.put(COL_SESSION, converters.fromSession(dialog.session))
            values.put(COL_APP_NAME, dialog.appName)
            values.put(COL_SECRET, dialog.secret)
            // Written as the UUID's text form. getDialogByCursor parses it back with
            // UUID.fromString.
            values.put(COL_DEVICE_CLAIM, dialog.deviceClaim.toString())
            // Title, description and image URL are written only when displayInformation exists.
            // Otherwise the three columns stay NULL.
            dialog.displayInformation?.let {
                values.put(COL_TITLE, it.title)
                values.put(COL_DESCRIPTION, it.description)
                values.put(COL_IMAGE_URL, it.imageURL)
            }
            dialog.token?.let {
                values.put(COL_TOKEN_TYPE, it.type)
                values.put(COL_TOKEN_DATA, it.tokenData)
            }
            // On read, the mailbox configuration is rebuilt only when EXPIRATION is non-null. A
            // configuration saved with a null expiration therefore reads back as null, even if its
            // access rights were set.
            dialog.mailboxConfiguration?.let {
                values.put(COL_ACCESS_RIGHTS, it.accessRights)
                values.put(COL_EXPIRATION, it.expiration)
            }
            // ALGORITHM has a schema default, so a null value here is replaced by that default
            // under the REPLACE conflict rule.
            values.put(COL_ALGORITHM, dialog.algorithm)
            // MAILBOX_ID is the primary key and NOT NULL, so it decides which existing row
            // saveDialog replaces.
            values.put(COL_MAILBOX_ID, dialog.mailboxId)
            values.put(COL_SERVER_HOST, dialog.serverHost)
            values.put(COL_KEY_CONFIGURATION, dialog.keyConfiguration)
            values.put(COL_FRIEND_SLOT_ID, dialog.friendSlotId)
            values.put(COL_FRIEND_SLOT_ID_INDEX, dialog.friendSlotIdIndex)
            values.put(COL_FRIEND_TOKEN_AND_SLOT_ID_CONFIG, dialog.friendTokenAndSlotIdConfig)
            values.put(COL_EXTERNAL_CA_CERT, converters.fromCertificate(dialog.externalCaCert))
            values.put(COL_FRIEND_INSTANCE_CA_CERT, converters.fromCertificate(dialog.friendInstanceCaCert))
            values.put(COL_FRIEND_ENDPOINT_CERT, converters.fromCertificate(dialog.friendEndpointCert))
            values.put(COL_ENTITLEMENT_DATA, dialog.entitlementData)
            values.put(COL_SHARING_PASSWORD_SEED, dialog.sharingPasswordSeed)
            values.put(COL_OWNER_SIGNATURE, dialog.ownerSignature)
            values.put(COL_RANDOM, dialog.random)
            // All four flags are always written as 1 or 0, so this method never gives their NOT
            // NULL columns a NULL.
            values.put(COL_INCLUDE_IMEI, if (dialog.includeImei) 1 else 0)
            values.put(COL_CANCELLED_BY_FRIEND, if (dialog.cancelledByFriend) 1 else 0)
            values.put(COL_CANCELLED_BY_OWNER, if (dialog.cancelledByOwner) 1 else 0)
            values.put(COL_NEED_PIN, if (dialog.needPin) 1 else 0)
            return values
        }

        /**
         * Rebuilds one dialog from the cursor's current row, so the cursor must already be
         * positioned on a row. Every column is looked up by name with getColumnIndexOrThrow. Most
         * nullable columns turn NULL into a null property. Where a NULL is skipped instead, the
         * property keeps whatever CarKeySharingDialog or CarKeyEndpoint set at construction. An
         * endpoint is always created and attached, even for rows holding little endpoint data.
         */
        private fun getDialogByCursor(cursor: Cursor): CarKeySharingDialog {
            var index = cursor.getColumnIndexOrThrow(COL_SESSION)
            var digitalKeySharingSession: DigitalKeySharingSession
            // A NULL session column falls back to a freshly constructed session object instead of
            // failing.
            if (cursor.isNull(index)) {
                digitalKeySharingSession = DigitalKeySharingSession()
            } else {
                digitalKeySharingSession = converters.toSession(cursor.getString(index))
            }
            val mDialog = CarKeySharingDialog(digitalKeySharingSession)
            index = cursor.getColumnIndexOrThrow(COL_MAILBOX_ID)
            if (!cursor.isNull(index)) {
                mDialog.mailboxId = cursor.getString(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_APP_NAME)
            val appName = if (!cursor.isNull(index)) {
                cursor.getString(index)
            } else ""

            mDialog.appName = appName
            index = cursor.getColumnIndexOrThrow(COL_SECRET)
            mDialog.secret = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_DEVICE_CLAIM)
            // Parses the text that createContentValues wrote. Text that is not a valid UUID makes
            // UUID.fromString throw IllegalArgumentException, and nothing in this method catches
            // it.
            if (!cursor.isNull(index)) {
                mDialog.deviceClaim = UUID.fromString(cursor.getString(index))
            }
            index = cursor.getColumnIndexOrThrow(COL_DESCRIPTION)
            val description = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_TITLE)
            val title = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_IMAGE_URL)
            val imageUrl = if (cursor.isNull(index)) null else cursor.getString(index)
            // Display information is always created, even when all three columns are NULL, so a
            // dialog saved without it reads back with an object of nulls.
            mDialog.displayInformation =
                CarKeySharingDialog.DisplayInformation(title, description, imageUrl)

            // A token is rebuilt only when TOKEN_TYPE is non-null. TOKEN_DATA is then read as it
            // is and may be null.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(COL_TOKEN_TYPE)) && !cursor.isNull(
                    cursor.getColumnIndexOrThrow(COL_TOKEN_TYPE))
            ) {
                index = cursor.getColumnIndexOrThrow(COL_TOKEN_TYPE)
                val tokenType1 = cursor.getString(index)
                index = cursor.getColumnIndexOrThrow(COL_TOKEN_DATA)
                val tokenData1 = cursor.getString(index)
                mDialog.token = CarKeySharingDialog.Token(tokenType1, tokenData1)
            }
            // The mailbox configuration exists only when EXPIRATION is non-null; ACCESS_RIGHTS
            // alone does not recreate it. getExpiredDialogs depends on this, because a dialog
            // without a configuration is never removed there and so counts as expired.
            index = cursor.getColumnIndexOrThrow(COL_EXPIRATION)
            if (!cursor.isNull(index)) {
                val expiration = cursor.getString(index)
                index = cursor.getColumnIndexOrThrow(COL_ACCESS_RIGHTS)
                val accessRights1 = if (cursor.isNull(index)) null else cursor.getString(index)
                mDialog.mailboxConfiguration =
                    CarKeySharingDialog.MailboxConfiguration(accessRights1, expiration)
            }
            index = cursor.getColumnIndexOrThrow(COL_ALGORITHM)
            if (!cursor.isNull(index)) {
                mDialog.algorithm = cursor.getString(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_SERVER_HOST)
            mDialog.serverHost = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_KEY_CONFIGURATION)
            mDialog.keyConfiguration = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_FRIEND_SLOT_ID)
            mDialog.friendSlotId = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_FRIEND_SLOT_ID_INDEX)
            // NULL stays null instead of becoming 0, so a missing slot index can be told apart
            // from index zero.
            mDialog.friendSlotIdIndex = if (cursor.isNull(index)) null else cursor.getInt(index)
            index = cursor.getColumnIndexOrThrow(COL_FRIEND_TOKEN_AND_SLOT_ID_CONFIG)
            if (!cursor.isNull(index)) {
                mDialog.friendTokenAndSlotIdConfig = cursor.getInt(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_EXTERNAL_CA_CERT)
            if (!cursor.isNull(index)) {
                // The CA and endpoint certificates are converted only when the column has text.
                // Otherwise the dialog keeps its initial value.
                mDialog.externalCaCert = converters.toCertificate(cursor.getString(index))
            }
            index = cursor.getColumnIndexOrThrow(COL_FRIEND_INSTANCE_CA_CERT)
            if (!cursor.isNull(index)) {
                mDialog.friendInstanceCaCert = converters.toCertificate(cursor.getString(index))
            }
            index = cursor.getColumnIndexOrThrow(COL_FRIEND_ENDPOINT_CERT)
            if (!cursor.isNull(index)) {
                mDialog.friendEndpointCert = converters.toCertificate(cursor.getString(index))
            }
            index = cursor.getColumnIndexOrThrow(COL_ENTITLEMENT_DATA)
            mDialog.entitlementData = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_SHARING_PASSWORD_SEED)
            mDialog.sharingPasswordSeed = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_OWNER_SIGNATURE)
            mDialog.ownerSignature = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_INCLUDE_IMEI)
            // Each flag is true only for the stored value 1. NULL, 0 or any other number reads as
            // false; for example, a column holding 2 reads back as false.
            var value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mDialog.includeImei = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_CANCELLED_BY_OWNER)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mDialog.cancelledByOwner = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_CANCELLED_BY_FRIEND)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mDialog.cancelledByFriend = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_NEED_PIN)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mDialog.needPin = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_SHARING_TYPE)
            // SHARING_TYPE is NOT NULL with default 'SHARED', so every row gives the endpoint a
            // type string here.
            val mEndpoint =
                CarKeyEndpoint(cursor.getString(index))
            index = cursor.getColumnIndexOrThrow(COL_STATUS)
            if (!cursor.isNull(index)) {
                mEndpoint.status = cursor.getString(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_FRIENDLY_NAME)
            mEndpoint.friendlyName = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_KEY_ID)
            mEndpoint.keyId = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_BRAND_ID)
            mEndpoint.vehicleBrandId = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_OEM_NAME)
            mEndpoint.vehicleOemName = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_ENDPOINT_CERT)
            mEndpoint.endpointCert = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_SSOID)
            mEndpoint.mSsoid = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_SIGNALING_BITMAP_OFFSET)
            if (!cursor.isNull(index)) {
                mEndpoint.mailBoxMapping.signalingBitmapOffset = cursor.getInt(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_MAIL_CONTENT_END_OFFSET)
            if (!cursor.isNull(index)) {
                mEndpoint.mailBoxMapping.mailContentEndOffset = cursor.getInt(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_IMMOBILIZER_TOKEN_LENGTH)
            if (!cursor.isNull(index)) {
                mEndpoint.mailBoxMapping.immobilizerTokenLength = cursor.getInt(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_SIG_BITS)
            // Sig bits always come back as a list of exactly eight slots, each null until filled.
            // The list that createContentValues writes must therefore keep every entry at a
            // position below eight for it to fit on read.
            val bytes: MutableList<ByteArray?> =
                ArrayList(8)
            for (i in 0 until 8) {
                bytes.add(null)
            }
            mEndpoint.mailBoxMapping.sigBits = bytes
            val sigBits = if (cursor.isNull(index)) null else cursor.getString(index)
            if (sigBits != null && sigBits.isNotEmpty()) {
                val ss =
                    sigBits.split("#").toTypedArray()
                // Splitting restores the positions. "hexA##hexB" splits into ["hexA", "", "hexB"],
                // so slots 0 and 2 get bytes while the empty middle part leaves slot 1 null. Text
                // made only of separators, such as "#", yields only empty parts and leaves all
                // eight slots null.
                for (i in ss.indices) {
                    if (ss[i].isEmpty()) continue
                    mEndpoint.mailBoxMapping.sigBits[i] = ByteUtils.hexToBytes(ss[i])
                }
            }
            index = cursor.getColumnIndexOrThrow(COL_TOKEN_RETRIEVAL_CONFIG)
            // toByte keeps only the low eight bits of the stored INTEGER, so a stored 300 reads
            // back as 44. Values written from a Byte lie in -128..127 and round-trip unchanged;
            // for example, 0x80 is stored as -128 and returns as 0x80.
            mEndpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig =
                if (cursor.isNull(index)) null else cursor.getInt(index).toByte()
            index = cursor.getColumnIndexOrThrow(COL_KEY_TRACKING_CONFIG)
            // These three configuration flags follow the same rule as the dialog flags, so only 1
            // means true. KEY_TRACKING_CONFIG defaults to 1, so a NULL written under REPLACE
            // becomes 1 and reads back as true. The other two read false on NULL.
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mEndpoint.deviceConfiguration.sharingConfiguration.keyTrackingConfig = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_ONLINE_CERT_DELIVERY)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mEndpoint.deviceConfiguration.sharingConfiguration.vehicleOnlineCertDelivery = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_SECOND_FACTOR_ACTIVATION_REQUIRED)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mEndpoint.deviceConfiguration.sharingConfiguration.secondFactorActivationRequired = value != null && value == 1
            index = cursor.getColumnIndexOrThrow(COL_SHARING_PWD_LENGTH)
            mEndpoint.deviceConfiguration.sharingConfiguration.sharingPwdLength =
                if (cursor.isNull(index)) null else cursor.getInt(index)
            index = cursor.getColumnIndexOrThrow(COL_DIGITAL_KEY_PROFILE_TYPE)
            // Only the exact text "PROPRIETARY" selects the proprietary profile. The default
            // 'STANDARD', NULL and any other text all give STANDARD. createContentValues writes
            // the enum's name, so both values round-trip.
            mEndpoint.deviceConfiguration.sharingConfiguration.digitalKeyProfileType =
                if (cursor.getString(index) == "PROPRIETARY") CarKeyEndpoint.DeviceConfiguration.DigitalKeyProfileType.PROPRIETARY else CarKeyEndpoint.DeviceConfiguration.DigitalKeyProfileType.STANDARD
            index = cursor.getColumnIndexOrThrow(COL_DIGITAL_KEY_PROFILE_LIST)
            mEndpoint.deviceConfiguration.sharingConfiguration.digitalKeyProfileList =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_PIN_ATTEMPTS)
            mEndpoint.deviceConfiguration.sharingConfiguration.pinAttempts =
                if (cursor.isNull(index)) null else cursor.getInt(index)
            index = cursor.getColumnIndexOrThrow(COL_CONFIDENTIAL_MAILBOX_DATA_SUBSET)
            mEndpoint.deviceConfiguration.confidentialMailboxDataSubset =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_PRIVATE_MAILBOX_DATA_SUBSET)
            mEndpoint.deviceConfiguration.privateMailboxDataSubset =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_IDENTIFIER)
            // Converts the hex text written by createContentValues back to bytes. A NULL leaves
            // the endpoint's initial identifier in place.
            if (!cursor.isNull(index)) {
                val vehicleIdentifier = ByteUtils.hexToBytes(cursor.getString(index))
                mEndpoint.endpointConfiguration.vehicleIdentifier = vehicleIdentifier
            }
            index = cursor.getColumnIndexOrThrow(COL_ENDPOINT_IDENTIFIER)
            mEndpoint.endpointConfiguration.endpointIdentifier =
                if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_OPTION_GROUP_ONE)
            if (!cursor.isNull(index)) {
                // The two option groups use the same eight-bit narrowing as the token retrieval
                // config, so signed byte values that were stored come back unchanged.
                mEndpoint.endpointConfiguration.optionGroupOne = cursor.getInt(index).toByte()
            }
            index = cursor.getColumnIndexOrThrow(COL_OPTION_GROUP_TWO)
            if (!cursor.isNull(index)) {
                mEndpoint.endpointConfiguration.optionGroupTwo = cursor.getInt(index).toByte()
            }
            index = cursor.getColumnIndexOrThrow(COL_PROTOCOL_VERSION)
            mEndpoint.endpointConfiguration.protocolVersion =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_PK)
            mEndpoint.endpointConfiguration.vehiclePK =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_NOT_BEFORE)
            mEndpoint.endpointConfiguration.notBefore =
                if (cursor.isNull(index)) null else cursor.getBlob(index)

            index = cursor.getColumnIndexOrThrow(COL_NOT_AFTER)
            mEndpoint.endpointConfiguration.notAfter =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_AUTHORIZED_PK)
            // Null elements from the converter are dropped. The endpoint always receives a new
            // list built here, not the converter's own result.
            val tempAuthorizedPK =
                converters.toByteArrayList(if (cursor.isNull(index)) null else cursor.getString(index))
            val authorizedPK: MutableList<ByteArray> = ArrayList()
            for (o in tempAuthorizedPK) {
                if (o != null) {
                    authorizedPK.add(o)
                }
            }
            mEndpoint.endpointConfiguration.authorizedPK = authorizedPK
            index = cursor.getColumnIndexOrThrow(COL_CONFIDENTIAL_MAILBOX_SIZE)
            mEndpoint.endpointConfiguration.confidentialMailBoxSize =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_PRIVATE_MAILBOX_SIZE)
            mEndpoint.endpointConfiguration.privateMailboxSize =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_INIT_KEY_SLOT)
            mEndpoint.endpointConfiguration.initKeySlot =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_COUNTER_LIMIT)
            mEndpoint.endpointConfiguration.counterLimit =
                if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_OPAQUE_DK_ATTESTATION)
            mEndpoint.opaqueDKAttestation = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_ENCRYPTION_ATTESTATION)
            mEndpoint.encryptionAttestation = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_CONFIDENTIAL_MAILBOX_DATA)
            mEndpoint.confidentialMailboxData = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_EPHEMERAL_PUBLIC_KEY)
            mEndpoint.ephemeralPublicKey = if (cursor.isNull(index)) null else cursor.getBlob(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_PUBLIC_KEY_CERTIFICATE)
            // These two certificate columns pass NULL straight to the converter. The dialog's CA
            // certificates above, by contrast, are converted only when present.
            mEndpoint.vehiclePublicKeyCertificate = converters.toCertificate(if (cursor.isNull(index)) null else cursor.getString(index))
            index = cursor.getColumnIndexOrThrow(COL_INTERMEDIATE_CERTIFICATE)
            mEndpoint.intermediateCertificate = converters.toCertificate(if (cursor.isNull(index)) null else cursor.getString(index))
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_MODEL)
            mEndpoint.mVehicleModel = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_VEHICLE_BRAND)
            mEndpoint.mVehicleBrand = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_CARD_IMG_URL)
            mEndpoint.cardImgUrl = if (cursor.isNull(index)) null else cursor.getString(index)
            index = cursor.getColumnIndexOrThrow(COL_WRITE_DATA_PAYLOAD_BUFFER)
            // The three write-data payloads are assigned only when present, so a NULL column keeps
            // the endpoint's initial buffer instead of setting it to null.
            if (!cursor.isNull(index)) {
                mEndpoint.mWriteDataPayloadBuffer = cursor.getBlob(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_WRITE_DATA_PAYLOAD_BEFORE_CREATE)
            if (!cursor.isNull(index)) {
                mEndpoint.mWriteDataPayloadBeforeCreate = cursor.getBlob(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_WRITE_DATA_PAYLOAD_AFTER_CREATE)
            if (!cursor.isNull(index)) {
                mEndpoint.mWriteDataPayloadAfterCreate = cursor.getBlob(index)
            }
            index = cursor.getColumnIndexOrThrow(COL_WRITE_DATA_FOR_FRIEND)
            value = if (cursor.isNull(index)) null else cursor.getInt(index)
            mEndpoint.mWriteDataForFriend = value != null && value == 1
            // Every dialog read here carries an endpoint, so saving it again passes the
            // null-endpoint check in saveDialog.
            mDialog.endpoint = mEndpoint
            return mDialog
        }

        /**
         * Parses a time written as date, 'T', time and a literal 'Z', for example
         * "yyyy-MM-ddTHH:mm:ssZ". The time is UTC, as the 'Z' says, so it is compared against the
         * current UTC time. Any text that does not match the pattern returns false, so
         * getExpiredDialogs treats it as expired.
         */
        private fun isAfterNow(time: String): Boolean {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            return try {
                // The parsed time has zero nanoseconds, but now includes fractions of a second. An
                // expiration that falls in the current second therefore already compares as not
                // after now.
                LocalDateTime.parse(time, formatter).isAfter(LocalDateTime.now(ZoneOffset.UTC))
            } catch (e: DateTimeParseException) {
                false
            }
        }

        /**
         * Empties the table without dropping it, so the schema and version stay as they are. The
         * helper is closed through use as soon as the delete returns.
         */
        fun deleteAllDialogs() {
            Logger2.debug(TAG, "deleteAllDialogs")
            try {
                SharingDialogHelper(AppUtil.getAppContext()).use { sharingHelper ->
                    sharingHelper.writableDatabase.delete(TABLE_NAME, null, null)
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
        }

        /**
         * Deletes only when both the mailbox id and the sharing type match. Because MAILBOX_ID is
         * the primary key, at most one row goes, and a row under the same mailbox id with another
         * sharing type is left alone.
         */
        fun deleteDialogByMailboxId(mailboxId: String, sharingType: String) {
            Logger2
                .debug(
                    TAG,
                    "deleteDialogByMailboxId mailboxId = $mailboxId sharingType = $sharingType"
                )
            try {
                SharingDialogHelper(AppUtil.getAppContext()).use { helper ->
                    helper.writableDatabase.delete(
                        TABLE_NAME,
                        "$COL_MAILBOX_ID = ? AND $COL_SHARING_TYPE = ?",
                        arrayOf(mailboxId, sharingType)
                    )
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
        }

        /**
         * Returns every dialog of one sharing type. use is inline, so a return inside it leaves
         * this function, and the cursor and helper are closed before the list or null reaches the
         * caller. No matching rows gives null, while a database that cannot be opened gives an
         * empty list.
         */
        fun getAll(sharingType: String): MutableList<CarKeySharingDialog>? {
            val result: MutableList<CarKeySharingDialog> = ArrayList()
            try {
                Logger2
                    .debug(TAG, "getAll sharingType = $sharingType")
                SharingDialogHelper(AppUtil.getAppContext()).use { dialogHelper ->
                    dialogHelper.writableDatabase.rawQuery(
                        "select * from " + TABLE_NAME + " where " + COL_SHARING_TYPE + " = ?",
                        arrayOf(sharingType)
                    ).use { cursor ->
                        if (cursor.moveToFirst()) {
                            do {
                                result.add(getDialogByCursor(cursor))
                            } while (cursor.moveToNext())
                            return result
                        } else {
                            Logger2
                                .error(TAG, "no data is queried")
                            return null
                        }
                    }
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
            // Reached only after SQLiteCantOpenDatabaseException, since both branches inside the
            // try return, so the list is still empty here.
            return result
        }

        /**
         * Loads the dialog whose mailbox id and sharing type both match. It returns null when none
         * matches or the database cannot be opened. The mailbox id is the primary key, so the
         * cursor holds at most one row.
         */
        fun getDialogByMailboxId(
            mailboxId: String,
            sharingType: String
        ): CarKeySharingDialog? {
            Logger2
                .debug(
                    TAG,
                    "getDialogByMailboxId mailboxId = $mailboxId sharingType = $sharingType"
                )
            try {
                SharingDialogHelper(AppUtil.getAppContext()).use { dialogHelper ->
                    val sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_MAILBOX_ID +
                            " = ? AND " + COL_SHARING_TYPE + " = ?"
                    dialogHelper.readableDatabase.rawQuery(sql, arrayOf(mailboxId, sharingType))
                        .use { cursor ->
                            if (cursor.moveToFirst()) {
                                return getDialogByCursor(cursor)
                            } else {
                                Logger2
                                    .error(TAG, "no data is queried")
                                return null
                            }
                        }
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
            return null

        }

        /**
         * Matches VEHICLE_IDENTIFIER as text, so vehicleId must be exactly the hex string
         * ByteUtils.toHex produced when the dialog was saved, letter case included. Several rows
         * can share a vehicle identifier. Only the first row the query returns is used, and no
         * ORDER BY fixes which row that is.
         */
        fun getDialogByVehicleId(
            vehicleId: String,
            sharingType: String
        ): CarKeySharingDialog? {
            Logger2
                .debug(
                    TAG,
                    "getDialogByVehicleId vehicleId = $vehicleId sharingType = $sharingType"
                )
            try {
                SharingDialogHelper(AppUtil.getAppContext()).use { dialogHelper ->
                    val sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_VEHICLE_IDENTIFIER +
                            " = ? AND " + COL_SHARING_TYPE + " = ?"
                    dialogHelper.readableDatabase.rawQuery(sql, arrayOf(vehicleId, sharingType))
                        .use { cursor ->
                            if (cursor.moveToFirst()) {
                                return getDialogByCursor(cursor)
                            } else {
                                Logger2
                                    .error(TAG, "no data is queried")
                                return null
                            }
                        }
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
            return null
        }

        /**
         * Collects the dialogs whose expiration has passed. It loads every row of every sharing
         * type, then removes each one whose expiration is non-empty and strictly after the current
         * UTC time. Dialogs with no mailbox configuration, an empty expiration or text that
         * isAfterNow cannot parse stay in the result. Whenever nothing remains, it returns null
         * instead of an empty list.
         */
        fun getExpiredDialogs(): MutableList<CarKeySharingDialog>? {
            Logger2
                .debug(TAG, "getExpiredDialogs")
            // The private no-argument overload reads all sharing types. It returns null both for
            // an empty table and for a database that cannot be opened, and either case ends here
            // with null.
            val result = getAll() ?: return null
            if (result.isEmpty()) {
                return null
            }
            // Drop every dialog whose expiration still lies in the future
            val iterator = result.iterator()
            // Removal goes through the iterator so the list can shrink while it is being walked.
            // Calling result.remove inside this loop would throw ConcurrentModificationException.
            while (iterator.hasNext()) {
                val dialog = iterator.next()
                dialog.mailboxConfiguration?.expiration?.let {
                    if (it.isNotEmpty() && isAfterNow(it)) {
                        iterator.remove()
                    }
                }
            }
            return if (result.isEmpty()) null else result
        }

        /**
         * Unfiltered read used by getExpiredDialogs. Unlike getAll(sharingType), it returns null
         * both when no row exists and when the database cannot be opened.
         */
        private fun getAll(): MutableList<CarKeySharingDialog>? {
            val result: MutableList<CarKeySharingDialog> = ArrayList()
            try {
                Logger2.debug(TAG,"getAll")
                SharingDialogHelper(AppUtil.getAppContext()).use { dialogHelper ->
                    dialogHelper.writableDatabase.rawQuery(
                        "select * from " + TABLE_NAME, null
                    ).use { cursor ->
                        if (cursor.moveToFirst()) {
                            do {
                                result.add(getDialogByCursor(cursor))
                            } while (cursor.moveToNext())
                            return result
                        } else {
                            Logger2
                                .error(TAG, "no data is queried")
                            return null
                        }
                    }
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG, "Cant Open Database ${se.message}")
            }
            return null
        }

        /**
         * Inserts the dialog or replaces the row already stored under its mailbox id. Because the
         * mailbox id is the primary key, the replace removes that row even when it was saved with
         * a different sharing type. A dialog without an endpoint is rejected before any database
         * work. Only SQLiteCantOpenDatabaseException is caught, so any other exception from the
         * insert reaches the caller.
         */
        fun saveDialog(dialog: CarKeySharingDialog) {
            Logger2
                .debug(
                    TAG,
                    "saveDialog mailboxId = ${dialog.mailboxId}"
                )
            if (dialog.endpoint == null) {
                Logger2
                    .error(TAG, "endpoint is null")
                return
            }
            // The values are built before the database is opened, so an exception while converting
            // fields leaves the file untouched.
            val values = createContentValues(dialog)
            try {
                // CONFLICT_REPLACE deletes the conflicting row and inserts a complete new one. Any
                // column missing from values therefore takes its default instead of keeping the
                // old value.
                SharingDialogHelper(AppUtil.getAppContext()).use { dialogHelper ->
                    dialogHelper.writableDatabase.insertWithOnConflict(
                        TABLE_NAME,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            } catch (se: SQLiteCantOpenDatabaseException) {
                Logger2.error(TAG,"Cant Open Database ${se.message}")
            }
        }
    }
}
