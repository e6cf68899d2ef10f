/*
 * Checks that both fields are filled, sends them through ApiService.startLogin, and takes the
 * server's answer in onNewIntent. A missing answer or one without a sid only sets the status text,
 * and the screen stays open for another try. A sid stores the account with the typed password,
 * saves the sid as the account's token and finishes with that account as the authenticator result.
 */
package com.bravedex.odtv;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravedex.odtv.apimeta.LoginResponse;

/**
 * The sign-in screen. ODTVAuthenticator opens it with the waiting AccountAuthenticatorResponse,
 * which AccountAuthenticatorActivity answers when the screen closes: with the account and its
 * token after a good sign-in, else as cancelled.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

    static final int REQUEST_CODE_LOGIN_ACTION = 1352618727;
    /**
     * Key of the token type asked for in the launching intent; when it is absent, onSignedIn
     * stores the token under the default TOKEN_TYPE.
     */
    private static final String EXTRA_TOKEN_TYPE = "com.bravedex.odtv.ODTVAccountService.extra.tokenType";

    private EditText mLoginView;
    private EditText mPasswordView;
    private TextView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginView = findViewById(R.id.login);
        mPasswordView = findViewById(R.id.password);
        mStatusView = findViewById(R.id.login_status);
        findViewById(R.id.sign_in).setOnClickListener(this);
    }

    /**
     * An empty field shows its error and sends nothing.
     */
    @Override
    public void onClick(View view) {
        String login = mLoginView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Clears the previous attempt's message so it does not stay next to a new field error or
        // request.
        mStatusView.setText(null);
        // Login is checked first, so with both fields empty only the login field shows the error.
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
        } else {
            ApiService.startLogin(this, login, password);
        }
    }

    /**
     * ApiService sends the sign-in answer here; getIntent() keeps the authenticator's request.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ApiService.ACTION_LOGIN.equals(intent.getAction())) return;
        LoginResponse response = intent.getParcelableExtra(ApiService.SERVICE_EXTRA_SERVER_RESPONSE);
        // No parsed answer is shown as a network error.
        if (response == null) {
            mStatusView.setText(R.string.error_network);
        } else if (TextUtils.isEmpty(response.sid)) {
            mStatusView.setText(response.error.message);
        } else {
            onSignedIn(response.sid);
        }
    }

    /**
     * Reads the two fields again at answer time for the account name and the password that later
     * silent sign-ins reuse.
     */
    private void onSignedIn(String sid) {
        AccountManager am = AccountManager.get(this);
        Account account = new Account(mLoginView.getText().toString(),
                AppCompatAuthorizedActivity.ACCOUNT_TYPE);
        String password = mPasswordView.getText().toString();
        // addAccountExplicitly returns false when the account already exists; its stored password
        // is then replaced with the one just accepted.
        if (!am.addAccountExplicitly(account, password, null)) {
            am.setPassword(account, password);
        }
        String tokenType = getIntent().getStringExtra(EXTRA_TOKEN_TYPE);
        // Storing the sid as the token lets later getAuthToken calls return it without another
        // sign-in.
        am.setAuthToken(account, tokenType != null ? tokenType : AppCompatAuthorizedActivity.TOKEN_TYPE, sid);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, sid);
        // The result must be set before finish(), because AccountAuthenticatorActivity answers the
        // waiting request when the screen closes; with no result the request ends as cancelled.
        setAccountAuthenticatorResult(result);
        finish();
    }
}
