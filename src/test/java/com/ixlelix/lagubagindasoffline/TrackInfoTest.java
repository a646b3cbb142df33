/*
 * Tests the track info dialog that the song list's long-press menu opens: for bundled files, for a
 * web link served by WebHost, and for a live stream whose status page WebHost provides. open hosts
 * the bound services, builds the screen and runs its started services, while tearDown stops the
 * host, destroys the screen and services and resets the static state they share across tests.
 * choose, await and idle drive the menu and the background fetch from the test thread; showInfo
 * chains them and returns the shown dialog. The last test calls the fetch task's doInBackground
 * directly on hand-built ID3 files.
 */
package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import webhost.WebHost;

/** The track info dialog of the bundled tracks, through the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] files = app.getResources().getStringArray(R.array.Audio498501_track_files);
    /**
     * Entries 3 and 4 both point at the local host. WebHost is started on the port of entry 3, so
     * the stream tests need entry 4 to use the same port.
     */
    private final int port = Uri.parse(files[3]).getPort();
    /**
     * Stays null when a test never called open, so tearDown then skips the screen and service
     * cleanup.
     */
    private ActivityController<Audio498501> controller;
    private WebHost host;

    @After
    public void tearDown()
    {
        // Stopping the host frees its port, so the next test can bind the same one.
        if (host != null)
            host.stop();
        if (controller == null)
            return;
        // The screen's and bound services' receivers sit in LocalBroadcastManager's instance, which outlives a test
        controller.pause().stop().destroy();
        // Destroys the statically held services and drops them, so the next test's
        // hostBoundServices creates fresh ones.
        Start.player.onDestroy();
        Start.cache.onDestroy();
        Start.player = null;
        Start.cache = null;
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio498501_PlaylistManager.setCurrentPlaylist(null);
        // Runs what the destroy calls posted to the main thread.
        idle();
    }

    /** Opens the screen, whose playlist manager expands the bundled playlist. */
    private Audio498501 open() throws Exception
    {
        Start.hostBoundServices(app);
        controller = Robolectric.buildActivity(Audio498501.class).setup();
        Start.runStartedServices(app);
        return controller.get();
    }

    private void startHost() throws Exception
    {
        // 5 is the stream's listener limit, which the status page reports as its maximum.
        host = new WebHost(port, new File("stubs/host/song.mp3"), 5);
        host.start();
    }

    static void idle()
    {
        // Runs every task due now on the main looper, including AsyncTask results posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls every 5 ms for up to 10 s, idling between checks so that results posted from
        // background threads are delivered. A slow fetch fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /** Long-presses a row and picks the context menu item with this title. */
    static void choose(Audio498501 activity, int position, int titleId)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only when something handled the press, so a row with no
        // menu fails here.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle();
        // The menu is taken as the latest AlertDialog, and items are matched by their toString
        // against the string resource.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString()))
            {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        fail("no menu item " + title);
    }

    static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Gives null for INVISIBLE or GONE, so assertNull on a field means that field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog showInfo(Audio498501 activity, int position) throws InterruptedException
    {
        // Robolectric prepares a managed dialog only when it creates it; the phone prepares it on each show
        activity.removeDialog(Audio498501.TRACK_INFO_DIALOG);
        // Cleared so that the await below waits for this show and not for an earlier one.
        activity.showingTrackInfo = false;
        choose(activity, position, R.string.audio_context_menu_track_info);
        await(() -> activity.showingTrackInfo);
        // After the await, the latest dialog is taken to be the info dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void bundledTrackShowsItsTagsAndTheRecreatedScreenShowsThemAgain() throws Exception
    {
        Dialog dialog = showInfo(open(), 0);
        assertEquals("Morning Rain", text(dialog, R.id.title_text));
        assertEquals("Sari Dewi", text(dialog, R.id.artist_text));
        assertEquals("Hujan Pagi", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short calm tune.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // After a rotation the phone creates the dialog anew and prepares it from the restored state
        controller.recreate();
        // The new activity shows the dialog itself, with no new menu choice, so its contents can
        // only come from restored state.
        controller.get().showDialog(Audio498501.TRACK_INFO_DIALOG);
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // A different instance proves the dialog was built again, not reused.
        assertNotSame(dialog, again);
        assertEquals("Morning Rain", text(again, R.id.title_text));
        assertEquals("Sari Dewi", text(again, R.id.artist_text));
        assertEquals("Hujan Pagi", text(again, R.id.album_text));
        assertEquals("2019", text(again, R.id.year_text));
        assertEquals("A short calm tune.", text(again, R.id.description_text));
    }

    @Test
    public void rotatingWhileABundledTracksTagsAreReadShowsThemOnTheNewScreen() throws Exception
    {
        Audio498501 activity = open();
        // The fetch waits, so the screen rotates while "Getting track info" shows
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        choose(activity, 0, R.string.audio_context_menu_track_info);
        // The executor drops the task, so it never runs and stays pending on the old screen.
        assertNotNull(activity.pendingTrackInfoTask);
        // null puts the default executor back, so later tasks run again.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The phone re-shows the progress dialog on the new screen before its playlist is back
        controller.recreate();
        Audio498501 again = controller.get();
        again.showDialog(Audio498501.GETTING_TRACK_INFO_DIALOG);
        // The fetch must finish on the new screen, which then shows the info dialog.
        await(() -> again.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Rain", text(dialog, R.id.title_text));
        assertEquals("Sari Dewi", text(dialog, R.id.artist_text));
        assertEquals("A short calm tune.", text(dialog, R.id.description_text));
        // The pending track is expected to be cleared once its info is shown.
        assertNull(again.pendingTrackInfoTrack);
    }

    @Test
    public void webLinkShowsItsId3v1TagReadThroughARangeRequest() throws Exception
    {
        startHost();
        // Position 3 is the web link. The expected tags match the ID3v1 tag that WebHost reads
        // from song.mp3, the same one its status page shows as "Rudi Hartono - Angin Senja".
        Dialog dialog = showInfo(open(), 3);
        assertEquals("Angin Senja", text(dialog, R.id.title_text));
        assertEquals("Rudi Hartono", text(dialog, R.id.artist_text));
        assertEquals("Lagu Web", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A short tune from the web.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheFiguresOfItsStatusPage() throws Exception
    {
        startHost();
        Audio498501 activity = open();
        // Two listeners of the test's own, from one address
        try (InputStream one = new URL(files[4]).openStream(); InputStream two = new URL(files[4]).openStream())
        {
            // sendStream counts a listener before it sends the headers, so both are counted once
            // openStream returns. Reading a byte confirms that each stream is flowing.
            assertTrue(one.read() >= 0 && two.read() >= 0);
            Dialog dialog = showInfo(activity, 4);
            String nl = System.lineSeparator();
            // The app's station name, a blank line, then the page's current song.
            assertEquals("Radio Lagu" + nl + nl + "Rudi Hartono - Angin Senja", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 2 (1 unique)" + nl + "Peak listeners: 2" + nl + "Max listeners: 5" + nl + "Bitrate: 32 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream.", text(dialog, R.id.description_text));
            // Stays null because the page was read successfully.
            assertNull(activity.lastHtmlUrl);
        }
    }

    @Test
    public void streamWhosePageFailedIsShownAtOnceWhenAskedAgain() throws Exception
    {
        Audio498501 activity = open();
        Dialog dialog = showInfo(activity, 4);
        assertEquals("Radio Lagu", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // With no host running, the page request fails and its URL is kept.
        assertEquals(files[4], activity.lastHtmlUrl);

        // The host is up now, but the page is not asked for again
        startHost();
        // Even with the host up, the kept URL makes the second show skip the page, so no figures
        // appear.
        dialog = showInfo(activity, 4);
        assertEquals("Radio Lagu", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        Audio498501 activity = open();
        FetchTask task;
        // Takes the page request and never answers
        try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
        {
            choose(activity, 4, R.string.audio_context_menu_track_info);
            task = activity.pendingTrackInfoTask;
            assertNotNull(task);
            // Cancels the progress dialog while the fetch is still blocked.
            ShadowDialog.getLatestDialog().cancel();
            idle();
            assertTrue(task.isCancelled());
            assertNull(activity.pendingTrackInfoTask);
        }
        // The closed socket ends the fetch: nothing is shown, and the page is not taken as failed
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastHtmlUrl);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileTagsAreReadFromV24ThenV1AndUntaggedFilesHaveNone() throws Exception
    {
        // Frame sizes: TIT2 10 + 1 + 7 = 18, TPE1 10 + 1 + 6 = 17, TALB and TDRC 10 + 1 + 10 = 21
        // each, 77 in all. This fits the single size byte below 128.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The encoding bytes are the ID3v2 ones: 3 for UTF-8, 2 for UTF-16BE and 0 for ISO-8859-1.
        frame(frames, "TIT2", 3, "Lagu Ü".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TPE1", 2, "Ana".getBytes(StandardCharsets.UTF_16BE));
        // The part after the NUL is a second value; only the first, "Laut", is expected.
        frame(frames, "TALB", 0, "Laut\0Other".getBytes(StandardCharsets.ISO_8859_1));
        // Only the first four characters of the date are expected as the year.
        frame(frames, "TDRC", 0, "2021-03-04".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        // The header is "ID3", version 4, revision 0, no flags, then four size bytes of which only
        // the last is nonzero.
        v24.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(v24);
        // Zero bytes after the tag stand for the audio.
        v24.write(new byte[300]);
        MinimalTrackInfo info = read(write("v24.mp3", v24.toByteArray()));
        assertEquals("Lagu Ü", info.getTitle());
        assertEquals("Ana", info.getArtist());
        assertEquals("Laut", info.getAlbum());
        assertEquals("2021", info.getYear());

        byte[] v1 = new byte[600];
        // The tag starts at 600 - 128 = 472. Title text begins at 475, artist at 505 and year at
        // 565, and the album at 535 stays zero, so it reads as "".
        System.arraycopy("TAGOld Song".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 472, 11);
        System.arraycopy("Budi".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 505, 4);
        System.arraycopy("1998".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 565, 4);
        info = read("file://" + write("v1.mp3", v1));
        assertEquals("Old Song", info.getTitle());
        assertEquals("Budi", info.getArtist());
        assertEquals("", info.getAlbum());
        assertEquals("1998", info.getYear());

        // No "ID3" at the start and no "TAG" at 400 - 128 = 272, so no tags are found.
        assertNull(read(write("none.mp3", new byte[400])));
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text)
    {
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        // Four size bytes with only the last set, two flag bytes, then the encoding byte. The size
        // counts that byte plus the text, hence + 1.
        out.writeBytes(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
        out.writeBytes(text);
    }

    private String write(String name, byte[] bytes) throws Exception
    {
        return Files.write(new File(app.getFilesDir(), name).toPath(), bytes).toString();
    }

    private static MinimalTrackInfo read(String uri)
    {
        // Runs doInBackground directly on the test thread, with no executor or looper involved;
        // null means no tags were found.
        return (MinimalTrackInfo) new TrackInfoFetchTask(null).doInBackground(uri);
    }
}
