/*
 * The start command's run (see README): the device stand-in starts the app from its launcher
 * activity against the middleware stand-in and prints each screen. With -Dodtv.login and
 * -Dodtv.password it signs in, and with -Dodtv.channel=N it then opens the guide of channel N.
 */
package device;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedex.odtv.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Before the app starts: ACRA starts with it and reads odtv.reports then. */
    @BeforeClass
    public static void serve() throws Exception {
        Host.serve();
    }

    @Test
    public void run() throws Exception {
        Host device = new Host();
        device.launch();
        System.out.println(device.screen());
        device.runUntil(() -> !device.top().getClass().getSimpleName().equals("SplashScreenActivity"), 20);
        String login = System.getProperty("odtv.login");
        if (login != null && device.top().getClass().getSimpleName().equals("LoginActivity")) {
            System.out.println(device.screen());
            Activity screen = device.top();
            ((TextView) screen.findViewById(R.id.login)).setText(login);
            ((TextView) screen.findViewById(R.id.password)).setText(System.getProperty("odtv.password", ""));
            screen.findViewById(R.id.sign_in).performClick();
            device.runUntil(() -> list(device) != null && list(device).getCount() > 0, 20);
        }
        System.out.println(device.screen());
        String channel = System.getProperty("odtv.channel");
        if (channel != null && list(device) != null) {
            ListView list = list(device);
            int position = Integer.parseInt(channel);
            list.performItemClick(list, position, list.getItemIdAtPosition(position));
            device.runUntil(() -> false, 5);
            System.out.println(device.screen());
        }
        device.close();
    }

    private static ListView list(Host device) {
        Activity top = device.top();
        return top == null ? null : top.findViewById(R.id.channel_list);
    }
}
