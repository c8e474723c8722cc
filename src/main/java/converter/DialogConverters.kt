package converter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.util.Base64

/**
 * Turns the parts of a sharing dialog that have no column type of their own into text for
 * SharingDialogHelper: the session as JSON, a certificate as Base64 DER, a list of byte arrays as a
 * JSON list of Base64 strings. A null value gives null both ways.
 */
class DialogConverters {

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
        .create()

    fun fromSession(session: DigitalKeySharingSession?): String? =
        session?.let { gson.toJson(it) }

    fun toSession(json: String): DigitalKeySharingSession =
        gson.fromJson(json, DigitalKeySharingSession::class.java) ?: DigitalKeySharingSession()

    fun fromCertificate(certificate: X509Certificate?): String? =
        certificate?.let { Base64.getEncoder().encodeToString(it.encoded) }

    fun toCertificate(text: String?): X509Certificate? {
        if (text.isNullOrEmpty()) {
            return null
        }
        val der = Base64.getDecoder().decode(text)
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }

    fun fromByteArrayList(list: List<ByteArray>?): String? =
        list?.let { gson.toJson(it.map { bytes -> Base64.getEncoder().encodeToString(bytes) }) }

    fun toByteArrayList(text: String?): List<ByteArray?> {
        if (text.isNullOrEmpty()) {
            return emptyList()
        }
        val items: List<String?> = gson.fromJson(text, object : TypeToken<List<String?>>() {}.type)
        return items.map { it?.let { s -> Base64.getDecoder().decode(s) } }
    }

    /** java.time fields are written as their ISO text. */
    private class LocalDateTimeAdapter : TypeAdapter<LocalDateTime>() {
        override fun write(out: JsonWriter, value: LocalDateTime?) {
            if (value == null) out.nullValue() else out.value(value.toString())
        }

        override fun read(reader: JsonReader): LocalDateTime? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return LocalDateTime.parse(reader.nextString())
        }
    }
}
