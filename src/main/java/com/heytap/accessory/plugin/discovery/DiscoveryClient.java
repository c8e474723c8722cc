/*
 * Binds to a remote discovery service and forwards each discovery call to it, implementing the
 * same interface so callers use one type before and after binding. connect starts an asynchronous
 * bind, and the connection callbacks later set or clear the service reference and tell the
 * listener. Until a service is bound, each forwarding method returns 10001, or false for the
 * support query, without a remote call. registerDiscoveryRequest and pauseDiscovery first pass
 * this client's messenger and death listener to the service once, through ensureRegistered.
 */
package com.heytap.accessory.plugin.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class DiscoveryClient implements IDiscoveryRequest {
    /**
     * These callbacks run on the main thread after bindService succeeds, and they are the only
     * code that sets or clears service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DiscoveryClient.this.service = IDiscoveryRequest.Stub.asInterface(iBinder);
            if (DiscoveryClient.this.listener != null) {
                DiscoveryClient.this.listener.onConnected();
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
            DiscoveryClient.this.service = null;
            // Registration was made against the binder that just went away, so the flag is reset
            // and the next register or pause call registers again with the new service.
            DiscoveryClient.this.registered = false;
            if (DiscoveryClient.this.listener != null) {
                DiscoveryClient.this.listener.onDisconnected();
            }
        }
    };
    private Context context;
    private IDeathListener deathListener;
    private ConnectionListener listener;
    private RemoteMessenger messenger;
    private boolean registered;
    private IDiscoveryRequest service;

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return null;
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public void registerDeathListener(RemoteMessenger remoteMessenger, IDeathListener iDeathListener) {
    }

    public DiscoveryClient(Context context) {
        this.context = context;
    }

    /**
     * Returns false only when the client was built with a null context; otherwise it returns the
     * result of bindService, which means the bind was accepted, not that the service is connected
     * yet, since onConnected reports that later. A second call replaces the stored listener.
     */
    public boolean connect(ConnectionListener connectionListener) {
        synchronized (this) {
            if (this.context == null) {
                return false;
            }
            this.listener = connectionListener;
            Intent intent = new Intent("com.heytap.accessory.plugin.discovery.action.RQSERVICE");
            intent.setPackage("com.heytap.accessory");
            // Flag value 1 is Context.BIND_AUTO_CREATE, so the service is started if it is not
            // already running.
            return this.context.bindService(intent, this.connection, 1);
        }
    }

    /**
     * Registers with the service at most once per client, reusing the same messenger and death
     * listener. registered is set only after the remote call returns, so a call that throws is
     * retried on the next request.
     */
    private void ensureRegistered(String packageName, String appId) {
        if (this.registered) {
            return;
        }
        // The messenger is built on the first registration and kept for later ones, so its app id,
        // package name and pid stay those of the first caller even if later calls pass other
        // values.
        if (this.messenger == null) {
            RemoteMessenger remoteMessenger = new RemoteMessenger();
            this.messenger = remoteMessenger;
            remoteMessenger.setAppId(appId);
            this.messenger.setPackageName(packageName);
            this.messenger.setProcessId(Binder.getCallingPid());
        }
        // A single stub instance is kept, so every registration hands the service the same death
        // listener binder.
        if (this.deathListener == null) {
            this.deathListener = new IDeathListener.Stub() {
            };
        }
        this.service.registerDeathListener(this.messenger, this.deathListener);
        this.registered = true;
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int registerDiscoveryRequest(String packageName, String appId, List<RequestInfo> list) {
        // With no bound service this returns 10001; otherwise the client registers before the
        // request, so the service already holds this client's messenger when the filters arrive.
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        ensureRegistered(packageName, appId);
        return this.service.registerDiscoveryRequest(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int unregisterDiscoveryRequest(String packageName, String appId, List<String> list) {
        // Unlike register and pause, this goes straight to the service without registering first.
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.unregisterDiscoveryRequest(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int unregisterDiscoveryRequestWithAppId(String packageName, String appId) throws RemoteException {
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.unregisterDiscoveryRequestWithAppId(packageName, appId);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int startDiscovery(String packageName, String appId, List<String> list) {
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.startDiscovery(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int stopDiscovery(String packageName, String appId, List<String> list) {
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.stopDiscovery(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int stopDiscoveryWithAppId(String packageName, String appId) throws RemoteException {
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.stopDiscoveryWithAppId(packageName, appId);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int pauseDiscovery(String packageName, String appId, List<String> list) {
        // Like registerDiscoveryRequest, this registers the messenger and death listener first if
        // that has not yet succeeded.
        if (this.service == null) {
            return 10001;
        }
        ensureRegistered(packageName, appId);
        return this.service.pauseDiscovery(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public int resumeDiscovery(String packageName, String appId, List<String> list) {
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return 10001;
        }
        return iDiscoveryRequest.resumeDiscovery(packageName, appId, list);
    }

    @Override // com.heytap.accessory.plugin.discovery.IDiscoveryRequest
    public boolean isDiscoverySupported() throws RemoteException {
        // The boolean return cannot carry 10001, so an unbound client reports false, the same as a
        // service without discovery support.
        IDiscoveryRequest iDiscoveryRequest = this.service;
        if (iDiscoveryRequest == null) {
            return false;
        }
        return iDiscoveryRequest.isDiscoverySupported();
    }
}
