package com.bravedex.odtv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravedex.odtv.apimeta.FavoriteResponse;

import device.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app from its launcher on the device stand-in, against the middleware stand-in, whose
 * data (stubs/middleware.json) has the account demo/demo with PIN 1234 and favourite channel "2".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String LOGIN = "demo";
    static final String PASSWORD = "demo";
    static final String PIN = "1234";

    static String server;
    Host device;
    AccountManager accounts;
    MainActivity main;

    /** Before the class's first app starts: ACRA starts once a JVM, and reads odtv.reports then. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.serve();
    }

    @Before
    public void startDevice() throws Exception {
        device = new Host();
        accounts = AccountManager.get(device.app);
    }

    @After
    public void closeApp() throws Exception {
        device.close();
        // the net thread is static; the next device starts without one
        ApiService.suspendNetworkThread();
    }

    Account addAccount(String password) {
        Account account = new Account(LOGIN, AppCompatAuthorizedActivity.ACCOUNT_TYPE);
        accounts.addAccountExplicitly(account, password, null);
        return account;
    }

    ListView channelList() {
        return device.top().findViewById(R.id.channel_list);
    }

    /** Starts the app with a stored account and waits for the channel list and the favourites. */
    MainActivity mainScreen() throws Exception {
        MainActivity.updateFavorites(new FavoriteResponse());
        addAccount(PASSWORD);
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity
                && channelList().getCount() > 0 && MainActivity.getFavorites().contains("2"), 30));
        return main = (MainActivity) device.top();
    }

    /** Opens the guide of the channel at this position and waits for today's page. */
    ProgramDetailFragment openGuide(int position) throws Exception {
        mainScreen();
        channelList().performItemClick(channelList(), position, position);
        assertTrue(device.runUntil(() -> rows(page(3)) > 1, 30));
        return (ProgramDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The guide's day page at this pager position (3 is today). */
    EpgListFragment page(int position) {
        Fragment guide = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (guide == null || guide.getView() == null) return null;
        ViewPager pager = guide.getView().findViewById(R.id.item_pager);
        return (EpgListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
    }

    static int rows(EpgListFragment page) {
        if (page == null || page.getView() == null) return 0;
        RecyclerView list = page.getView().findViewById(R.id.item_list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
