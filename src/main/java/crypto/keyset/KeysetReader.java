package crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.io.CharConversionException;
import java.io.FileNotFoundException;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

/**
 * 密钥集读取器接口
 * Reads the serialized form of a {@link Keyset} or a {@link
 * EncryptedKeyset}.
 */
public interface KeysetReader {
    Keyset read() throws InvalidProtocolBufferException, CharConversionException,
            FileNotFoundException;

    /**
     * Separate from read, which returns the plain keyset. Failures use only the three declared
     * checked exceptions.
     */
    EncryptedKeyset readEncryptedKeyset() throws InvalidProtocolBufferException, CharConversionException, FileNotFoundException;
}
