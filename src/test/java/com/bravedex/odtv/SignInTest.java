package com.bravedex.odtv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;

import device.SystemAccountManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * Launches the app and waits for the sign-in screen; the `assertTrue` fails the test if it
     * never reaches the top, so callers can cast and type straight away.
     */
    private LoginActivity signInScreen() throws Exception {
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof LoginActivity, 30));
        return (LoginActivity) device.top();
    }

    /**
     * `setText` replaces the field's text, so passing an empty string clears it, as the
     * empty-password case below does.
     */
    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    @Test
    public void firstStartSignsInAndOpensTheChannelList() throws Exception {
        LoginActivity login = signInScreen();
        type(login, R.id.login, LOGIN);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.sign_in).performClick();

        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity
                && channelList().getCount() == 4, 30));
        assertEquals("News 24", channelList().getItemAtPosition(0));
        // Index 0 throws if no account was saved, which also fails the test.
        Account account = accounts.getAccountsByType(AppCompatAuthorizedActivity.ACCOUNT_TYPE)[0];
        assertEquals(LOGIN, account.name);
        assertEquals(PASSWORD, accounts.getPassword(account));
        assertFalse(accounts.peekAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = signInScreen();
        type(login, R.id.login, LOGIN);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.sign_in).performClick();

        TextView status = login.findViewById(R.id.login_status);
        // The server's answer arrives asynchronously, so the test waits for any status text before
        // comparing it exactly.
        assertTrue(device.runUntil(() -> status.length() > 0, 30));
        assertEquals("Wrong login or password", status.getText().toString());
        assertTrue(device.top() instanceof LoginActivity);
        // A rejected sign-in must leave no account behind.
        assertEquals(0, accounts.getAccountsByType(AppCompatAuthorizedActivity.ACCOUNT_TYPE).length);
    }

    @Test
    public void emptyFieldShowsItsErrorAndSendsNothing() throws Exception {
        LoginActivity login = signInScreen();
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.sign_in).performClick();
        // An empty login is flagged on its own field; the second click then checks the password
        // field the same way.
        assertNotNull(((TextView) login.findViewById(R.id.login)).getError());

        type(login, R.id.login, LOGIN);
        type(login, R.id.password, "");
        login.findViewById(R.id.sign_in).performClick();
        assertNotNull(((TextView) login.findViewById(R.id.password)).getError());
        // `peek` leaves the queue untouched; null means no service start was recorded, so no
        // request went out.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void laterStartSignsInWithTheStoredPasswordWithoutAsking() throws Exception {
        // The account and password already exist, so launch is expected to reach the main screen
        // without showing `LoginActivity`.
        Account account = addAccount(PASSWORD);
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity
                && channelList().getCount() == 4, 30));
        assertFalse(accounts.peekAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE).isEmpty());
    }

    @Test
    public void startWithATokenTheServerNoLongerKnowsSignsInAgainAndListsTheChannels() throws Exception {
        Account account = addAccount(PASSWORD);
        // A token the server does not know forces a fresh sign-in with the stored password; the
        // check below requires it to be replaced.
        accounts.setAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE, "expired");
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity
                && channelList().getCount() == 4, 30));
        assertNotEquals("expired", accounts.peekAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE));
    }

    /** The crash reports that the report server stand-in holds. */
    private List<?> reports() {
        // Wrapping the `IOException` as unchecked lets this run inside the `runUntil` condition,
        // which cannot throw checked exceptions.
        try (InputStream in = new URL(server + "/logs/").openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), List.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void cancelledSignInIsSentAsASilentReport() throws Exception {
        // The count from before marks where the new report will sit in the list.
        int before = reports().size();
        signInScreen();
        device.back();
        assertTrue(device.runUntil(() -> reports().size() > before, 30));
        assertTrue(reports().get(before).toString().contains(OperationCanceledException.class.getName()));
    }

    /** Asks ODTVAuthenticator for a token the way the system does, through ODTVAccountService. */
    private Bundle authenticatorToken(Account account) throws Exception {
        // Gets the authenticator binder exactly as the shadowed account service does, bypassing
        // its token cache.
        IAccountAuthenticator authenticator = ((SystemAccountManager) Shadow.extract(accounts)).bind();
        // The one-element array lets the anonymous response store the answer. It is read as soon
        // as `getAuthToken` returns, so an answer that arrives later, or an `onError`, leaves
        // null.
        Bundle[] result = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, account, AppCompatAuthorizedActivity.TOKEN_TYPE, new Bundle());
        return result[0];
    }

    @Test
    public void authenticatorAnswersTheCachedTokenElseSignsInElseOpensTheSignInScreen() throws Exception {
        Account account = addAccount(PASSWORD);
        // The password is stored and no token is cached, so the authenticator must sign in itself.
        String signedIn = authenticatorToken(account).getString(AccountManager.KEY_AUTHTOKEN);
        assertFalse(signedIn.isEmpty());

        accounts.setAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE, "cached");
        assertEquals("cached", authenticatorToken(account).getString(AccountManager.KEY_AUTHTOKEN));

        // With the token invalidated and the password gone, nothing is left to sign in with. The
        // answer must then be an intent for the sign-in screen, carrying the response it will
        // answer through.
        accounts.invalidateAuthToken(AppCompatAuthorizedActivity.ACCOUNT_TYPE, "cached");
        accounts.clearPassword(account);
        Intent intent = authenticatorToken(account).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }
}
