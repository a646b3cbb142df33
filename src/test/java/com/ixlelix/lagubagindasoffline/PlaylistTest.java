/*
 * Drives the playlist screen under Robolectric while recording what the playlist manager does
 * behind it. setUp registers a shared-preference listener that records each status the manager
 * stores, and a local broadcast receiver that records each manager broadcast as "ACTION" or
 * "ACTION:STATUS". deliver() stands in for the system: it runs the main looper, hands each intent
 * started for the manager to a freshly built manager, and keeps every other started intent in
 * otherServices. The last three tests call Playlist directly for its next/previous rules, its
 * saved file and its expander. setUp clears the shared broadcast manager before registering, and
 * tearDown destroys the screen and stops services before unregistering.
 */
package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist through the screen and the playlist manager's intents, and the rules of its play
 * order and saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Name of the file the manager saves the bundled playlist to and loads it from; the first test
     * also reads it directly through PlaylistFile.
     */
    private static final String FILE = "Audio498501_playlist.json";
    // A file of the test's own, for the file format's rules
    private static final String OWN_FILE = "test_playlist.json";
    /**
     * Prefix of the manager's action and broadcast names, and also the name of the shared
     * preferences its status is written to.
     */
    private static final String MANAGER = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager";
    /**
     * Prefix of every extra the manager's intents carry, such as FILENAME, MAX_AGE_MILLISECS and
     * STATUS.
     */
    private static final String EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.";
    /**
     * The bundled playlist's titles in row order, as rowTitles() must read them back.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Rain", "River Song", "Night Lights", "Evening Wind", "Radio Lagu");
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.TRACK_COMPLETED;

    private final Application app = RuntimeEnvironment.getApplication();
    // Each status the manager stores, and each broadcast it sends ("ACTION" or "ACTION:STATUS")
    private final List<String> statuses = new ArrayList<>();
    /**
     * Kept in the order received, so the tests can compare whole sequences.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Intents started for services other than the playlist manager, such as the player's PLAY,
     * collected by deliver() for the tests to inspect.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Fires on every changed key and records that key's new value, which the tests read as the
     * sequence of manager statuses.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = (prefs, key) -> statuses.add(prefs.getString(key, null));
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the part after the last dot, so ".broadcast.PLAYLIST_NOT_LOADED" with
            // status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            broadcasts.add(status != null ? action + ":" + status : action);
        }
    };
    /**
     * Set only by open(); stays null in tests that never open the screen, and tearDown skips
     * those.
     */
    private ActivityController<Audio498501> controller;
    private Audio498501 activity;

    @Before
    public void setUp() throws ReflectiveOperationException
    {
        // The manager's current playlist is set through a static method, so it is cleared here
        // before each test.
        Audio498501_PlaylistManager.setCurrentPlaylist(null);
        // Must run before the receiver is registered below: it drops the shared instance, and
        // registering afterwards puts the receiver on the fresh one.
        forgetLeakedReceivers();
        // Readies Start's cache and player for this application; stopServices destroys them again.
        Start.hostBoundServices(app);
        // Registered before any screen opens, so the very first stored status, LOADING, is
        // captured.
        app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + ".broadcast." + action);
        // An intent's categories must all be listed in a filter to match, so this lets broadcasts
        // carrying DEFAULT reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The broadcast manager outlives the test: no receiver of this one may stay registered
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        // Services are stopped before the receiver goes, so broadcasts they send while stopping
        // still find it.
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(statusListener);
    }

    @Test
    public void firstStartExpandsAndSavesALaterStartLoadsAndAStaleFileIsExpandedAgain() throws Exception
    {
        // No saved file yet: the bundled playlist is expanded and saved
        open();
        // No file exists yet, so loading ends NOT_FOUND and the manager falls through to expanding
        // and then saving.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, rowTitles());
        Playlist shown = adapter().playlist;
        assertEquals("Audio498501/playlist_935131_636870_498501", shown.folder);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // A timestamp within the last minute proves the file was written during this run, not left
        // from an earlier one.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        assertSamePlaylist(shown, new Playlist(file, app));

        // Closing saves it again; a later start loads the saved file while it is younger than a day
        controller.pause().stop().destroy();
        // Destroying the screen starts a save, which only runs when deliver() hands it to a
        // manager.
        deliver();
        // Indexes 6 and 7 are the two statuses after the six of the first start.
        assertEquals(Arrays.asList("SAVING", "SAVED"), statuses.subList(6, 8));
        statuses.clear();
        broadcasts.clear();
        open();
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, rowTitles());

        // Older than the asked age: the screen has it expanded again
        broadcasts.clear();
        // The file was saved at least a moment ago; sleeping 5 ms makes its age surely exceed the
        // 1 ms maximum asked below.
        Thread.sleep(5);
        app.startService(load(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        deliver();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void cancelAndErrorsCarryTheirStatus() throws IOException
    {
        // A CANCEL reaches the manager's running instance: its load ends cancelled
        IntentServiceController<Audio498501_PlaylistManager> manager = Robolectric.buildIntentService(Audio498501_PlaylistManager.class).create();
        // Passed through onStartCommand, the entry a running service receives each new start on,
        // before that instance handles the LOAD.
        manager.get().onStartCommand(command("CANCEL"), 0, 1);
        // No saved file exists in this test, so the statuses show NOT_FOUND before the load ends
        // CANCELLED_LOADING.
        manager.get().onHandleIntent(load(FILE));
        manager.destroy();

        // Nothing to expand, nowhere to save, a file that is not a playlist
        app.startService(command("EXPAND"));
        deliver();
        Audio498501_PlaylistManager.setCurrentPlaylist(build("A"));
        // A playlist is set first, so the save's failure comes from the intent, which carries no
        // FILENAME extra.
        app.startService(command("SAVE"));
        deliver();
        // Valid JSON whose "tracks" is a number, so it is the playlist content, not the JSON
        // syntax, that fails.
        writeFile("{\"tracks\": 3}");
        app.startService(load(OWN_FILE));
        deliver();
        // A failed LOAD is reported as PLAYLIST_NOT_LOADED, like NOT_FOUND and STALE, while the
        // cancel, expand and save failures come as ERROR.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "CANCELLED_LOADING", "EXPANDING", "ERROR_EXPANDING", "SAVING", "ERROR_SAVING", "LOADING", "ERROR_LOADING"), statuses);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheItem()
    {
        open();
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner turns on the item until the expansion ends
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The expansion runs only inside deliver(), so until then the spinner is still on.
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void rowTapPlaysThatTrackAndLongPressOffersShare()
    {
        open();
        row(2).performClick();
        deliver();
        // The most recent non-manager intent is the one the row tap started for the player.
        Intent play = otherServices.get(otherServices.size() - 1);
        assertEquals("com.ixlelix.lagubagindasoffline.audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra("com.ixlelix.lagubagindasoffline.extra.TRACK_INDEX", -1));
        assertEquals(2, adapter().playlist.getCurrentIndex());

        // The marker shows on the current track while it plays or is paused
        adapter().playlist.playerState = AudioService.PlayerState.Paused;
        Intent state = new Intent("com.ixlelix.lagubagindasoffline.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(state.putExtra("com.ixlelix.lagubagindasoffline.extra.STATE", "Paused"));
        deliver();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_playing).getVisibility());

        // A long press opens the row's context menu; its share sends the track's text
        assertTrue(row(1).performLongClick());
        // The long press only posts the context dialog; idling the main looper lets it show before
        // it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("River Song", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        // The share item is found by its text, so the test does not depend on where it sits in the
        // menu.
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItemAtPosition(i).toString().equals(app.getString(R.string.audio_context_menu_share)))
                shadowOf(menu).clickOnItem(i);
        }
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to " followed by the track's title.
        assertEquals("Listening to River Song", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void prevAndNextMoveTheListWhileAnotherPlaylistPlays()
    {
        Playlist other = build("X");
        other.id = "another playlist";
        // The player holds a playlist with a different id, so the screen's prev and next buttons
        // must move only the shown list.
        Start.player.setPlaylist(other);
        open();

        click(R.id.next);
        click(R.id.next);
        assertEquals(1, adapter().playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, adapter().playlist.getCurrentIndex());
        // No started intent may be a player NEXT or PREVIOUS; String.valueOf keeps an intent
        // without an action from failing the match.
        for (Intent intent : otherServices)
            assertFalse(intent.getAction(), String.valueOf(intent.getAction()).matches(".*action\\.(NEXT|PREVIOUS)"));
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveReopening()
    {
        open();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Two repeat clicks bring the starting mode to ALL_TRACKS, the value checked after
        // reopening.
        click(R.id.indicator_repeat);
        // The app is closed: the screen and its services are gone
        controller.pause().stop().destroy();
        stopServices();
        // The old player and cache are destroyed and new ones hosted, so the reopened screen
        // cannot get the modes from the old player.
        Start.hostBoundServices(app);

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, adapter().playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, adapter().playlist.repeatMode);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleRules()
    {
        Playlist list = build("A", "B", "C");

        // OFF: nothing after the last, nothing before the first; the current track stays
        list.setCurrentIndex(2);
        // With || both calls run only when the first returns false; each must then be refused at
        // the last track.
        assertFalse(list.moveToNext(COMPLETED) || list.moveToNext(MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());

        // ONE_TRACK: a completed track repeats; a manual next moves on but doesn't wrap
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Track 0 completed under ONE_TRACK plays again, while a manual next from 0 moves to 1.
        assertEquals(0, next(list, COMPLETED));
        assertEquals(1, next(list, MANUAL));
        list.setCurrentIndex(2);
        assertFalse(list.moveToNext(MANUAL));

        // ALL_TRACKS wraps both ways
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2, the refused manual next above left it there; a completed next wraps to 0,
        // and previous from 0 wraps back to 2.
        assertEquals(0, next(list, COMPLETED));
        assertEquals(2, previous(list));

        // SHUFFLE follows the shuffled order, wrapping at its ends
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled order 1, 2, 0: from 1 next gives 2, then 0, then wraps to 1; previous from 1,
        // the first in the order, wraps to 0, the last.
        list.shuffledTracks = new ArrayList<>(Arrays.asList(1, 2, 0));
        list.setCurrentIndex(1);
        assertEquals(2, next(list, MANUAL));
        assertEquals(0, next(list, MANUAL));
        assertEquals(1, next(list, COMPLETED));
        assertEquals(0, previous(list));
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Index 0 is last in the shuffled order, so with OFF there is no next; index 1 is first,
        // so there is no previous.
        assertFalse(list.moveToNext(COMPLETED));
        list.setCurrentIndex(1);
        assertFalse(list.moveToPrevious());
    }

    @Test
    public void playlistFileRoundTripsAndRejectsBadData() throws Exception
    {
        Playlist list = build("A", "B");
        list.tracks.get(0).album = "Album";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.shuffledTracks = new ArrayList<>(Arrays.asList(1, 0));
        list.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(OWN_FILE, Context.MODE_PRIVATE)))
        {
            // Written straight through PlaylistFile.write, so the read below tests the load path
            // against the writer's own format.
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, OWN_FILE);
        Playlist read = new Playlist(file, app);
        assertSamePlaylist(list, read);
        assertEquals("Album", read.getTrack(0).album);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);

        // A shuffled order that isn't a permutation of the tracks is bad data
        JSONObject json = new JSONObject(readFile());
        // Keeps the right length but repeats 1 and lacks 0, so only the permutation rule can
        // reject it.
        writeFile(json.put("shuffledTracks", new JSONArray(Arrays.asList(1, 1))).toString());
        try
        {
            new Playlist.PlaylistFile().load(app, OWN_FILE);
            fail("bad shuffled order loaded");
        }
        catch (IOException expected)
        {
        }

        // An unknown track type fails an expansion; a cancelled one gives no playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The fourth array holds the track types; "tape" is not a known one, so the expansion
        // fails and yields no playlist.
        assertNull(expander.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"tape"}).toPlaylist());
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
        expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelled before expand is called, so it must give up rather than build a playlist.
        expander.cancel();
        assertNull(expander.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).toPlaylist());
        assertTrue(expander.isCancelled());
    }

    /**
     * The broadcast manager is a static of the support library that outlives each test: screens
     * other tests left started would still answer this test's manager broadcasts.
     */
    private static void forgetLeakedReceivers() throws ReflectiveOperationException
    {
        // The support library keeps its singleton in this static field; nulling it makes the next
        // getInstance build a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void stopServices()
    {
        // The cache is only destroyed when its map exists; the player is destroyed in every case.
        if (Start.cache.cacheMap != null)
            Start.cache.onDestroy();
        Start.player.onDestroy();
    }

    /** A playlist of asset tracks with these titles, in the bundled tracks' folder. */
    private Playlist build(String... titles)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio498501/playlist_935131_636870_498501";
        builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
        String[] types = new String[titles.length];
        Arrays.fill(types, "asset");
        // The third array is left all null; every track is of type "asset".
        builder.setTracks(titles, titles, new String[titles.length], types);
        return builder.build();
    }

    private Intent command(String action)
    {
        // Names the manager class explicitly, so deliver() can tell its intents from all others by
        // component.
        return new Intent(MANAGER + ".action." + action, null, app, Audio498501_PlaylistManager.class);
    }

    private Intent load(String file)
    {
        // 86400000 ms is 24 hours, the one-day limit within which a saved file counts as fresh.
        return command("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private String readFile() throws IOException
    {
        // getFileStreamPath points to the same private files folder that openFileOutput writes
        // into.
        return new String(Files.readAllBytes(app.getFileStreamPath(OWN_FILE).toPath()), StandardCharsets.UTF_8);
    }

    private void writeFile(String text) throws IOException
    {
        Files.write(app.getFileStreamPath(OWN_FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void open()
    {
        // setup() takes the screen through create, start and resume, and deliver() then runs the
        // load it starts.
        controller = Robolectric.buildActivity(Audio498501.class).setup();
        activity = controller.get();
        deliver();
    }

    /**
     * Runs the main looper, and each intent started for the playlist manager on a new manager as
     * the system would; other started intents are kept.
     */
    private void deliver()
    {
        // Idling first lets main-thread callbacks queue the intents they start before the loop
        // drains them.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Audio498501_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio498501_PlaylistManager.class, intent).create().handleIntent().destroy();
            else
                otherServices.add(intent);
            // Idled after each intent because the manager's broadcasts can make the screen start
            // more intents, such as an expansion after PLAYLIST_NOT_LOADED, which this loop then
            // picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        deliver();
    }

    private PlaylistAdapter adapter()
    {
        return (PlaylistAdapter) activity.<RecyclerView>findViewById(R.id.recycler).getAdapter();
    }

    private View row(int position)
    {
        // Only rows the RecyclerView has laid out have a holder; any other position yields null.
        return activity.<RecyclerView>findViewById(R.id.recycler).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles()
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static int next(Playlist list, Playlist.AdvanceReason reason)
    {
        // Asserting success first guarantees the returned index is the one the move produced.
        assertTrue(list.moveToNext(reason));
        return list.getCurrentIndex();
    }

    private static int previous(Playlist list)
    {
        assertTrue(list.moveToPrevious());
        return list.getCurrentIndex();
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual)
    {
        assertTrue(expected.isSamePlaylist(actual));
        assertEquals(expected.folder, actual.folder);
        assertEquals(expected.tracks, actual.tracks);
        assertEquals(expected.shuffledTracks, actual.shuffledTracks);
        assertEquals(expected.shuffleMode, actual.shuffleMode);
    }
}
