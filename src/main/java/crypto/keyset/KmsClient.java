/*
 * Contract for a key-management client: it says whether it handles a key URI and parses serialized
 * keys, key formats and key data, failing with GeneralSecurityException.
 */
package crypto.keyset;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

import java.security.GeneralSecurityException;

public interface KmsClient<P> {
    boolean supports(String keyUri);

    P parseKey(ByteString serializedKey) throws GeneralSecurityException;

    MessageLite parseKeyFormat(ByteString serializedKeyFormat) throws GeneralSecurityException;

    KeyData parseKeyData(ByteString key) throws GeneralSecurityException;
}
