/*
 * Tests playback started from the guide: live play of a channel, a channel behind a PIN, catch-up
 * of a finished programme, previous and next with the remembered PIN, and the favourite toggle.
 * Helpers read the top activity as the player, the EXTRA_PROGRAM of its current intent, the
 * address held by its private ExoPlayer, and the title it shows. Each test opens a guide through
 * AppTest first and polls with device.runUntil until the expected state appears.
 */
package com.bravedex.odtv;

import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravedex.odtv.apimeta.ProgramMeta;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayerTest extends AppTest {

    private PlayerActivity player() {
        // Null until the player is the top screen, so waits can poll it.
        return device.top() instanceof PlayerActivity ? (PlayerActivity) device.top() : null;
    }

    private ProgramMeta playing() {
        return player().getIntent().getParcelableExtra(ApiService.EXTRA_PROGRAM);
    }

    /** The address that the player's ExoPlayer holds. */
    private Uri playerAddress() throws Exception {
        // mPlayer is private, so it is read by reflection; renaming that field breaks this helper.
        Field field = PlayerActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        // The uri of playbackProperties is the address passed to MediaItem.fromUri.
        return ((SimpleExoPlayer) field.get(player())).getCurrentMediaItem().playbackProperties.uri;
    }

    private String title() {
        return ((TextView) player().findViewById(R.id.player_title)).getText().toString();
    }

    /** The PIN dialog: the guide shows it over the screen, a day page over the guide. */
    private PinDialogFragment pinDialog() {
        String tag = PinDialogFragment.class.getSimpleName();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
        Fragment guide = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Looks in the activity's fragment manager first, then in the guide's child manager.
        return (PinDialogFragment) (dialog != null ? dialog : guide.getChildFragmentManager().findFragmentByTag(tag));
    }

    private void typePin(String pin) throws Exception {
        assertTrue(device.runUntil(() -> pinDialog() != null, 10));
        PinDialogFragment dialog = pinDialog();
        EditText field = dialog.getView().findViewById(R.id.editText);
        field.setText(pin);
        // IME_ACTION_DONE submits the PIN as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Shows yesterday's page of the open guide, where every programme has ended. */
    private RecyclerView yesterday() throws Exception {
        ViewPager pager = main.findViewById(R.id.item_pager);
        // Page 2 is the day before today's page 3; false skips the scroll animation.
        pager.setCurrentItem(2, false);
        // More than two rows means position 1 has a programme on each side, which the previous and
        // next test needs.
        assertTrue(device.runUntil(() -> rows(page(2)) > 2, 30));
        RecyclerView list = page(2).getView().findViewById(R.id.item_list);
        // Waits until the row at position 1 has been laid out, so it can be clicked.
        assertTrue(device.runUntil(() -> list.findViewHolderForAdapterPosition(1) != null, 10));
        return list;
    }

    @Test
    public void playButtonPlaysTheChannelLive() throws Exception {
        openGuide(0);
        ProgramMeta onAir = page(3).getCurrentProgramMeta();
        main.findViewById(R.id.action_play_channel).performClick();

        assertTrue(device.runUntil(() -> player() != null, 30));
        // Channel position 0 plays live stream 1 from the server.
        assertEquals(Uri.parse(server + "/stream/live/1.ts"), playerAddress());
        // Live playback carries no programme extra.
        assertNull(playing());
        assertEquals("News 24: " + onAir.title, title());
    }

    @Test
    public void protectedChannelPlaysAfterTheRightPin() throws Exception {
        openGuide(2);
        main.findViewById(R.id.action_play_channel).performClick();
        // "0000" is not the account's PIN.
        typePin("0000");
        assertTrue(device.runUntil(() -> "Wrong pin".equals(ShadowToast.getTextOfLatestToast()), 30));
        // Waits a little longer, so a player that starts late would still be caught by the next
        // assert.
        device.runUntil(() -> false, 1);
        assertNull(player());

        main.findViewById(R.id.action_play_channel).performClick();
        typePin(PIN);
        assertTrue(device.runUntil(() -> player() != null, 30));
        // Channel position 2 is the protected one and plays live stream 3.
        assertEquals(Uri.parse(server + "/stream/live/3.ts"), playerAddress());
    }

    @Test
    public void tappingAFinishedProgrammePlaysItAsCatchup() throws Exception {
        openGuide(0);
        RecyclerView list = yesterday();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        ProgramMeta programme = (ProgramMeta) row.itemView.getTag();
        row.itemView.performClick();

        assertTrue(device.runUntil(() -> player() != null, 30));
        assertEquals(programme, playing());
        // Catch-up addresses are built from the programme id.
        assertEquals(Uri.parse(server + "/stream/catchup/" + programme.id + ".ts"), playerAddress());
        assertEquals(programme.title, title());
    }

    @Test
    public void previousAndNextPlayTheNeighbouringProgrammesWithTheRememberedPin() throws Exception {
        // The protected channel again, so the first catch-up asks for the PIN and previous and
        // next must reuse the remembered one.
        openGuide(2);
        RecyclerView list = yesterday();
        ProgramMeta programme = (ProgramMeta) list.findViewHolderForAdapterPosition(1).itemView.getTag();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        typePin(PIN);
        assertTrue(device.runUntil(() -> player() != null && programme.equals(playing()), 30));

        // Taken from the same day page that the player's previous button reads.
        ProgramMeta previous = page(2).getPrevProgram(programme);
        player().findViewById(R.id.action_prev).performClick();
        assertTrue(device.runUntil(() -> previous.equals(playing()), 30));
        assertEquals(previous.title, title());

        // Next from the previous programme returns to the one first played, with the same catch-up
        // address.
        player().findViewById(R.id.action_next).performClick();
        assertTrue(device.runUntil(() -> programme.equals(playing()), 30));
        assertEquals(Uri.parse(server + "/stream/catchup/" + programme.id + ".ts"), playerAddress());
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheChannel() throws Exception {
        openGuide(0);
        main.findViewById(R.id.action_play_channel).performClick();
        assertTrue(device.runUntil(() -> player() != null, 30));
        TextView favorite = player().findViewById(R.id.action_favorite);
        // Channel "1" is not a favourite in the server's data, so the toggle starts unchecked.
        assertFalse(((android.widget.Checkable) favorite).isChecked());

        favorite.performClick();
        // The toggle sends an add request, and the wait ends once the favourites list contains
        // "1".
        assertTrue(device.runUntil(() -> MainActivity.getFavorites().contains("1"), 30));
        favorite.performClick();
        assertTrue(device.runUntil(() -> !MainActivity.getFavorites().contains("1"), 30));
    }
}
