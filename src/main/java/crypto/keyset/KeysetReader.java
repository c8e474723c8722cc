package crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.io.CharConversionException;
import java.io.FileNotFoundException;

import encryption.EncryptedKeyset;

/**
 * 密钥集读取器接口
 * Reads the serialized form of a {@link com.google.crypto.tink.proto.a_2} or a {@link
 * EncryptedKeyset}.
 */
public interface KeysetReader {
    com.google.crypto.tink.proto.a_2 read() throws InvalidProtocolBufferException, CharConversionException,
            FileNotFoundException;

    /**
     * Separate from read, which returns the plain keyset. Failures use only the three declared
     * checked exceptions.
     */
    EncryptedKeyset readEncryptedKeyset() throws InvalidProtocolBufferException, CharConversionException, FileNotFoundException;
}
