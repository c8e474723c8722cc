package crypto.keyset;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * 输出前缀工具类
 */
public final class OutputPrefixUtil {
    public static final byte[] EMPTY_PREFIX = new byte[0];

    /**
     * LEGACY, CRUNCHY and TINK give five bytes: a marker byte, then the key id big-endian. For example,
     * TINK with key id 258 gives 01 00 00 01 02. RAW gives no bytes.
     */
    public static byte[] getOutputPrefix(com.google.crypto.tink.proto.Keyset.Key keyInfo) throws GeneralSecurityException {
        switch (keyInfo.getOutputPrefixType()) {
            case LEGACY:
            case CRUNCHY:
                return ByteBuffer.allocate(5).put((byte) 0).putInt(keyInfo.getKeyId()).array();
            case TINK:
                return ByteBuffer.allocate(5).put((byte) 1).putInt(keyInfo.getKeyId()).array();
            case RAW:
                return EMPTY_PREFIX;
            default:
                throw new GeneralSecurityException("unknown output prefix type");
        }
    }
}
