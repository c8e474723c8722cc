package org.torderen.android.digitalkey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the TORDEREN service for each connect: the listener gets the service's binder when the
 * bind completes and onDisconnected when the service goes away or the bind is refused.
 */
class DigitalKeyServiceClient {

  interface ConnectionListener {
    void onConnected(KeyRequestService iService);

    void onDisconnected();
  }

  private final Context context;
  private final Intent intent;
  private ServiceConnection connection;

  DigitalKeyServiceClient(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  void connect(ConnectionListener listener) {
    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        listener.onConnected(IDigitalKeyFrameworkClient.Stub.asInterface(binder));
        // Only the latest served binding is kept: the one before it is unbound once this one is
        // connected, so a connect still pending is never unbound.
        ServiceConnection previous = DigitalKeyServiceClient.this.connection;
        if (previous != null && previous != this) {
          context.unbindService(previous);
        }
        DigitalKeyServiceClient.this.connection = this;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        listener.onDisconnected();
      }
    };
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      context.unbindService(connection);
      listener.onDisconnected();
    }
  }
}
