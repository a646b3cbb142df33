package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Issue 6: the track info dialog, through the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    static final String FOLDER = "Audio498501/playlist_935131_636870_498501";
    private HttpServer server;
    private final AtomicInteger pageHits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown()
    {
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    /** Saves a playlist of {uri, title, description, type} rows and opens the screen, which loads it. */
    static ActivityController<Audio498501> openWith(String[]... rows) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        String[][] columns = new String[4][rows.length];
        for (int i = 0; i < rows.length; i++)
            for (int c = 0; c < 4; c++)
                columns[c][i] = rows[i][c];
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = FOLDER;
        builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
        builder.className = Audio498501.class.getName();
        builder.setTracks(columns[0], columns[1], columns[2], columns[3]);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio498501_playlist.json", 0)))
        {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        Start.hostBoundServices(RuntimeEnvironment.getApplication());
        ActivityController<Audio498501> controller = Robolectric.buildActivity(Audio498501.class).setup();
        Intent next;
        while ((next = shadowOf((Application) context).getNextStartedService()) != null)
            if (Audio498501_PlaylistManager.class.getName().equals(next.getComponent().getClassName()))
                Robolectric.buildService(Audio498501_PlaylistManager.class, next).create().get().onHandleIntent(next);
        idle();
        return controller;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException
    {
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
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle();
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
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog showInfo(Audio498501 activity, int position) throws InterruptedException
    {
        // Robolectric prepares a managed dialog only when it creates it; the phone prepares it on each show
        activity.removeDialog(2);
        activity.showingTrackInfo = false;
        choose(activity, position, R.string.audio_context_menu_track_info);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void bundledTrackShowsItsTagsAndComesBackAfterRecreation() throws Exception
    {
        Start.hostBoundServices(RuntimeEnvironment.getApplication());
        ActivityController<Audio498501> controller = Robolectric.buildActivity(Audio498501.class).setup();
        Dialog dialog = showInfo(controller.get(), 0);
        assertEquals("Morning Rain", text(dialog, R.id.title_text));
        assertEquals("Sari Dewi", text(dialog, R.id.artist_text));
        assertEquals("Hujan Pagi", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short calm tune.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        controller.recreate();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hujan Pagi", text(dialog, R.id.album_text));
    }

    @Test
    public void fileTracksReadV24AndV1TagsElseThePlaylistTitle() throws Exception
    {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 3, "Lagu Ü".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TPE1", 2, "Ana".getBytes(StandardCharsets.UTF_16BE));
        frame(frames, "TALB", 0, "Laut\0Other".getBytes(StandardCharsets.ISO_8859_1));
        frame(frames, "TDRC", 0, "2021-03-04".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        v24.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(v24);
        v24.write(new byte[300]);
        byte[] v1 = new byte[600];
        System.arraycopy("TAGOld Song".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 472, 11);
        System.arraycopy("Budi".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 505, 4);
        System.arraycopy("1998".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 565, 4);
        String[] paths = {write(dir, "v24.mp3", v24.toByteArray()), write(dir, "v1.mp3", v1), write(dir, "none.mp3", new byte[400])};

        Audio498501 activity = openWith(new String[]{paths[0], "T0", "", "file"}, new String[]{"file://" + paths[1], "T1", "", "file"},
                new String[]{paths[2], "Untagged", "Plain", "file"}, new String[]{"missing.mp3", "Gone", "", "asset"}).get();
        Dialog dialog = showInfo(activity, 0);
        assertEquals("Lagu Ü", text(dialog, R.id.title_text));
        assertEquals("Ana", text(dialog, R.id.artist_text));
        assertEquals("Laut", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));

        dialog = showInfo(activity, 1);
        assertEquals("Old Song", text(dialog, R.id.title_text));
        assertEquals("Budi", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1998", text(dialog, R.id.year_text));

        dialog = showInfo(activity, 2);
        assertEquals("Untagged", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Plain", text(dialog, R.id.description_text));

        activity.showingTrackInfo = false;
        choose(activity, 3, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingTrackInfoTrack);
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text)
    {
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
        out.writeBytes(text);
    }

    private static String write(File dir, String name, byte[] bytes) throws Exception
    {
        return Files.write(new File(dir, name).toPath(), bytes).toString();
    }

    /** A loopback Shoutcast server whose root is its status page; it may hold the page back until release. */
    private String startServer(boolean block) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            pageHits.incrementAndGet();
            if (block)
                try { release.await(); } catch (InterruptedException e) { }
            byte[] page = ("<html><body><table><tr><td><font class=default>Server Status: </font></td><td><font class=default><b>Server is currently up and public.</b></td></tr>"
                    + "<tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with <B>5 of 100 listeners (3 unique)</b></b></td></tr>"
                    + "<tr><td>Listener Peak: </td><td><b>42</b></td></tr><tr><td>Current Song: </td><td><b>Rina &amp; Band - Senja</b></td></tr></table></body></html>")
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void streamShowsItsStatusPageAndAFailedPageIsNotAskedAgain() throws Exception
    {
        String base = startServer(false);
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        String deadUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        Audio498501 activity = openWith(new String[]{base + "/;stream.mp3", "Radio Satu", "Live", "stream"},
                new String[]{deadUrl, "Radio Dua", "", "stream"}).get();

        Dialog dialog = showInfo(activity, 0);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio Satu" + nl + nl + "Rina & Band - Senja", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 5 (3 unique)" + nl + "Peak listeners: 42" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("Live", text(dialog, R.id.description_text));
        assertNull(activity.lastHtmlUrl);

        dialog = showInfo(activity, 1);
        assertEquals("Radio Dua", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(deadUrl, activity.lastHtmlUrl);

        // Asked again: shown at once, no fetch
        activity.showingTrackInfo = false;
        choose(activity, 1, R.string.audio_context_menu_track_info);
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingTrackInfoTask);
        assertEquals(1, pageHits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        String base = startServer(true);
        Audio498501 activity = openWith(new String[]{base + "/", "Radio Satu", "", "stream"}).get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        FetchTask task = activity.pendingTrackInfoTask;
        assertNotNull(task);
        await(() -> pageHits.get() == 1);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTrackInfoTask);

        release.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
