/*
 * Creates the authenticator in onCreate and returns its binder from onBind. The system calls
 * onCreate before onBind, so the field is set by then.
 */
package calvera.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the app's account authenticator for Android's account manager.
 */
public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
