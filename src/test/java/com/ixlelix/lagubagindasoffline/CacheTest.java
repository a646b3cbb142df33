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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webhost.WebHost;

/**
 * Downloads and the audio cache through the screen's context menu and the services' intents, on
 * the bundled web link (row 3) served by the stand-in host. Started services are run as Android
 * would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private static final String CACHE = "audio_cache.dat";
  private static final String SCREEN_CACHE = "Audio498501_cache.dat";
  private static final String OTHER_CACHE = "other_cache.dat";
  private static final int LINK = 3;
  private static final File SONG = new File("stubs/host/song.mp3");

  private final Application app = RuntimeEnvironment.getApplication();
  private final String[] files = app.getResources().getStringArray(R.array.Audio498501_track_files);
  private final String link = files[LINK];
  private final String stream = files[4];
  private final List<Service> ranServices = new ArrayList<>();
  private WebHost host;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private FileDownloader downloader;
  private ActivityController<Audio498501> screen;
  private int startId;
  /** A service whose intents pump keeps back, in held, and runs only when they are started again. */
  private Class<? extends Service> hold;
  private final List<Intent> held = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // The support library's local broadcast manager is a static that outlives a test, with the
    // receivers of the components other tests left running: start from a new one
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    forgetCacheMaps();
    host = new WebHost(Uri.parse(link).getPort(), SONG, 8);
    host.start();
    hostServices();
    for (String source : new String[] {link, cached()}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
  }

  @After
  public void tearDown() {
    if (screen != null && !screen.get().isDestroyed()) {
      screen.pause().stop().destroy();
    }
    if (cacheService.cacheMap != null) {
      cacheService.onDestroy();
    }
    audioService.onDestroy();
    if (downloader != null) {
      downloader.onDestroy();
    }
    ranServices.forEach(Service::onDestroy);
    host.stop();
    forgetCacheMaps();
    Audio498501_PlaylistManager.setCurrentPlaylist(null);
  }

  @Test
  public void downloadWritesTheFileAndANewServiceLoadsItsStateBack() throws Exception {
    open();
    assertEquals(List.of(11, 12, 14), groups(LINK));
    hold = AudioCacheSaver.class;
    choose(LINK, 12);
    await("downloaded", () -> cacheService.isCached(link));
    File file = new File(cacheService.getPath(link));
    assertArrayEquals(Files.readAllBytes(SONG.toPath()), Files.readAllBytes(file.toPath()));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(link).state);
    assertEquals(List.of(14, 19), groups(LINK));
    // The last download's end saves the cache, through a foreground saver
    hold = null;
    // Started as pump does, but not followed by running the main looper
    Service saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
    ranServices.add(saver);
    saver.onStartCommand(held.get(0), 0, ++startId);
    do {
      Thread.sleep(5);
    } while (!shadowOf(saver).isStoppedBySelf());
    assertTrue(app.getFileStreamPath(CACHE).exists());
    assertNotNull(shadowOf(saver).getLastForegroundNotification());
    // Saved, and its SAVED not yet received: a position kept now goes in a later save
    cacheService.setPosition(link, 30000);
    ShadowLooper.idleMainLooper();

    screen.pause().stop().destroy();
    cacheService.onDestroy();
    // A new process: the saves are done and no map is left in memory
    await("saves done", () -> ranServices.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
    AudioCacheService.registerCacheMap(CACHE, null);
    AudioCacheService fresh = cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.setCurrentFile(CACHE, false);
    await("loaded", () -> fresh.isCached(link));
    assertEquals(file.getPath(), fresh.getPath(link));
    assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(link).state);
    assertEquals(30000, fresh.getItem(link).progress);
  }

  @Test
  public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
    open();
    choose(LINK, 11);
    assertFalse(audioService.isPlaying());
    await("playing", () -> audioService.isPlaying());
    assertTrue(new File(cached()).exists());
    assertEquals(link, audioService.getCurrentItem().uri);
    assertEquals(LINK, audioService.getPlaylist().getCurrentIndex());
  }

  @Test
  public void cancelEndsAQueuedDownload() throws Exception {
    open();
    // The downloader takes one download at a time: the live stream, which never ends, holds it
    assertTrue(cacheService.enqueueDownload(stream));
    choose(LINK, 12);
    assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem(link).state);
    assertEquals(List.of(13, 14), groups(LINK));
    choose(LINK, 13);
    Intent cancelStream = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
    app.startService(cancelStream.putExtra(AudioCacheService.EXTRA_FILE_URI, stream));
    await("cancelled", () -> cacheService.getItem(link).state == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(cached()).exists());
    assertFalse(new File(cached() + ".part").exists());
    assertEquals(List.of(11, 12, 14), groups(LINK));
  }

  @Test
  public void aPageThatIsNotAudioOrAMissingFileEndsInErrorAndNoNetworkIsRefused() throws Exception {
    open();
    // The host's status page is HTML, and it has no other file
    String page = link.replace("song.mp3", "");
    String missing = link.replace("song", "missing");
    cacheService.enqueueDownload(page);
    cacheService.enqueueDownload(missing);
    await("errors", () -> cacheService.getItem(page).state == CacheItem.CacheState.ERROR &&
        cacheService.getItem(missing).state == CacheItem.CacheState.ERROR);
    assertFalse(cacheService.isCached(page));
    assertFalse(new File(cacheService.getPath(page)).exists());

    // No network: refused before anything is queued
    ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    assertFalse(cacheService.enqueueDownload(link));
    assertTrue(shadowOf(cacheService).isForegroundStopped());
    choose(LINK, 12);
    assertEquals(CacheItem.CacheState.NONE, cacheService.getItem(link).state);
    assertFalse(new File(cached()).exists());
  }

  @Test
  public void playPauseResumeRewindStopAndDeleteActOnTheTrack() throws Exception {
    open();
    choose(LINK, 12);
    await("downloaded", () -> cacheService.isCached(link));
    // Downloading a track that is cached ends at once
    assertTrue(cacheService.enqueueDownload(link));
    assertTrue(shadowOf(cacheService).isForegroundStopped());
    choose(LINK, 14);
    assertTrue(audioService.isPlaying());
    assertEquals(LINK, audioService.getPlaylist().getCurrentIndex());
    assertEquals(List.of(16, 17, 18, 19), groups(LINK));
    choose(LINK, 16);
    assertTrue(audioService.isPaused());
    assertEquals(List.of(15, 17, 18, 19), groups(LINK));
    choose(LINK, 15);
    assertTrue(audioService.isPlaying());

    audioService.seekTo(30000);
    cacheService.setPosition(link, 30000);
    choose(LINK, 18);
    assertEquals(0, audioService.getCurrentPosition());
    assertEquals(0, cacheService.getItem(link).progress);
    // Another track's saved position is reset too
    cacheService.setPosition(stream, 5000);
    assertTrue(groups(4).contains(18));
    choose(4, 18);
    assertEquals(0, cacheService.getItem(stream).progress);

    choose(LINK, 17);
    assertTrue(audioService.isStopped());
    choose(LINK, 19);
    File file = new File(cached());
    await("deleted", () -> !file.exists() && !cacheService.isCached(link));
    assertEquals(List.of(11, 12, 14), groups(LINK));
  }

  @Test
  public void screenCacheIsMergedAndDeletedAndOtherCacheFilesGoThroughTheUpdater() throws Exception {
    // A download that belongs to another cache file, while the service has none of its own
    String path = cacheService.getFilePath("other.mp3");
    Intent download = new Intent(app, FileDownloader.class);
    download.putExtra(AudioCacheService.EXTRA_FILE_URI, link);
    download.putExtra(AudioCacheService.EXTRA_FILE_PATH, path);
    download.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, OTHER_CACHE);
    app.startService(download);
    await("recorded", () -> app.getFileStreamPath(OTHER_CACHE).exists());
    AudioCacheMap other = AudioCacheLoader.readFile(app, OTHER_CACHE);
    assertTrue(other.isCached(link));
    assertEquals(path, other.getPath(link));
    assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(link));
    assertFalse(cacheService.hasItem(link));
    assertNotNull(shadowOf(ran(AudioCacheUpdater.class)).getLastForegroundNotification());

    // The screen's own cache file names that file: it is merged into the shared one
    AudioCacheMap screenMap = new AudioCacheMap(null);
    screenMap.setPath(link, path);
    screenMap.setFlag(link, true);
    AudioCacheSaver.writeFile(app, SCREEN_CACHE, screenMap);
    open();
    await("merged", () -> cacheService.isCached(link) && !app.getFileStreamPath(SCREEN_CACHE).exists());
    assertEquals(path, cacheService.getPath(link));
    assertTrue(AudioCacheService.isNotFound(app, SCREEN_CACHE));
  }

  @Test
  public void syncMarksATrackWhoseFileWasDeletedAsUnavailable() throws Exception {
    open();
    choose(LINK, 12);
    await("downloaded", () -> cacheService.isCached(link));
    assertTrue(new File(cached()).delete());
    screen.pause().stop();
    // On SDK 35 restart() starts the screen as well
    screen.restart().resume();
    await("unavailable", () -> !cacheService.isCached(link));
    assertEquals(List.of(11, 12, 14), groups(LINK));
  }

  @Test
  public void aNewScreenSyncsWithTheCacheAlsoAfterTheProcessEnded() throws Exception {
    open();
    choose(LINK, 12);
    await("downloaded", () -> cacheService.isCached(link));
    await("saved", () -> app.getFileStreamPath(CACHE).exists());
    screen.pause().stop().destroy();
    cacheService.onDestroy();
    audioService.onDestroy();
    await("saves done", () -> ranServices.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
    // A new process: no cache map or playlist in memory, a new cache service, and the file gone
    forgetCacheMaps();
    Audio498501_PlaylistManager.setCurrentPlaylist(null);
    hostServices();
    assertTrue(new File(cached()).delete());
    // The playlist is back before the cache file is read
    hold = AudioCacheLoader.class;
    open();
    assertFalse(cacheService.hasItem(link));
    hold = null;
    held.forEach(app::startService);
    await("unavailable", () -> cacheService.hasItem(link) && !cacheService.isCached(link));
    assertEquals(List.of(11, 12, 14), groups(LINK));

    // A new screen in the same process, whose cache is loaded already
    choose(LINK, 12);
    await("downloaded again", () -> cacheService.isCached(link));
    screen.pause().stop().destroy();
    assertTrue(new File(cached()).delete());
    open();
    await("unavailable again", () -> !cacheService.isCached(link));
    assertEquals(List.of(11, 12, 14), groups(LINK));
  }

  /** New bound services, handed to the screen's bindService. */
  private void hostServices() {
    Start.hostBoundServices(app);
    audioService = Start.player;
    cacheService = Start.cache;
  }

  private static void forgetCacheMaps() {
    for (String name : new String[] {CACHE, SCREEN_CACHE, OTHER_CACHE}) {
      AudioCacheService.registerCacheMap(name, null);
    }
  }

  private String cached() {
    return AudioCacheMap.EMPTY.getDirectory() + "/" + AudioItem.getFileName(link);
  }

  private void open() throws InterruptedException {
    screen = Robolectric.buildActivity(Audio498501.class).setup();
    await("playlist", () -> screen.get().recyclerView.getAdapter() != null &&
        screen.get().recyclerView.getAdapter().getItemCount() == files.length && cacheService.currentFilename.equals(CACHE));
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
   * their intents, the others (the playlist manager among them) are created for each intent.
   */
  @SuppressWarnings("unchecked")
  private void pump() {
    ShadowLooper.idleMainLooper();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (hold != null && name.equals(hold.getName())) {
        held.add(intent);
        continue;
      }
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
