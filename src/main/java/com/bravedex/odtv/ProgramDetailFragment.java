/*
 * Shows one channel: its icon, its title, a play button and a pager with seven daily
 * programme-guide lists centred on today. newInstance puts the channel metadata and session id
 * into the arguments, onCreate reads them back, and onCreateView and the pager adapter use them.
 * Pressing play on a protected channel opens PinDialogFragment, whose callback onInputDone starts
 * playback with the entered PIN; other channels start at once with an empty PIN. The adapter and
 * the last primary position are static, so getActiveMetaProducer reports the visible day of the
 * most recently created view.
 */
package com.bravedex.odtv;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravedex.odtv.apimeta.ChannelMeta;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProgramDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgramDetailFragment extends Fragment implements PinDialogFragment.InputDoneListener {
    /**
     * Number of pages; the middle index, 7/2 = 3, is today.
     */
    final static int EPG_DAYS_COUNT = 7;
    /**
     * Static and shared by all instances; it stays null until the pager has first set a primary
     * page.
     */
    private static Integer lastActivePosition;
    String SID;
    ChannelMeta channelMeta;
    SimpleDateFormat dateFormat;
    /**
     * Static, and replaced each time onCreateView runs, so it always points at the newest view's
     * adapter.
     */
    private static SectionsPagerAdapter mSectionsPagerAdapter;
    private TextView epg_date;
    private ViewPager viewPager;

    /**
     * The keys "program_meta" and "sid" must match the ones onCreate reads.
     */
    public static Fragment newInstance(Parcelable channelMeta, String sid) {
        final Bundle args = new Bundle(2);
        args.putParcelable("program_meta", channelMeta);
        args.putString("sid", sid);
        Fragment fragment = new ProgramDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProgramDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, SID and channelMeta keep their null defaults.
        if (args != null) {
            SID  = args.getString("sid");
            channelMeta = args.getParcelable("program_meta");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pattern gives the full weekday name followed by day.month.year in the device's
        // default locale.
        dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());
    }

    public static IMetaProvider getActiveMetaProducer() {
        // getItem returns the cached fragment for a position, so this gives the instance shown on
        // screen; every page must implement IMetaProvider for the cast to succeed.
        if (mSectionsPagerAdapter != null && lastActivePosition != null)
            return (IMetaProvider) mSectionsPagerAdapter.getItem(lastActivePosition);
        else
            return null;
    }

    @Override
    public void onInputDone(CharSequence charSequence) {
        // The PIN is handed to PlayerActivity before playback is requested.
        PlayerActivity.setPin(charSequence);
        ApiService.playChannel(getContext(), SID, channelMeta, charSequence);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.epg_detail_fragment, container, false);
        Resources res = getResources();
        final ImageView channelIcon = view.findViewById(R.id.channel_icon);
        GlideApp.with(this).load(channelMeta.icon).override(
                res.getDimensionPixelSize(R.dimen.channel_icon_width),
                res.getDimensionPixelSize(R.dimen.channel_icon_height))
                .fitCenter().fallback(R.drawable.ic_baseline_broken_image_24).placeholder(R.drawable.ic_baseline_broken_image_24).into(channelIcon);

        ((TextView) view.findViewById(R.id.channel_title)).setText(channelMeta.name);
        epg_date = view.findViewById(R.id.channel_desc);

        viewPager = view.findViewById(R.id.item_pager);

        FloatingActionButton fab = view.findViewById(R.id.action_play_channel);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isProtected decides whether a PIN is asked for before playback.
                if ( channelMeta.isProtected ) {
                    try {
                        PinDialogFragment dlgFragment = new PinDialogFragment();
                        dlgFragment.setInputDoneListener(ProgramDetailFragment.this);
                        // This fragment is the dialog's listener, so the entered text arrives in
                        // onInputDone; if showing fails, the stack trace is printed and nothing is
                        // played.
                        dlgFragment.show(getFragmentManager(), PinDialogFragment.class.getSimpleName());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty string stands for no PIN on channels that are not protected.
                    ApiService.playChannel(getContext(), SID, channelMeta, "");
                }
            }
        });

        // The child fragment manager makes the day pages belong to this fragment rather than to
        // the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        // With seven pages this opens page 3, the page for today.
        viewPager.setCurrentItem(EPG_DAYS_COUNT/2);

        return view;
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds pages already created, keyed by position, so each position keeps one fragment
         * instance for the life of the adapter.
         */
        private SparseArray<Fragment> elements = new SparseArray<>(EPG_DAYS_COUNT);

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the page that getActiveMetaProducer will report.
            lastActivePosition = position;
            // The cast assumes that every page is an EpgListFragment, which is what getItem
            // creates.
            EpgListFragment f = (EpgListFragment) object;
            try {
                // If dateFormat is not yet set because onStart has not run, or if any part of the
                // chain is null, the NullPointerException is swallowed and the date label keeps
                // its old text.
                epg_date.setText(dateFormat.format(f.getDate()));
            }
            catch (NullPointerException e) {
            }
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a EpgListFragment for the day of this page.
            Fragment frag = elements.get(position);
            if (frag == null) {
                Calendar calendar = Calendar.getInstance();
                // The offset works out to position + 4 - 7 = position - 3, so page 0 is three days
                // ago, page 3 is today and page 6 is three days ahead.
                calendar.add(Calendar.DAY_OF_YEAR, position+(EPG_DAYS_COUNT-EPG_DAYS_COUNT/2)-EPG_DAYS_COUNT);
                Date date = calendar.getTime();
                frag = EpgListFragment.getInstance(channelMeta, SID, date);
                elements.put(position, frag);
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles run from "SECTION 0" to "SECTION 6", one for each page.
            return "SECTION " + position;
        }

        @Override
        public int getCount() {
            return EPG_DAYS_COUNT;
        }
    }

}
