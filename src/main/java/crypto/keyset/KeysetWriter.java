package crypto.keyset;

import java.io.IOException;

import encryption.EncryptedKeyset;

/**
 * Writes the serialized form of a {@link com.google.crypto.tink.proto.a_2} or a {@link
 * EncryptedKeyset}.
 */
public interface KeysetWriter {
  void writeKeyset(com.google.crypto.tink.proto.a_2 keyset) throws IOException;

  /**
   * Counterpart of writeKeyset for the encrypted form. Failures surface as IOException.
   */
  void writeEncryptedKeyset(EncryptedKeyset encryptedKeyset) throws IOException;
}
