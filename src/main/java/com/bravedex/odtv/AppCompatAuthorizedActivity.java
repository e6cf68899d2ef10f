package com.bravedex.odtv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.acra.ACRA;

import java.io.IOException;

/**
 * The base of the screens that need a signed-in user. The token comes from AccountManager, so
 * ODTVAuthenticator decides between the cached token, a sign-in with the stored password and the
 * sign-in screen.
 */
public abstract class AppCompatAuthorizedActivity extends AppCompatActivity {

    static final String ACCOUNT_TYPE = "com.bravedex.odtv";
    static final String TOKEN_TYPE = "com.bravedex.odtv.token.type.default";

    /**
     * The last token; null until the first refresh ends, and after a failed or cancelled one.
     */
    String mAuthToken;

    private final AccountManagerCallback<Bundle> mTokenCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            String token = null;
            try {
                token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }
            mAuthToken = token;
            onTokenRefreshed(token);
        }
    };

    /**
     * Asks for a token of the one account, or adds the account when there is none. Passing this
     * activity lets the system open the sign-in screen when it is needed.
     */
    void refreshToken() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            am.addAccount(ACCOUNT_TYPE, TOKEN_TYPE, null, null, this, mTokenCallback, null);
        } else {
            am.getAuthToken(accounts[0], TOKEN_TYPE, null, this, mTokenCallback, null);
        }
    }

    void onTokenRefreshed(String newToken) {
    }

    /**
     * Drops the stored token, so that the next request signs in again with the stored password,
     * and refreshes. With removeAccount the account goes too, and the sign-in screen opens.
     */
    void signOut(boolean removeAccount) {
        AccountManager am = AccountManager.get(this);
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            am.invalidateAuthToken(ACCOUNT_TYPE, am.peekAuthToken(account, TOKEN_TYPE));
            if (removeAccount) {
                am.removeAccountExplicitly(account);
            }
        }
        refreshToken();
    }
}
