package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads and the audio cache through the screen's context menu and the services' intents,
 * against an HTTP server on loopback. Started services are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private static final String CACHE = "audio_cache.dat";
  private static final String SCREEN_CACHE = "Audio498501_cache.dat";
  private static final String OTHER_CACHE = "other_cache.dat";
  private static final byte[] SONG = new byte[50000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private final List<Service> ranServices = new ArrayList<>();
  private HttpServer server;
  private String base;
  private ServiceController<AudioService> audioController;
  private AudioService audioService;
  private ServiceController<AudioCacheService> cacheController;
  private AudioCacheService cacheService;
  private FileDownloader downloader;
  private ActivityController<Audio498501> screen;
  private int startId;

  @Before
  public void setUp() throws Exception {
    for (int i = 0; i < SONG.length; i++) {
      SONG[i] = (byte)(i * 31);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/song.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
      }
    });
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 2 * 8192);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[8192]);
        out.flush();
        slowStarted.countDown();
        slowRelease.await(10, TimeUnit.SECONDS);
        out.write(new byte[8192]);
      }
      catch (InterruptedException | java.io.IOException ignored) {
      }
    });
    server.createContext("/page.mp3", exchange -> {
      byte[] page = "<html><body>Not here</body></html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.createContext("/missing.mp3", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    // The support library's local broadcast manager is a static that outlives a test, with the
    // receivers of the components other tests left running: start from a new one
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (String name : new String[] {CACHE, SCREEN_CACHE, OTHER_CACHE}) {
      AudioCacheService.registerCacheMap(name, null);
    }
    audioController = Robolectric.buildService(AudioService.class).create();
    audioService = audioController.get();
    Intent bind = new Intent("com.ixlelix.lagubagindasoffline.audio.action.START", null, app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, AudioService.class), audioService.onBind(bind));
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    cacheService = cacheController.get();
    Intent bindCache = new Intent(AudioCacheService.ACTION_START_SERVICE, null, app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));

    // The screen loads its saved playlist: four web links on the loopback server
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.path = "Audio498501/web";
    builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
    builder.setTracks(new String[] {url("song"), url("slow"), url("page"), url("missing")},
        new String[] {"Song", "Slow", "Page", "Missing"}, new String[] {"", "", "", ""},
        new String[] {"link", "link", "link", "link"});
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio498501_playlist.json", Context.MODE_PRIVATE))) {
      new Playlist.PlaylistFile(builder.build()).write(out);
    }
    for (String name : new String[] {"song", "slow"}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(60000, 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachePath(name)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
  }

  @After
  public void tearDown() {
    slowRelease.countDown();
    if (screen != null && !screen.get().isDestroyed()) {
      screen.pause().stop().destroy();
    }
    if (cacheService.cacheMap != null) {
      cacheController.destroy();
    }
    audioController.destroy();
    if (downloader != null) {
      downloader.onDestroy();
    }
    server.stop(0);
  }

  @Test
  public void downloadWritesTheFileAndANewServiceLoadsItsStateBack() throws Exception {
    open();
    assertEquals(List.of(11, 12, 14), groups(0));
    choose(0, 12);
    await("downloaded", () -> cacheService.isCached(url("song")));
    File file = new File(cacheService.getPath(url("song")));
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url("song")).state);
    assertEquals(List.of(14, 19), groups(0));
    // The last download's end saves the cache, through a foreground saver
    await("saved", () -> app.getFileStreamPath(CACHE).exists());
    assertNotNull(shadowOf(ran(AudioCacheSaver.class)).getLastForegroundNotification());

    screen.pause().stop().destroy();
    cacheController.destroy();
    // A new process: the saves are done and no map is left in memory
    await("saves done", () -> ranServices.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
    AudioCacheService.registerCacheMap(CACHE, null);
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService fresh = cacheService = cacheController.get();
    fresh.setCurrentFile(CACHE, false);
    await("loaded", () -> fresh.isCached(url("song")));
    assertEquals(file.getPath(), fresh.getPath(url("song")));
    assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(url("song")).state);
  }

  @Test
  public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
    open();
    choose(0, 11);
    assertFalse(audioService.isPlaying());
    await("playing", () -> audioService.isPlaying());
    assertTrue(new File(cachePath("song")).exists());
    assertEquals(url("song"), audioService.getCurrentItem().uri);
    assertEquals(0, audioService.getPlaylist().getCurrentIndex());
  }

  @Test
  public void cancelStopsADownloadAndFailuresEndInErrorOrAreRefused() throws Exception {
    open();
    choose(1, 12);
    assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
    await("downloading", () -> cacheService.getItem(url("slow")).state == CacheItem.CacheState.DOWNLOADING);
    assertEquals(List.of(13, 14), groups(1));
    choose(1, 13);
    slowRelease.countDown();
    await("cancelled", () -> cacheService.getItem(url("slow")).state == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(cachePath("slow")).exists());
    assertFalse(new File(cachePath("slow") + ".part").exists());

    // An HTML page instead of audio, and an HTTP error
    choose(2, 12);
    choose(3, 12);
    await("errors", () -> cacheService.getItem(url("page")).state == CacheItem.CacheState.ERROR &&
        cacheService.getItem(url("missing")).state == CacheItem.CacheState.ERROR);
    assertFalse(cacheService.isCached(url("page")));
    assertFalse(new File(cachePath("page")).exists());

    // No network: refused before anything is queued
    ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    assertFalse(cacheService.enqueueDownload(url("song")));
    assertTrue(shadowOf(cacheService).isForegroundStopped());
    choose(0, 12);
    assertEquals(CacheItem.CacheState.NONE, cacheService.getItem(url("song")).state);
    assertFalse(new File(cachePath("song")).exists());
  }

  @Test
  public void playPauseResumeRewindStopAndDeleteActOnTheTrack() throws Exception {
    open();
    choose(0, 12);
    await("downloaded", () -> cacheService.isCached(url("song")));
    choose(0, 14);
    assertTrue(audioService.isPlaying());
    assertEquals(0, audioService.getPlaylist().getCurrentIndex());
    assertEquals(List.of(16, 17, 18, 19), groups(0));
    choose(0, 16);
    assertTrue(audioService.isPaused());
    assertEquals(List.of(15, 17, 18, 19), groups(0));
    choose(0, 15);
    assertTrue(audioService.isPlaying());

    audioService.seekTo(30000);
    cacheService.setPosition(url("song"), 30000);
    choose(0, 18);
    assertEquals(0, audioService.getCurrentPosition());
    assertEquals(0, cacheService.getItem(url("song")).progress);
    // Another track's saved position is reset too
    cacheService.setPosition(url("slow"), 5000);
    assertTrue(groups(1).contains(18));
    choose(1, 18);
    assertEquals(0, cacheService.getItem(url("slow")).progress);

    choose(0, 17);
    assertTrue(audioService.isStopped());
    choose(0, 19);
    File file = new File(cachePath("song"));
    await("deleted", () -> !file.exists() && !cacheService.isCached(url("song")));
    assertTrue(groups(0).containsAll(List.of(11, 12, 14)));
    assertFalse(groups(0).contains(19));
  }

  @Test
  public void screenCacheIsMergedAndDeletedAndOtherCacheFilesGoThroughTheUpdater() throws Exception {
    File slow = new File(cachePath("slow"));
    slow.getParentFile().mkdirs();
    Files.write(slow.toPath(), SONG);
    AudioCacheMap screenMap = new AudioCacheMap(null);
    screenMap.setPath(url("slow"), cachePath("slow"));
    screenMap.setFlag(url("slow"), true);
    AudioCacheSaver.writeFile(app, SCREEN_CACHE, screenMap);
    open();
    await("merged", () -> cacheService.isCached(url("slow")) && !app.getFileStreamPath(SCREEN_CACHE).exists());
    assertTrue(AudioCacheService.isNotFound(app, SCREEN_CACHE));

    // A download that belongs to another cache file
    String path = cacheService.getFilePath("other.mp3");
    Intent download = new Intent(app, FileDownloader.class);
    download.putExtra(AudioCacheService.EXTRA_FILE_URI, url("song"));
    download.putExtra(AudioCacheService.EXTRA_FILE_PATH, path);
    download.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, OTHER_CACHE);
    app.startService(download);
    await("recorded", () -> app.getFileStreamPath(OTHER_CACHE).exists());
    AudioCacheMap other = AudioCacheLoader.readFile(app, OTHER_CACHE);
    assertTrue(other.isCached(url("song")));
    assertEquals(path, other.getPath(url("song")));
    assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url("song")));
    assertFalse(cacheService.hasItem(url("song")));
    assertNotNull(shadowOf(ran(AudioCacheUpdater.class)).getLastForegroundNotification());
  }

  @Test
  public void syncMarksATrackWhoseFileWasDeletedAsUnavailable() throws Exception {
    open();
    choose(0, 12);
    await("downloaded", () -> cacheService.isCached(url("song")));
    assertTrue(new File(cachePath("song")).delete());
    screen.pause().stop();
    screen.restart().start().resume();
    await("unavailable", () -> !cacheService.isCached(url("song")));
    assertEquals(List.of(11, 12, 14), groups(0));
  }

  private String url(String name) {
    return base + "/" + name + ".mp3";
  }

  private String cachePath(String name) {
    return AudioCacheMap.EMPTY.getDirectory() + "/" + name + ".mp3";
  }

  private void open() throws InterruptedException {
    screen = Robolectric.buildActivity(Audio498501.class).setup();
    await("playlist", () -> screen.get().recyclerView.getAdapter() != null &&
        screen.get().recyclerView.getAdapter().getItemCount() == 4 && cacheService.currentFilename.equals(CACHE));
  }

  /**
   * The context menu's group ids for a row, as a long press builds it.
   */
  private List<Integer> groups(int row) {
    ContextMenuBuilder menu = menu(row);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() > 10) {
        groups.add(menu.getItem(i).getGroupId());
      }
    }
    return groups;
  }

  private ContextMenuBuilder menu(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
    screen.get().recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    return menu;
  }

  private void choose(int row, int group) {
    ContextMenuBuilder menu = menu(row);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.get().onContextItemSelected(item);
        pump();
        return;
      }
    }
    fail("no menu item " + group + " for row " + row);
  }

  private Service ran(Class<? extends Service> type) {
    for (Service service : ranServices) {
      if (type.isInstance(service)) {
        return service;
      }
    }
    throw new AssertionError(type.getSimpleName() + " did not run");
  }

  /**
   * Runs the main looper and the started services: the bound ones and a running downloader get
   * their intents, the others are created for each intent.
   */
  @SuppressWarnings("unchecked")
  private void pump() {
    ShadowLooper.idleMainLooper();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(AudioService.class.getName())) {
        audioService.onStartCommand(intent, 0, ++startId);
      }
      else if (name.equals(AudioCacheService.class.getName())) {
        cacheService.onStartCommand(intent, 0, ++startId);
      }
      else if (name.equals(FileDownloader.class.getName())) {
        if (downloader == null) {
          downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        downloader.onStartCommand(intent, 0, ++startId);
      }
      else {
        try {
          Class<? extends Service> type = (Class<? extends Service>)Class.forName(name);
          ranServices.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get());
        }
        catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
      }
      ShadowLooper.idleMainLooper();
    }
  }

  private void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    pump();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting: " + what);
      }
      Thread.sleep(5);
      pump();
    }
  }
}
