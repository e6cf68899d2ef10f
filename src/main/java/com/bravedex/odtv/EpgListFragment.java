/*
 * Shows one channel's program guide for a single calendar day in a pull-to-refresh list, and
 * answers program lookups for that channel. The factory stores the channel, session id and day in
 * the arguments. onCreate reads them and starts a token fetch plus a blocking guide request on the
 * network handler, and the result replaces epgMeta. Results reach the list through
 * updateEpgDataSet, which posts to the view's thread and is also called from onResume, so data
 * that arrives before the view exists is still shown once the view is there. The current, previous
 * and next program lookups all read the same epgMeta list.
 */
package com.bravedex.odtv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravedex.odtv.apimeta.ChannelMeta;
import com.bravedex.odtv.apimeta.EpgResponse;
import com.bravedex.odtv.apimeta.ErrorMeta;
import com.bravedex.odtv.apimeta.ProgramMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class EpgListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, IMetaProvider {

    public static final String ARG_ITEM = "item";
    /**
     * Channel taken from the arguments; onCreateView and onClick dereference it, so the fragment
     * depends on being built through getInstance.
     */
    private ChannelMeta mItem;
    /**
     * Starts as the "sid" argument and is overwritten with the fresh auth token on each successful
     * token fetch in updateEpg.
     */
    private String sid;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler;
    private ProgramRecyclerViewAdapter programRecyclerViewAdapter;
    /**
     * The network callback replaces the whole list rather than editing it; a null response leaves
     * an empty list.
     */
    private List<ProgramMeta> epgMeta = new ArrayList<>(0);
    private Date date;

    /**
     * Cleared after the first auto-scroll, so later refreshes leave the user's scroll position
     * alone.
     */
    private boolean needScroll = true;

    /**
     * The keys "sid", ARG_ITEM and "time" must match the reads in onCreate.
     */
    public static Fragment getInstance(final ChannelMeta channel, final String sid, final Date time) {
        ODTVApp.TRACE(String.format("get epg list for params: %s %s", channel.name, time));
        Fragment f = new EpgListFragment();
        Bundle args = new Bundle(3);
        args.putString("sid", sid);
        args.putParcelable(ARG_ITEM, channel);
        args.putSerializable("time", time);
        f.setArguments(args);
        return f;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Targets the first program whose start..end range (both ends inclusive) covers now, or
     * position 0 if none does; lists of zero or one item are not scrolled. It needs recycler and
     * its layout manager, so it must only run after onCreateView.
     */
    public void scrollToCurrentTime() {
        if (epgMeta != null && epgMeta.size() > 1) {
            int scroll_position = 0;
            long curtime = new Date().getTime();
            for (ProgramMeta el : epgMeta) {
                if (el.start <= curtime && curtime <= el.end) {
                    scroll_position = epgMeta.indexOf(el);
                    break;
                }
            }

            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recycler.getContext());
            smoothScroller.setTargetPosition(scroll_position);
            recycler.getLayoutManager().startSmoothScroll(smoothScroller);
        }
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the shift that puts the item's center on the list's center, ignoring
            // snapPreference. Example: box 0..1000 and view 100..300 give 500 - 200 = 300, so the
            // item moves 300 px and its center lands at 500.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation so a reused instance does not keep an earlier list.
        epgMeta = new ArrayList<>(0);
        Bundle args = getArguments();
        if (args != null) {
            mItem = args.getParcelable(ARG_ITEM);
            date = (Date)args.getSerializable("time");
            sid = args.getString("sid");
            ODTVApp.TRACE(String.format("Create fragment for date: %s", date));
        }
        // Loading starts before any view exists; the callback or onResume applies the result
        // later.
        updateEpg();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void updateEpg() {
        ODTVApp.TRACE(String.format("make api call for epg for date: %s", date));

        final FragmentActivity activity = getActivity();
        AccountManager am = AccountManager.get(activity);
        final Account[] acs = am.getAccountsByType("com.bravedex.odtv");
        // Only a single account of this type is used; with none or several, no request is made and
        // nothing is updated.
        if (acs.length == 1) {
            // Paired with maybeSuspendNetworkThread in the finally block below, which runs on
            // every exit from the callback.
            ApiService.ensureNetworkThread();
            am.getAuthToken(acs[0], "com.bravedex.odtv.token.type.default", null,
                    activity, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                // The callback runs on the mNetHandler thread, so getResult and
                                // the blocking API call below stay off the UI thread; every UI
                                // change is therefore posted.
                                sid = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(EpgListFragment.this.date);
                                // Truncates to local midnight. Example: a date at 15:42 gives from
                                // = that day's 00:00 and to = the next day's 00:00, so the request
                                // covers exactly one day.
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                long from = cal.getTimeInMillis();
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                long to = cal.getTimeInMillis();

                                EpgResponse er = ApiService.blockedEpg(sid, mItem, from, to);
                                if (er != null) {
                                    ODTVApp.TRACE(String.format(Locale.ENGLISH, "api call done for date: %s, with result of %d records", EpgListFragment.this.date, er.epg.size()));
                                    epgMeta = er.epg;
                                } else {
                                    epgMeta = new ArrayList<>(0);
                                }
                                // error code 4: the session is no longer authorized
                                if (er != null && er.error.code == ErrorMeta.Reason.AUTH_REQUIRED.getCode()) {
                                    if (activity instanceof AppCompatAuthorizedActivity) {
                                        ((AppCompatAuthorizedActivity)activity).signOut(false);
                                    }
                                }
                                else {
                                    // The list is refreshed only on this path; after a sign-out
                                    // the new epgMeta is assigned but not pushed to the adapter.
                                    updateEpgDataSet();
                                }
                            } catch (NullPointerException | OperationCanceledException | IOException | AuthenticatorException e) {
                                e.printStackTrace();
                                Context ctx = getContext();
                                if(ctx != null)
                                    Toast.makeText(ctx, "Error happens during epg loading. Please retry later", Toast.LENGTH_SHORT).show();
                                // ends a pull-to-refresh; the list keeps what it shows
                                if (swipeRefreshLayout != null)
                                    swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                            } finally {
                                ApiService.maybeSuspendNetworkThread();
                            }
                        }
                    }, ApiService.mNetHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ODTVApp.TRACE("create viewpagers view");
        View view = inflater.inflate(R.layout.fragment_item_detail_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The pull distance comes from a dimension resource, so it scales with screen density.
        swipeRefreshLayout.setDistanceToTriggerSync(getResources().getDimensionPixelSize(R.dimen.refresh_swipe_distance));
        recycler = view.findViewById(R.id.item_list);

        Context context = recycler.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        // The adapter receives whatever epgMeta holds now; later lists are pushed through
        // updateDataSet.
        programRecyclerViewAdapter = new ProgramRecyclerViewAdapter(epgMeta, mItem.archive, this);
        recycler.setAdapter(programRecyclerViewAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ODTVApp.TRACE(String.format("resuming fragment for time %s", date));
        // Re-applies the current epgMeta, which covers data that arrived while the view did not
        // exist.
        updateEpgDataSet();
    }

    private void updateEpgDataSet() {
        ODTVApp.TRACE(String.format("try to update epglist with size %s", epgMeta.size()));

        if (recycler != null && programRecyclerViewAdapter != null) {
            // Posting moves this work to the UI thread, because the method is also called from the
            // network callback.
            recycler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops the refresh indicator whatever the data, including an empty list.
                    swipeRefreshLayout.setRefreshing(false);
                    programRecyclerViewAdapter.updateDataSet(epgMeta);
                    // Re-attaches the same adapter so the list redraws from the new data.
                    recycler.setAdapter(programRecyclerViewAdapter);
                    if (needScroll && epgMeta.size() > 1) {
                        scrollToCurrentTime();
                        needScroll = false;
                    }

                }
            });
        }
        else {
            ODTVApp.TRACE("failed. some of list components is null");
        }
    }

    @Override
    public void onRefresh() {
        updateEpg();
    }

    @Override
    public void onClick(View view) {
   try{
    // Each row carries its ProgramMeta as the view tag; a view without a tag does nothing.
    final ProgramMeta catchup = (ProgramMeta) view.getTag();
    if (catchup == null)
        return;
    // Catch-up playback starts only on archive channels.
    if (!mItem.archive)
        return;
    // Protected channels ask for a PIN first; the entered value is stored in PlayerActivity and
    // sent with the playback request. Other channels send an empty PIN.
    if (mItem.isProtected) {
    try {
        PinDialogFragment input = new PinDialogFragment() ;
        input.setInputDoneListener(new PinDialogFragment.InputDoneListener() {
            @Override
            public void onInputDone(CharSequence res) {
                PlayerActivity.setPin(res);
                ApiService.playCatchup(getContext(), sid, catchup, res);
            }
        });
        input.show(getFragmentManager(), PinDialogFragment.class.getSimpleName());
    } catch (Exception e) {
        e.printStackTrace();
    }
} else {
    ApiService.playCatchup(getContext(), sid, catchup, "");
}
}catch(Exception e){}
    }

    @Override
    public ChannelMeta getChannelMeta() {
        return mItem;
    }

    @Override
    public ProgramMeta getCurrentProgramMeta() {
        // Returns the first program, in list order, whose end is at or after now. Start is not
        // checked, so during a gap it returns the next program. Example: end times 10:00 and 11:00
        // with now 10:30 give the second program.
        ProgramMeta current = null;
        if(epgMeta != null) {
            long timestamp = new Date().getTime();
            ListIterator<ProgramMeta> it = epgMeta.listIterator();
            while(it.hasNext()) {
                current = it.next();
                if(current.end >= timestamp)
                    break;
            }

            // Needed because when no program qualifies, the loop leaves the last item in current;
            // an empty list or a day that has fully ended gives null.
            if(current != null && current.end < timestamp) {
                current = null;
            }
        }
        return current;
    }

    @Override
    public boolean isFavoriteChannel() {
        // True only when the favorites list exists, the channel is set, and the list holds this
        // channel's id.
        List<String> favorites = MainActivity.getFavorites();
        return favorites != null && mItem != null && favorites.contains(mItem.id);
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public ProgramMeta getPrevProgram(final ProgramMeta programMeta) {
        ProgramMeta res = null;
        // Neighbors are found with indexOf, so among equal entries the first match is used. The
        // result is null for a program not in the list or for the first entry.
        if (null != programMeta && epgMeta.size() > 0 && epgMeta.contains(programMeta)) {
            int idx = epgMeta.indexOf(programMeta);
            if (idx > 0) {
                res = epgMeta.get(idx - 1);
            }
        }
        return res;
    }

    @Override
    public ProgramMeta getNextProgram(final ProgramMeta programMeta) {
        ProgramMeta res = null;
        if (null != programMeta && epgMeta.size() > 0 && epgMeta.contains(programMeta)) {
            int idx = epgMeta.indexOf(programMeta);
            // Example: with 5 programs, index 4 is the last, so the result is null.
            if (idx < epgMeta.size() - 1) {
                res = epgMeta.get(idx + 1);
            }
        }
        return res;
    }
}
