package crypto.keyset;

import java.io.IOException;

import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;

/**
 * Writes the serialized form of a {@link Keyset} or a {@link
 * EncryptedKeyset}.
 */
public interface KeysetWriter {
  void writeKeyset(Keyset keyset) throws IOException;

  /**
   * Counterpart of writeKeyset for the encrypted form. Failures surface as IOException.
   */
  void writeEncryptedKeyset(EncryptedKeyset encryptedKeyset) throws IOException;
}
