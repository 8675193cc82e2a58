/*
 * Robolectric tests that launch the player activity through Host after seeding its shared
 * preferences with shuffle and repeat modes, then check the first screen and the options menu. The
 * first test checks the toolbar title, one row per entry of the track title and description
 * arrays, the idle time and play controls, and the tint of the mode indicators. The second test
 * clicks menu items and checks the toast, started activity and started service they produce, then
 * saves a playlist and relaunches to see the refresh item appear.
 */
package com.drarivex.rnaitsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static String text(final Audio555639 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void storeModes(final Context context, final String shuffle, final String repeat) {
        // commit() writes synchronously, so the stored modes are in place before the activity is
        // launched.
        context.getSharedPreferences("com.drarivex.rnaitsong.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", shuffle).putString("REPEAT_MODE", repeat).commit();
    }

    @Test
    public void playerScreenOpensWithTheTrackRowsAndIdleControls() {
        Host host = new Host();
        storeModes(host.app, "SHUFFLE", "ONE_TRACK");
        Audio555639 activity = host.launch();

        assertEquals(activity.getString(R.string.Audio555639_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio555639_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio555639_track_descriptions);
        assertEquals(titles.length, activity.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition only finds rows that are laid out, so this loop
            // needs every track row to fit on the launched screen; otherwise it returns null and
            // the test fails.
            View row = activity.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // Stored SHUFFLE and ONE_TRACK: both indicators active, in the toolbar theme's text colour.
        int themeText = ThemeUtil.getTextColor(ThemeUtil.resolveTheme(activity,
                ThemeUtil.getAttrResourceId(activity, R.attr.toolbar_theme)));
        // PorterDuffColorFilter equality compares colour and mode, so each indicator's filter must
        // be SRC_IN with exactly the theme text colour.
        PorterDuffColorFilter active = new PorterDuffColorFilter(themeText, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        // ONE_TRACK repeat shows the repeat-one drawable; shadowOf reads back which resource the
        // drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor(), themeText);
    }

    @Test
    public void optionsMenuOffersItsActionsWithTheStoredModesChecked() throws Exception {
        Host host = new Host();
        storeModes(host.app, "SEQUENTIAL", "ALL_TRACKS");
        Audio555639 activity = host.launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Without a saved playlist file the refresh item is absent.
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No track is playing yet, so going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop is sent as a STOP intent to a started service, which is read from the application's
        // shadow.
        assertEquals("com.drarivex.rnaitsong.audio.action.STOP", shadowOf(host.app).getNextStartedService().getAction());

        // With a saved playlist the refresh item is offered.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.key = "Audio555639/playlist_998484_683406_555639";
        builder.setTracks(new String[]{"track1.wav"}, new String[]{"Morning"}, new String[]{""}, new String[]{"asset"});
        new Playlist.Storage(builder.build()).save(activity, "Audio555639_playlist.json");
        // A fresh Host launches a new activity, which finds the playlist file saved above.
        Audio555639 again = new Host().launch();
        assertNotNull(shadowOf(again).getOptionsMenu().findItem(R.id.refresh));
    }
}
