package com.bravedex.odtv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.bravedex.odtv.apimeta.ChannelListResponse;
import com.bravedex.odtv.apimeta.ChannelMeta;
import com.bravedex.odtv.apimeta.ErrorMeta;
import com.bravedex.odtv.apimeta.FavoriteResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel list. ApiService sends the list here (singleTop, so the running screen gets it in
 * onNewIntent); choosing a channel shows its guide over the list.
 */
public class MainActivity extends AppCompatAuthorizedActivity
        implements AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * The ids of the last favourites answer. It is replaced whole, so readers on other threads
     * never see a half-filled list.
     */
    private static volatile List<String> sFavorites = new ArrayList<>(0);

    private final ArrayList<ChannelMeta> mChannels = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mChannelList;
    private String mSid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mChannelList = findViewById(R.id.channel_list);
        mChannelList.setAdapter(mAdapter);
        mChannelList.setOnItemClickListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        showChannels(getIntent());
        refreshToken();
    }

    @Override
    void onTokenRefreshed(String newToken) {
        if (newToken != null) {
            ApiService.getChannelList(this, newToken);
            ApiService.getFavorites(this, newToken);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showChannels(intent);
    }

    private void showChannels(Intent intent) {
        if (!ApiService.ACTION_GET_CHANNEL_LIST.equals(intent.getAction())) return;
        ChannelListResponse response = intent.getParcelableExtra(ApiService.SERVICE_EXTRA_SERVER_RESPONSE);
        if (response == null) return;
        // error code 4: the session is no longer authorized; the new token loads the list again
        if (response.error.code == ErrorMeta.Reason.AUTH_REQUIRED.getCode()) {
            signOut(false);
            return;
        }
        mSid = intent.getStringExtra(ApiService.EXTRA_SID);
        mChannels.clear();
        mChannels.addAll(response.channels);
        mAdapter.clear();
        for (ChannelMeta channel : mChannels) {
            mAdapter.add(channel.name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, ProgramDetailFragment.newInstance(mChannels.get(position), mSid))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The list hides while a guide is open; Back returns to it.
     */
    @Override
    public void onBackStackChanged() {
        mChannelList.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Called with every favourites answer, from the service's worker thread. A null answer leaves
     * the ids as they were.
     */
    public static void updateFavorites(FavoriteResponse response) {
        if (response != null) {
            sFavorites = new ArrayList<>(response.fav);
        }
    }

    public static List<String> getFavorites() {
        return sFavorites;
    }
}
