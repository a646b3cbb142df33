/*
 * Drives the player screen and AudioService together under Robolectric. Each test opens the screen
 * and acts through row taps, view clicks, menu items or direct onStartCommand calls. deliver then
 * hands the started-service intents to the bound service. The test checks the ShadowMediaPlayer,
 * the service state and the screen's text. setUp gives every bundled track a known duration and
 * keeps each newly created player's shadow in lastPlayer, so a test can tell a fresh player from a
 * resumed one. tearDown destroys the screen before the service.
 */
package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the screen: AudioService on Robolectric's MediaPlayer, which is given the
 * bundled tracks' media info as a device's decoder would have it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Asset folder of the bundled playlist: source opens track files under it, and the
     * download-play test builds its playlist with this path.
     */
    private static final String FOLDER = "Audio498501/playlist_935131_636870_498501";
    private static final String EXTRA = "com.ixlelix.lagubagindasoffline.extra.";
    /**
     * One duration in milliseconds per bundled track, by row index; for example 62000 for row 1 is
     * the 1:02 the total-time label shows, and finishTrack runs the looper 100 ms past the value.
     */
    private static final int[] DURATIONS = {61000, 62000, 63000, 64000, 65000};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; it stays null
     * when no player was made, which the download-play test relies on.
     */
    private ShadowMediaPlayer lastPlayer;
    private ActivityController<Audio498501> screen;
    private Audio498501 activity;

    @Before
    public void setUp() throws IOException
    {
        // An asset's descriptor is known by its offset in the package, so each track has its own
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Media info is keyed by the same DataSource that source builds, so each track's player
        // finds its own duration.
        for (int i = 0; i < DURATIONS.length; i++)
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);

        // Start.hostBoundServices prepares the bound services that the screen's bindService
        // receives; Start.player is kept here so tests can call it directly.
        Start.hostBoundServices(app);
        service = Start.player;
    }

    /**
     * The screen's receivers sit in LocalBroadcastManager's single instance, which outlives a
     * test: the screen is stopped so later tests don't reach it.
     */
    @After
    public void tearDown()
    {
        if (screen != null)
            screen.pause().stop().destroy();
        // The service goes after the screen, and the main looper is then idled to run whatever is
        // still queued.
        service.onDestroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void controlsPlayPauseResumeSkipSeekAndStop() throws IOException
    {
        open(null);
        tapRow(1);
        // Row 1 is the second track, and its data source must carry that track's own asset offset.
        assertEquals(source(1), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertEquals("River Song", text(R.id.track_title));
        assertEquals("1:02", text(R.id.time_total));
        assertShowing(R.id.pause, R.id.play);

        // Pause shows play and blinks the time
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShowing(R.id.play, R.id.pause);
        // The blink toggles visibility on a timer: up to ten 300 ms steps, 3 s in all, are allowed
        // for the time to be seen hidden once.
        boolean hidden = false;
        for (int i = 0; i < 10 && !hidden; i++)
        {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            hidden = activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks while paused", hidden);

        // Play resumes the same player where it was
        ShadowMediaPlayer paused = lastPlayer;
        click(R.id.play);
        // assertSame shows that play resumed the paused player instead of creating a new one.
        assertSame(paused, lastPlayer);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
        assertShowing(R.id.pause, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(source(2), lastPlayer.getDataSource());
        assertEquals("Night Lights", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(source(1), lastPlayer.getDataSource());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // A drag on the seek bar seeks the player
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true marks this as the user's drag; 30000 ms lies inside track 1's 62000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        deliver();
        assertNear(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // The options menu's stop resets the controls
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position, while the label shows 0:00.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertShowing(R.id.play, R.id.pause);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void finishedTrackAdvancesPerRepeatModeAndShuffledOrder() throws IOException
    {
        open(null);

        // OFF: the last track stops at its end
        tapRow(4);
        // Track 4 is the last row, so with repeat off its end stops playback instead of wrapping.
        finishTrack(4);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));

        // ONE_TRACK: the finished track starts over
        click(R.id.indicator_repeat);
        // One click moved repeat from OFF to ONE_TRACK, so the track tapped next is the one that
        // repeats.
        tapRow(1);
        ShadowMediaPlayer first = lastPlayer;
        finishTrack(1);
        // Starting the track over creates a new player on the same source: the shadow differs
        // while the data source matches.
        assertNotSame(first, lastPlayer);
        assertEquals(source(1), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: the last track wraps to the first
        click(R.id.indicator_repeat);
        tapRow(4);
        finishTrack(4);
        assertEquals(source(0), lastPlayer.getDataSource());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Shuffle: the shuffled order is followed, not the list's
        click(R.id.indicator_shuffle);
        // The shuffled order is set by hand so the next tracks are known: from track 0 it goes to
        // 2, then to 1.
        service.getPlaylist().shuffledTracks = new ArrayList<>(Arrays.asList(0, 2, 1, 4, 3));
        tapRow(0);
        finishTrack(0);
        assertEquals(source(2), lastPlayer.getDataSource());
        finishTrack(2);
        assertEquals(source(1), lastPlayer.getDataSource());
        assertEquals("River Song", text(R.id.track_title));
    }

    @Test
    public void shareNamesThePlayingTrackAndErrorsShowInTheTitle() throws IOException
    {
        open(null);
        tapRow(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to River Song", share.getStringExtra(Intent.EXTRA_TEXT));

        // A track the decoder can't open ends in ERROR, whose message the title shows
        ShadowMediaPlayer.addException(source(0), new IOException("unsupported"));
        // addException makes opening source 0 throw, so tapping that row leaves the service
        // stopped and the title holds the error text.
        tapRow(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Rain", text(R.id.track_title));

        // So does an ERROR broadcast from the service
        Intent error = new Intent("com.ixlelix.lagubagindasoffline.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA + "ERROR_MESSAGE", "No network");
        // LocalBroadcastManager only queues delivery to the main thread, so the title is read
        // after deliver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        deliver();
        assertEquals("No network", text(R.id.track_title));
    }

    @Test
    public void launchExtraAutoPlayTrackPlaysThatTrack() throws IOException
    {
        // The AutoPlayTrack extra in the launch intent starts track 2 with no tap.
        open(new Intent(app, Audio498501.class).putExtra("AutoPlayTrack", 2));
        assertEquals(source(2), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertEquals("Night Lights", text(R.id.track_title));
    }

    @Test
    public void downloadPlayWaitsForItsPlaylistFromTheManager() throws IOException
    {
        // Builds the same playlist the manager would load from the bundled resources, so its id is
        // the one the play intent names.
        Resources res = app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = FOLDER;
        builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
        builder.setTracks(res.getStringArray(R.array.Audio498501_track_files), res.getStringArray(R.array.Audio498501_track_titles), res.getStringArray(R.array.Audio498501_track_descriptions), res.getStringArray(R.array.Audio498501_track_types));
        Playlist loaded = builder.build();
        String prefix = Audio498501_PlaylistManager.getActionPrefix();

        // The manager can't load it: the request is dropped with an error
        service.onStartCommand(downloadPlay(loaded.id, prefix), 0, 0);
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        Intent notLoaded = new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // PLAYLIST_NOT_LOADED drops the waiting request, so the onPlaylistLoaded that follows
        // finds nothing to serve: no player is made and the service keeps no playlist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        ShadowLooper.idleMainLooper();
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertNull(lastPlayer);
        assertNull(service.getPlaylist());

        // Loaded: the track plays from the handed-over playlist (screens still open elsewhere
        // may have asked for an expansion meanwhile)
        while (shadowOf(app).getNextStartedService() != null)
            ;
        // The loop above drained the queued starts, so the next getNextStartedService is this
        // request's own LOAD.
        service.onStartCommand(downloadPlay(loaded.id, prefix), 0, 0);
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        // onPlaylistLoaded is static; the waiting service takes this very instance, as assertSame
        // checks, and plays track 1 from it.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertEquals(source(1), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, loaded.playerState);
    }

    @Test
    public void cachedLinkPlaysItsFileAndResumesWhereTheCacheSaysOnlyWhenAsked() throws IOException
    {
        // The url serves only as the cache key: the player must open the file that the map ties to
        // it.
        String url = "http://127.0.0.1:9/song.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        File file = new File(map.getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        // Three bytes are enough, since the shadow player takes its duration from the media info
        // registered below, not from the file.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        map.setPath(url, file.getPath());
        map.setFlag(url, true);
        // A saved position of 20000 ms, which the first play resumes from because
        // setResumeWhenReady is true.
        map.setProgress(url, 20000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The map is registered under the cache file name so the service finds it; the finally
        // block clears it so later tests start without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        try
        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.path = "links";
            builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
            builder.setTracks(new String[] {url}, new String[] {"Song"}, new String[] {""}, new String[] {"link"});
            service.setPlaylist(builder.build());
            service.setResumeWhenReady(true);
            Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0);
            service.onStartCommand(play, 0, 0);
            ShadowLooper.idleMainLooper();
            assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
            assertNear(20000, service.getCurrentPosition());

            // Pause saves the position; after a stop, play starts over unless asked to resume
            service.seekTo(45000);
            ShadowLooper.idleMainLooper();
            // Pause writes the current position, about 45000 ms after the seek, into the map's
            // item.
            service.onStartCommand(new Intent(service.getPauseAction()), 0, 0);
            assertNear(45000, map.getItem(url).progress);
            service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
            // The same play intent after a stop starts near 0, even though 45000 was saved.
            service.onStartCommand(play, 0, 0);
            ShadowLooper.idleMainLooper();
            assertNear(0, service.getCurrentPosition());
            assertTrue(service.isPlaying());
        }
        finally
        {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    /**
     * A play intent for track 1 of the named playlist, carrying the manager's prefix and a
     * PendingIntent that would start the manager's load of the playlist json; FLAG_IMMUTABLE is
     * given because recent SDKs require a mutability flag.
     */
    private Intent downloadPlay(String playlistId, String prefix)
    {
        Intent load = Audio498501_PlaylistManager.createLoadIntent(app, "Audio498501_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", prefix);
        play.putExtra(EXTRA + "TITLE", "River Song");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    /**
     * The DataSource the player sees for a track: the url itself for http entries, otherwise
     * "asset@" plus the asset's start offset, matching the transform set in setUp.
     */
    private DataSource source(int track) throws IOException
    {
        String file = app.getResources().getStringArray(R.array.Audio498501_track_files)[track];
        if (file.startsWith("http"))
            return DataSource.toDataSource(file);
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file))
        {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private void open(Intent intent)
    {
        // setup takes the screen through create, start and resume, and deliver then passes on the
        // service starts this made.
        screen = Robolectric.buildActivity(Audio498501.class, intent).setup();
        activity = screen.get();
        deliver();
    }

    private void deliver()
    {
        Start.runStartedServices(app);
    }

    private void tapRow(int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void finishTrack(int track)
    {
        // Runs the main looper 100 ms past the track's duration so the shadow player reaches its
        // end and completion fires, then delivers the starts that follow.
        ShadowLooper.idleMainLooper(DURATIONS[track] + 100, TimeUnit.MILLISECONDS);
        deliver();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertNear(int expected, int actual)
    {
        // Accepts values from expected up to expected plus 999, because the player may have run on
        // a little: for 30000, 30500 passes, while 29999 and 31000 fail.
        assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 1000);
    }

    private void assertShowing(int shown, int gone)
    {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        // The hidden control must be GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(gone).getVisibility());
    }
}
