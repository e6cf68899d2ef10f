/*
 * Stand-in for the device's account service, the host's part that Robolectric's AccountManager
 * leaves out: Robolectric keeps accounts, passwords and tokens, and this shadow answers addAccount
 * and getAuthToken the way the system does, by binding the app's authenticator service (the
 * manifest's android.accounts.AccountAuthenticator) and calling its authenticator off the main
 * thread; a cached token it answers itself. A result that carries an intent starts that activity
 * from the caller's activity and the request waits for the answer that the activity gives; a token
 * that the authenticator returns is cached, as the system caches it. Registered for every run in
 * robolectric.properties.
 */
package device;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    private IAccountAuthenticator authenticator;

    interface Call {
        void on(IAccountAuthenticator authenticator, Request request) throws RemoteException;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return send(new Request(activity, callback, handler, null, authTokenType),
                (a, r) -> a.addAccount(r, accountType, authTokenType, requiredFeatures,
                        options != null ? options : new Bundle()));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        Request request = new Request(activity, callback, handler, account, authTokenType);
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            // the system answers a cached token itself, without the authenticator
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            request.finish(result, 0, null);
            return request;
        }
        return send(request,
                (a, r) -> a.getAuthToken(r, account, authTokenType,
                        options != null ? options : new Bundle()));
    }

    private AccountManagerFuture<Bundle> send(Request request, Call call) {
        IAccountAuthenticator authenticator = bind();
        new Thread(() -> {
            try {
                call.on(authenticator, request);
            } catch (RemoteException | RuntimeException e) {
                request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(e));
            }
        }, "AccountManagerService").start();
        return request;
    }

    /**
     * Binds the authenticator service that the app's manifest declares, once, on the main thread.
     * Tests that call the authenticator as the system does get it here too.
     */
    @SuppressWarnings("unchecked")
    public synchronized IAccountAuthenticator bind() {
        if (authenticator == null) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            if (found.isEmpty()) throw new IllegalStateException("no authenticator service in the manifest");
            // the system holds this permission when it calls an authenticator
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
                authenticator = IAccountAuthenticator.Stub.asInterface(
                        Robolectric.buildService(service, intent).create().get().onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return authenticator;
    }

    /** One request to the authenticator: its response and the caller's future. */
    class Request extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final CountDownLatch done = new CountDownLatch(1);
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final Account account;
        private final String authTokenType;
        private Bundle result;
        private int errorCode;
        private String errorMessage;

        Request(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler,
                Account account, String authTokenType) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            this.account = account;
            this.authTokenType = authTokenType;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // the activity answers this request through the response in its intent
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
                return;
            }
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (account != null && token != null) {
                setAuthToken(account, authTokenType, token);
            }
            finish(bundle, 0, null);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(null, code, message);
        }

        private void finish(Bundle bundle, int code, String message) {
            if (done.getCount() == 0) return;
            result = bundle;
            errorCode = code;
            errorMessage = message;
            done.countDown();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (errorCode == AccountManager.ERROR_CODE_CANCELED) throw new OperationCanceledException(errorMessage);
            if (result == null) throw new AuthenticatorException(errorCode + " " + errorMessage);
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }
    }
}
