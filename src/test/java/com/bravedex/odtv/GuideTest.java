/*
 * Runs the app against the server's sample data and checks the guide. The tests cover the
 * seven-day pager with today in the middle, the contents of today's page, pull-to-refresh when it
 * succeeds and when the network fails, signing in again after an expired token, the favourites
 * list, and the adapter's empty-day row. They open the guide through AppTest's openGuide, reach
 * pages with page and rows, and poll with device.runUntil.
 */
package com.bravedex.odtv;

import android.accounts.Account;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bravedex.odtv.apimeta.ProgramMeta;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GuideTest extends AppTest {

    /**
     * Local midnight shifted by whole days: midnight(0) is the start of today and midnight(1) the
     * start of tomorrow. The time fields are cleared before the shift, so the result always lands
     * on a midnight.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }

    /** The day of a page that may not be created yet. */
    private static long date(EpgListFragment page) {
        // Reads the Date under "time" in the fragment's arguments, so no view or getDate() is
        // needed.
        return ((Date) page.getArguments().getSerializable("time")).getTime();
    }

    @Test
    public void choosingAChannelShowsSevenDaysWithTodayInTheMiddle() throws Exception {
        ProgramDetailFragment guide = openGuide(0);
        View view = guide.getView();
        // the stand-in serves no art: Glide shows the placeholder
        assertNotNull(((ImageView) view.findViewById(R.id.channel_icon)).getDrawable());
        // Channel position 0 is "News 24" in the server's data.
        assertEquals("News 24", ((TextView) view.findViewById(R.id.channel_title)).getText().toString());
        TextView date = view.findViewById(R.id.channel_desc);
        // The header is today's weekday name and dd.MM.yyyy date in the device locale.
        assertEquals(new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault()).format(new Date()),
                date.getText().toString());
        // A positive width shows the header was laid out, not only given text.
        assertTrue(date.getWidth() > 0);
        ViewPager pager = view.findViewById(R.id.item_pager);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        long day = page(3).getDate().getTime();
        // Dividing by one day's milliseconds and rounding absorbs a 23- or 25-hour day: three days
        // that hold a 71-hour span give 2.96, which rounds to 3.
        assertEquals(-3, Math.round((date(page(0)) - day) / 86400000.0));
        assertEquals(3, Math.round((date(page(6)) - day) / 86400000.0));

        device.back();
        // Back pops the guide's transaction, and MainActivity shows the list again when the back
        // stack empties.
        assertEquals(View.VISIBLE, channelList().getVisibility());
        // the day pages went with the guide
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof EpgListFragment);
        }
    }

    @Test
    public void dayPageHoldsThatDaysProgrammesWithTheOneOnAirMarked() throws Exception {
        openGuide(0);
        EpgListFragment today = page(3);
        ProgramMeta current = today.getCurrentProgramMeta();
        long now = System.currentTimeMillis();
        // The marked programme is the one with start <= now < end.
        assertTrue(current.start <= now && now < current.end);

        ProgramMeta first = current;
        while (today.getPrevProgram(first) != null) first = today.getPrevProgram(first);
        ProgramMeta last = current;
        while (today.getNextProgram(last) != null) last = today.getNextProgram(last);
        // The day's ends may straddle midnight: the first programme overlaps the start of today
        // and the last overlaps the start of tomorrow.
        assertTrue(first.start <= midnight(0) && first.end > midnight(0));
        assertTrue(last.start < midnight(1) && last.end >= midnight(1));
        // Neighbours meet with no gap: each one ends where the next one starts.
        assertEquals(current.start, today.getPrevProgram(current).end);
        assertEquals(current.end, today.getNextProgram(current).start);
        // A programme the page does not hold has no previous one.
        assertNull(today.getPrevProgram(new ProgramMeta()));

        RecyclerView list = today.getView().findViewById(R.id.item_list);
        // the page scrolls the programme on air into view
        assertTrue(device.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row carries its ProgramMeta as its tag.
                if (current.equals(list.getChildAt(i).getTag())) return true;
            }
            return false;
        }, 10));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the row of the programme on air is selected.
            assertEquals(current.equals(row.getTag()), row.isSelected());
        }
    }

    @Test
    public void pullToRefreshReloadsTheDay() throws Exception {
        openGuide(0);
        EpgListFragment today = page(3);
        SwipeRefreshLayout swipe = today.getView().findViewById(R.id.swipe_container);
        // Acts as the pull gesture would: the spinner is turned on, then the page's refresh
        // handler is called.
        swipe.setRefreshing(true);
        today.onRefresh();
        assertTrue(device.runUntil(() -> !swipe.isRefreshing(), 30));
        assertNotNull(today.getCurrentProgramMeta());
    }

    @Test
    public void dayThatCannotBeLoadedShowsNoEpgAndEndsTheRefresh() throws Exception {
        openGuide(0);
        EpgListFragment today = page(3);
        SwipeRefreshLayout swipe = today.getView().findViewById(R.id.swipe_container);
        // Saved so the finally block puts the default selector back for the tests that follow in
        // the same JVM.
        ProxySelector network = ProxySelector.getDefault();
        // the network goes down: every connection goes to a port where nothing listens
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The loopback address refuses the connection, so the day's request fails quickly
                // instead of waiting for a timeout.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            swipe.setRefreshing(true);
            today.onRefresh();
            // Even a failed load must turn the spinner off.
            assertTrue(device.runUntil(() -> !swipe.isRefreshing(), 30));
        } finally {
            ProxySelector.setDefault(network);
        }
        // The single row is the "No EPG" placeholder, and with no programmes nothing is on air.
        assertEquals(1, rows(today));
        assertNull(today.getCurrentProgramMeta());
    }

    @Test
    public void expiredSessionWhileLoadingADaySignsOutAndSignsInAgain() throws Exception {
        mainScreen();
        Account account = accounts.getAccountsByType(AppCompatAuthorizedActivity.ACCOUNT_TYPE)[0];
        // Replaces the stored token with one the server does not accept, so opening a guide sends
        // a request with that token.
        accounts.setAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE, "expired");
        channelList().performItemClick(channelList(), 0, 0);
        assertTrue(device.runUntil(() -> {
            String token = accounts.peekAuthToken(account, AppCompatAuthorizedActivity.TOKEN_TYPE);
            // A different token means the app signed in again with the stored password, without
            // the sign-in screen.
            return token != null && !token.equals("expired");
        }, 30));
        // Exactly one account of the type remains after signing in again.
        assertEquals(1, accounts.getAccountsByType(AppCompatAuthorizedActivity.ACCOUNT_TYPE).length);
    }

    @Test
    public void favouritesFetchedAtStartAreWhatGetFavoritesReturns() throws Exception {
        mainScreen();
        // Channel "2" is the only favourite in the server's data.
        assertEquals(Arrays.asList("2"), MainActivity.getFavorites());
        // A null answer leaves the last favourites in place.
        MainActivity.updateFavorites(null);
        assertEquals(Arrays.asList("2"), MainActivity.getFavorites());
    }

    @Test
    public void emptyDayShowsOneNoEpgRowAndARefillKeepsItsItems() {
        List<ProgramMeta> empty = new ArrayList<>();
        ProgramRecyclerViewAdapter adapter = new ProgramRecyclerViewAdapter(empty, true, null);
        // The adapter writes its placeholder into the caller's own list, which is why empty.get(0)
        // exists.
        assertEquals(1, adapter.getItemCount());
        assertEquals("No EPG", empty.get(0).title);
        // The placeholder has zero length: its start equals its end.
        assertEquals(empty.get(0).start, empty.get(0).end);

        ProgramMeta a = new ProgramMeta();
        ProgramMeta b = new ProgramMeta();
        List<ProgramMeta> day = new ArrayList<>(Arrays.asList(a, b));
        adapter = new ProgramRecyclerViewAdapter(day, true, null);
        // the day loaded before the page's view: the adapter holds that very list
        adapter.updateDataSet(day);
        assertEquals(2, adapter.getItemCount());
        assertFalse(day.isEmpty());
    }
}
