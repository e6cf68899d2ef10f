/*
 * Account authenticator that AccountManager calls through ODTVAccountService. addAccount always
 * answers with an Intent for LoginActivity. getAuthToken first uses a cached token, then signs in
 * with the stored password through ApiService.blockedSignIn, and only if both give nothing returns
 * the same kind of login Intent. The Intents carry the AccountAuthenticatorResponse and the
 * requested token type, so whatever handles them can answer the pending AccountManager request.
 * The remaining operations either throw UnsupportedOperationException or return null.
 */
package com.bravedex.odtv;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

class ODTVAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used only for its application context, which serves for AccountManager lookups and for
     * building login Intents.
     */
    private final ODTVAccountService accountService;

    ODTVAuthenticator(ODTVAccountService accountService, Context context) {
        super(context);
        this.accountService = accountService;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        // No check for existing accounts is made; every add request is answered with the login
        // Intent.
        final Bundle result;
        ODTVApp.TRACE("result with intent cz no account present on device");
        final Intent intent = new Intent(accountService.getApplicationContext(), LoginActivity.class);
        // The token type travels under the same extra key that getAuthToken uses, so the login
        // screen gets it the same way from either path.
        intent.putExtra("com.bravedex.odtv.ODTVAccountService.extra.tokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result = new Bundle();
        // Caller options are copied first, so KEY_INTENT below overwrites any entry with that key
        // in them.
        if (null != options) result.putAll(options);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        final Bundle result;
        final Context ctx = accountService.getApplicationContext();
        final AccountManager accountManager = AccountManager.get(ctx);
        // peekAuthToken reads only AccountManager's cache and returns null when nothing is cached.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        ODTVApp.TRACE("peeked token: " + authToken);
        // TextUtils.isEmpty treats null and "" alike, so a missing token and an empty one both
        // lead to a sign-in with the stored password.
        if (TextUtils.isEmpty(authToken)) {
            String password = accountManager.getPassword(account);
            ODTVApp.TRACE("take password bcz of empty token: " + password);
            if (! TextUtils.isEmpty(password)) {
                // The sid from the sign-in result becomes the token; if it is null or empty, the
                // check below falls through to the login Intent.
                authToken = ApiService.blockedSignIn(account.name, password).sid;
                ODTVApp.TRACE("blocked sign in result: " + authToken);
            }
        }
        // For example, with no cached token and a stored password whose sign-in returns sid "abc",
        // the bundle holds the account's name, type and "abc".
        if (!TextUtils.isEmpty(authToken)) {
            ODTVApp.TRACE("result with name, type and token");
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        else {
            ODTVApp.TRACE("result with intent");
            final Intent intent = new Intent(ctx, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("com.bravedex.odtv.ODTVAccountService.extra.tokenType", authTokenType);
            result = new Bundle();
            // As in addAccount, options go in first so that KEY_INTENT cannot be replaced by a
            // caller value.
            if (null != options) result.putAll(options);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }
}
