/*
 * Registry of KmsClient objects; lookup returns the first added client whose supports check
 * accepts the key URI, else throws GeneralSecurityException.
 */
package crypto.keyset;

import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 密钥客户端管理类
 */
public final class KmsClients {
    /**
     * Copy-on-write list, so lookups iterate a snapshot while other threads add clients.
     */
    private static final CopyOnWriteArrayList<KmsClient> clients = new CopyOnWriteArrayList<>();

    public static void add(KmsClient client) {
        // Duplicates are kept, and earlier entries win on lookup.
        clients.add(client);
    }

    public static KmsClient getKmsClient(String keyUri) throws GeneralSecurityException {
        for (KmsClient client : clients) {
            if (client.supports(keyUri)) {
                return client;
            }
        }
        throw new GeneralSecurityException("No KMS client does support: " + keyUri);
    }
}
