/*
 * Stand-in for the Android device's part in running the app, inside Robolectric: it starts the
 * manifest's launcher activity, delivers the activities, services and pending intents that the app
 * starts (Robolectric only records them) with the lifecycle that Android gives them, moves the main
 * looper's clock on, and prints what each screen shows. It also starts the middleware stand-in once
 * a JVM and points the app at it through the odtv.mw and odtv.reports settings.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.viewpager.widget.ViewPager;

import middleware.MiddlewareServer;

import org.acra.ACRA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The task's activities, the top one last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /** Starts the middleware stand-in once a JVM; returns its address. */
    public static synchronized String serve() throws Exception {
        if (System.getProperty("odtv.mw") == null) {
            MiddlewareServer server = new MiddlewareServer("stubs/middleware.json");
            server.start(0);
            System.setProperty("odtv.mw", server.baseUrl());
            System.setProperty("odtv.reports", server.baseUrl() + "/logs/");
        }
        return System.getProperty("odtv.mw");
    }

    public Host() {
        // a crash is logged, as a device logs it, before the app's own handler (ACRA) ends the process
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        if (app instanceof CrashLog) return;
        Thread.setDefaultUncaughtExceptionHandler((CrashLog) (thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
            if (app != null) app.uncaughtException(thread, e);
        });
    }

    private interface CrashLog extends Thread.UncaughtExceptionHandler {
    }

    /** Starts the app as the launcher does. */
    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the device until the condition holds or the seconds pass; the main looper's clock moves
     * 100 ms a step, the app's other threads run in real time.
     */
    public boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        do {
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            deliver();
            shadowMainLooper().idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        } while (System.nanoTime() < end);
        return false;
    }

    /** Ends the app's task, services, threads and process, as a device does when the app is closed. */
    public void close() throws Exception {
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.remove(i).destroy();
        }
        services.values().forEach(ServiceController::destroy);
        services.clear();
        // work in flight ends before the device goes, as what it sends goes through this device
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && (thread.getName().startsWith("IntentService[")
                    || thread.getClass().getName().startsWith(app.getPackageName()))) {
                ((HandlerThread) thread).quitSafely();
                thread.join(30_000);
            }
        }
        // the process's static state goes with it: ACRA starts again with the next app
        for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Presses Back on the top activity: AndroidX's back callbacks (a fragment back stack) first,
     * else the activity finishes through its own finish(), as on a device (Robolectric's
     * Activity.onBackPressed skips the activity's override).
     */
    public void back() {
        Activity top = top();
        if (top instanceof ComponentActivity
                && ((ComponentActivity) top).getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            top.onBackPressed();
        } else {
            top.finish();
        }
        shadowMainLooper().idle();
        deliver();
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // a service that the manifest does not declare does not start, as on a device
            if (app.getPackageManager().resolveService(intent, 0) == null) continue;
            // a running service gets the new start, as on a device
            ServiceController<? extends Service> service = services.get(name);
            if (service != null && stopped(name)) {
                services.remove(name).destroy();
                service = null;
            }
            if (service == null) {
                services.put(name, service = Robolectric.buildService(classOf(intent), intent).create());
            }
            lastStartIds.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        services.entrySet().removeIf(entry -> {
            boolean stopped = stopped(entry.getKey());
            if (stopped) entry.getValue().destroy();
            return stopped;
        });
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> activity = activities.get(i);
            if (!activity.get().isFinishing()) continue;
            activities.remove(i);
            if (i == activities.size()) {
                activity.pause().stop().destroy();
                if (!activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
            } else {
                activity.destroy();
            }
        }
    }

    /** A service that stopped itself with its last start id has ended. */
    private boolean stopped(String name) {
        ShadowService service = shadowOf(services.get(name).get());
        return service.isStoppedBySelf() && service.getStopSelfId() == lastStartIds.get(name);
    }

    private void start(Intent intent) {
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        ComponentName component = intent.getComponent();
        if (below != null && below.get().getClass().getName().equals(component.getClassName())
                && launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP) {
            below.newIntent(intent);
            return;
        }
        if (below != null) below.pause();
        activities.add(Robolectric.buildActivity(classOf(intent), intent).setup());
        if (below != null) below.stop();
    }

    private int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the top screen shows: its texts, list items and guide page, its dialog and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + " ==\n");
        describe(top().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) out.append("  * ").append(list.getItemAtPosition(i)).append('\n');
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                out.append(view.isSelected() ? "  > " : "  ").append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append("  [").append(text.getHint()).append("]\n");
            }
            if (text.getError() != null) out.append("  ! ").append(text.getError()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a pager shows its current page only
                if (view instanceof ViewPager && child.getLeft() != view.getScrollX()) continue;
                describe(child, out);
            }
        }
    }
}
