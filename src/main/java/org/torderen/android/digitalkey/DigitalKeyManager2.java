/*
 * Singleton entry point that binds a fixed remote key service component and runs requests on it.
 * bind must come first, because it stores the DigitalKeyServiceClient that execute later uses.
 * Until then every request fails with code -1 and message "unknown". Each request connects through
 * that client and runs its action once the service is handed over; a disconnect is reported as the
 * same -1 error.
 */
package org.torderen.android.digitalkey;

import android.content.Context;
import android.content.Intent;

public final class DigitalKeyManager2 extends KeyManagerBase {

  /**
   * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization makes
   * that creation thread-safe.
   */
  private static class InstanceHolder {
    private static final DigitalKeyManager2 INSTANCE = new DigitalKeyManager2();
  }

  public static DigitalKeyManager2 getInstance() {
    return DigitalKeyManager2.InstanceHolder.INSTANCE;
  }


  private DigitalKeyServiceClient connector;

  @Override
  protected void execute(ResultCallback<?> callback, RequestAction action) {
    // Null means bind has not run yet.
    if (connector != null) {
      connector.connect(new DigitalKeyServiceClient.ConnectionListener() {
        @Override
        public void onConnected(KeyRequestService iService) {
          try {
            action.invoke(iService);
          } catch (Exception remoteEx) {
            callback.onError(-1, "unknown", "");
          }
        }

        @Override
        public void onDisconnected() {
          callback.onError(-1, "unknown", "");
        }
      });
    } else {
      callback.onError(-1, "unknown", "");
    }
  }


  public void bind(Context context, ConnectionCallback callback) {
    Intent intent = new Intent("org.torderen.android.digitalkey.action.BIND_TORDEREN_SERVICE");
    intent.setClassName("com.oplus.cardigitalkey", "com.oplus.cardigitalkey.TorderenDigitalKeyService");
    connector = new DigitalKeyServiceClient(context.getApplicationContext(), intent);
    connector.connect(new DigitalKeyServiceClient.ConnectionListener() {
      @Override
      public void onConnected(KeyRequestService iService) {
        callback.onSuccess();
      }

      @Override
      public void onDisconnected() {
        callback.onFailed();
      }
    });
  }

  private DigitalKeyManager2() {
  }
}
