/*
 * Shows a splash layout, calls refreshToken 800 ms after each start, and when onTokenRefreshed
 * runs, starts MainActivity two seconds later and finishes. Both delayed tasks go through one
 * Handler, which onStop empties. Leaving the screen before they fire therefore cancels them, and
 * the next onStart posts the refresh again. The trace lines only record whether a token is
 * present, never its value.
 */
package com.bravedex.odtv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends AppCompatAuthorizedActivity {

    private static final long SPLASH_SCREEN_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(2);

    private final Handler mHideHandler = new Handler();
    /**
     * Finishing right after the start removes the splash from the back stack.
     */
    private final Runnable mStartMainRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ODTVApp.TRACE("token: " + (mAuthToken == null ? "none" : "present"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The token refresh waits 800 ms after the screen becomes visible.
        mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshToken();
                }
            }, 800);
    }

    @Override
    void onTokenRefreshed(String newToken){
        ODTVApp.TRACE("stored token: " + (mAuthToken == null ? "none" : "present"));
        ODTVApp.TRACE( "token: " + (newToken == null ? "none" : "present"));
        // The two-second wait starts only once the refreshed token is reported, not when the
        // screen opens.
        mHideHandler.postDelayed(mStartMainRunnable, SPLASH_SCREEN_DURATION_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancel the pending token refresh and start of the main screen; onStart posts it again
        mHideHandler.removeCallbacksAndMessages(null);
    }
}
