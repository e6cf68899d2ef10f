/*
 * Sets up the application process: crash reporting is configured in attachBaseContext, which runs
 * before onCreate, so reports can cover the rest of startup. onCreate then fills in the ExoPlayer
 * user agent and creates the static globalHandler, which turns error codes sent as Message.what
 * into toasts. The two build methods create ExoPlayer data source factories that share one
 * OkHttpClient and that user agent, so they should be called only after onCreate has run.
 * Activities can also record which Activity class is currently on top.
 */
package com.bravedex.odtv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.bravedex.odtv.apimeta.ErrorMeta;

import java.util.Objects;

import okhttp3.OkHttpClient;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "http://logs.example:8090/logs/",
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.PRODUCT,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.DUMPSYS_MEMINFO,
                ReportField.EVENTSLOG,
                ReportField.USER_IP,
                ReportField.CUSTOM_DATA
        },
        mode = ReportingInteractionMode.SILENT,
        reportType = HttpSender.Type.JSON
)
public class ODTVApp
        extends Application
        implements Handler.Callback
{
    // One client is shared by every HTTP factory built below, so all playback requests share its
    // connection pool.
    private final OkHttpClient okHttpClient = new OkHttpClient();
    // Stays null until onCreate runs, and buildHttpDataSourceFactory passes it along as it is.
    private String userAgent; // for ExoPlayer
    // Only the Class is kept, so no Activity instance is held by the application.
    private Class topActivityClass;

    // Static so any code in the package can post error codes; it is null until onCreate has run.
    static Handler globalHandler;

    public interface ActivityTopIndicator {
        void callMeOnStart();
    }

    public Class getTopActivityClass() {
        return topActivityClass;
    }

    // The last caller wins; no stack of activities is kept.
    public void setTopActivityClass(Activity a) {
        LOGD("DEBUG", "set top for: " + a.getClass().getName());
        this.topActivityClass = a.getClass();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The guard keeps ACRA from being initialised a second time if this method runs again in
        // the same process; an IllegalStateException from init is swallowed and startup continues.
        if( ! ACRA.isInitialised() ) {
            try {
                // The setting odtv.reports, when given, replaces the annotation's formUri.
                ConfigurationBuilder config = new ConfigurationBuilder(this);
                // System.getProperty returns null when the property is absent, and the
                // annotation's value is then kept.
                String reports = System.getProperty("odtv.reports");
                if (reports != null) {
                    config.setFormUri(reports);
                }
                ACRA.init(this, config);
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // msg.what is mapped to an ErrorMeta.Reason; an unknown code makes requireNonNull
            // throw, the catch below absorbs it, and nothing is shown.
            switch (Objects.requireNonNull(ErrorMeta.Reason.getReason(msg.what))) {
                case PIN_REQUIRED:
                    Toast.makeText(getApplicationContext(), "Wrong pin", Toast.LENGTH_LONG).show();
                    break;
                case NET_ERROR:
                    Toast.makeText(getApplicationContext(), "Network problems", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
        }
        // Returning false lets Handler's own handleMessage run as well, and the plain Handler made
        // in onCreate leaves that empty.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Util.getUserAgent combines the given name with this app's version name and device and
        // ExoPlayer library details.
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        // Application.onCreate runs on the main thread, so this Handler uses the main Looper and
        // its toasts are shown from there.
        globalHandler = new Handler(this);
    }

    /** Returns a {@link DataSource.Factory}. */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory handles local, asset and content URIs itself and sends http(s)
        // URIs to the OkHttp factory; the same bandwidth meter is given to both.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /** Returns a {@link HttpDataSource.Factory}. */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Uses the shared client and the user agent from onCreate, so transfers report to the
        // given bandwidth meter.
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, bandwidthMeter);
    }

    public static boolean useExtensionRenderers() {
        return false;
    }

    public static void TRACE() {
    }

    public static void TRACE(String msg) {
    }

    static void LOGD(String preffics, String msg) {
    }
}
