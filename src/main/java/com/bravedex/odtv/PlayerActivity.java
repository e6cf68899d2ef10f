/*
 * Builds one ExoPlayer per screen in onCreate and plays the stream address in the intent's data. A
 * later intent replaces the current one and restarts playback, and onDestroy releases the player.
 * The title and the favourite toggle are filled from the catch-up programme in the intent or from
 * the open guide page. Previous, next and favourite clicks go to ApiService with that page's
 * session id; previous and next also send the remembered PIN.
 */
package com.bravedex.odtv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.bravedex.odtv.apimeta.ChannelMeta;
import com.bravedex.odtv.apimeta.ProgramMeta;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Plays the stream address that ApiService opens it with (singleTop, so a new stream replaces the
 * playing one). The open guide page, through ProgramDetailFragment.getActiveMetaProducer(), gives
 * the channel, the programmes around the one playing and the session token.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The PIN last typed for a protected channel, sent with previous and next.
     */
    private static CharSequence sPin;

    private SimpleExoPlayer mPlayer;
    private TextView mTitleView;
    private ToggleButton mFavoriteView;
    /**
     * The catch-up programme playing; null for live.
     */
    private ProgramMeta mProgram;

    /**
     * Static, so the PIN outlives this screen and is reused for later previous and next requests
     * until it is set again.
     */
    public static void setPin(CharSequence pin) {
        sPin = pin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mTitleView = findViewById(R.id.player_title);
        mFavoriteView = findViewById(R.id.action_favorite);
        mFavoriteView.setOnClickListener(this);
        findViewById(R.id.action_prev).setOnClickListener(this);
        findViewById(R.id.action_next).setOnClickListener(this);

        // The same meter is passed to the player and to the data source factory that ODTVApp
        // builds.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // ON adds extension renderers after the built-in ones of the same type; OFF leaves only
        // the built-in renderers.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(ODTVApp.useExtensionRenderers()
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        mPlayer = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        ((ODTVApp) getApplication()).buildDataSourceFactory(bandwidthMeter)))
                .build();
        mPlayer.setVideoSurfaceView(findViewById(R.id.player_surface));
        play(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent() describe the stream now playing instead of the
        // first one.
        setIntent(intent);
        play(intent);
    }

    private void play(Intent intent) {
        // A missing extra gives null, which marks a live stream.
        mProgram = intent.getParcelableExtra(ApiService.EXTRA_PROGRAM);
        // setMediaItem drops the previous item, so each call switches streams; prepare and
        // setPlayWhenReady(true) start it.
        mPlayer.setMediaItem(MediaItem.fromUri(intent.getData()));
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);

        IMetaProvider meta = ProgramDetailFragment.getActiveMetaProducer();
        // A catch-up shows only its programme title; live shows "channel: programme on air", for
        // example "News 24: <title>", or just the channel name when nothing is on air.
        if (mProgram != null) {
            mTitleView.setText(mProgram.title);
        } else if (meta != null) {
            ChannelMeta channel = meta.getChannelMeta();
            ProgramMeta current = meta.getCurrentProgramMeta();
            mTitleView.setText(current != null ? channel.name + ": " + current.title : channel.name);
        }
        // Unchecked when no guide page is open.
        mFavoriteView.setChecked(meta != null && meta.isFavoriteChannel());
    }

    @Override
    public void onClick(View view) {
        IMetaProvider meta = ProgramDetailFragment.getActiveMetaProducer();
        // Without an open guide page there is no session id or channel, so the click sends
        // nothing.
        if (meta == null) return;
        int id = view.getId();
        if (id == R.id.action_favorite) {
            // The toggle has already flipped: checked asks to add the channel.
            if (mFavoriteView.isChecked()) {
                ApiService.addFavorite(this, meta.getSid(), meta.getChannelMeta());
            } else {
                ApiService.remFavorite(this, meta.getSid(), meta.getChannelMeta());
            }
        } else {
            // For live there is no catch-up programme, so the neighbours are taken around the
            // programme on air.
            ProgramMeta playing = mProgram != null ? mProgram : meta.getCurrentProgramMeta();
            ProgramMeta neighbour = id == R.id.action_prev
                    ? meta.getPrevProgram(playing) : meta.getNextProgram(playing);
            // Null when the page holds no neighbour, for example before its day's first programme
            // or for a programme it does not hold.
            if (neighbour != null) {
                // sPin stays null until a PIN has been typed.
                ApiService.playCatchup(this, meta.getSid(), neighbour, sPin);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's decoders and network resources once the screen is gone.
        mPlayer.release();
    }
}
