/*
 * Keeps one ODTVAuthenticator for the service's life and returns its binder to each bind.
 */
package com.bravedex.odtv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The system's account service binds this to reach ODTVAuthenticator.
 */
public class ODTVAccountService extends Service {

    private ODTVAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onBind, so onBind never reads a null field.
        mAuthenticator = new ODTVAuthenticator(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
