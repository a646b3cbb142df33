package com.ixlelix.lagubagindasoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays one playlist's tracks on a MediaPlayer: bundled tracks from the assets, files and cached
 * downloads by path, web links and streams by URL. Commands arrive as intents (PLAY, PAUSE, STOP,
 * NEXT, PREVIOUS); every change is sent as a local broadcast that the player screen reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.ixlelix.lagubagindasoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlelix.lagubagindasoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlelix.lagubagindasoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlelix.lagubagindasoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlelix.lagubagindasoffline.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlelix.lagubagindasoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlelix.lagubagindasoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlelix.lagubagindasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlelix.lagubagindasoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ixlelix.lagubagindasoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlelix.lagubagindasoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlelix.lagubagindasoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlelix.lagubagindasoffline.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixlelix.lagubagindasoffline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlelix.lagubagindasoffline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ixlelix.lagubagindasoffline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlelix.lagubagindasoffline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlelix.lagubagindasoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlelix.lagubagindasoffline.extra.ERROR_MESSAGE";

    /**
     * The cache file the screens switch the cache service to; a web link cached in it plays from
     * its downloaded file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 498501;

    /**
     * The live instance, so the playlist manager can hand over a playlist a pending play waits
     * for. Set in onCreate, cleared in onDestroy; used on the main thread only.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. It is used once and then reset to 0.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private boolean foreground;

    /**
     * With resumeWhenReady set, the next track starts at the position the cache saved for it
     * (a downloaded web link's) instead of at startPosition.
     */
    private boolean resumeWhenReady;

    /**
     * A play request from a finished download whose playlist the manager is still loading.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
            instance = null;

        unregisterManagerReceiver();
        releasePlayer();
        if (playerState != PlayerState.Stopped)
            setState(PlayerState.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
            onPlayIntent(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playCurrent(true);
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.moveToPrevious())
                playCurrent(true);
            else
                seekTo(0);
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Another instance of the same playlist takes over the player state; a different playlist
     * leaves the old one marked stopped. Playback itself goes on until the next command.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        if (newPlaylist == playlist)
            return;

        if (playlist != null && newPlaylist != null && playlist.isSamePlaylist(newPlaylist))
            newPlaylist.playerState = playerState;
        else if (playlist != null)
            playlist.playerState = PlayerState.Stopped;

        playlist = newPlaylist;
        if (playlist != null)
            repeatMode = playlist.repeatMode;
    }

    public void setResumeWhenReady(boolean resume)
    {
        resumeWhenReady = resume;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.type == AudioItem.Type.STREAM;
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The position in ms, or -1 while no prepared track is loaded.
     */
    public int getCurrentPosition()
    {
        if (player == null || !prepared || playerState == PlayerState.Stopped)
            return -1;

        return player.getCurrentPosition();
    }

    /**
     * The duration in ms, or -1 while no prepared track is loaded or a stream has none.
     */
    public int getDuration()
    {
        if (player == null || !prepared || playerState == PlayerState.Stopped)
            return -1;

        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /**
     * The current track's title, its URI when it has none, or "no track".
     */
    public String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);

        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;

        return currentItem.uri;
    }

    /**
     * Before the track is ready the position is kept as its start position.
     */
    public void seekTo(int ms)
    {
        if (ms < 0)
            return;

        if (player != null && prepared && playerState != PlayerState.Stopped)
        {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
        else if (playerState == PlayerState.Preparing)
            startPosition = ms;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        if (playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;

        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        if (playlist != null && playlist.shuffleMode != null)
            return playlist.shuffleMode;

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager (on its worker thread) with a playlist it loaded.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist manager (on its worker thread) with a playlist it expanded.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist delivered)
    {
        if (delivered == null)
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                    service.playPendingTrack(delivered);
            }
        });
    }

    /**
     * Plays the track a download asked for once its playlist has arrived.
     */
    private void playPendingTrack(Playlist delivered)
    {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(delivered.id))
            return;

        int index = findTrack(delivered, pendingTrackIndex, pendingTitle);
        if (index == -1)
            return;

        clearPendingPlay();
        setPlaylist(delivered);
        playlist.setCurrentIndex(index);
        playCurrent(true);
    }

    /**
     * The index when its track carries the title (or no title is known), else the first track
     * with that title, else -1.
     */
    private static int findTrack(Playlist list, int index, String title)
    {
        AudioItem track = list.getTrack(index);
        if (track != null && (title == null || title.equals(track.title)))
            return index;

        if (title != null)
        {
            for (int i = 0; i < list.getTrackCount(); i++)
            {
                AudioItem item = list.getTrack(i);
                if (item != null && title.equals(item.title))
                    return i;
            }
        }

        return -1;
    }

    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // A finished download asks for a playlist this service doesn't hold: have the
            // manager load it, and play once it is handed over.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null)
                return;

            clearPendingPlay();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                clearPendingPlay();
                broadcastError(getString(R.string.error_playlist_not_loaded));
            }
            return;
        }

        if (playlist == null)
            return;

        // A download's track is found again by its title, and is not played when it is gone
        if (playlistId != null)
        {
            index = findTrack(playlist, index, intent.getStringExtra(EXTRA_TITLE));
            if (index == -1)
                return;
        }

        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);

        playCurrent(false);
    }

    /**
     * Plays the playlist's current track. The track already loaded resumes when paused and keeps
     * on when playing or preparing, unless restart asks to start it over.
     */
    private void playCurrent(boolean restart)
    {
        AudioItem track = playlist != null ? playlist.getCurrentTrack() : null;
        if (track == null)
            return;

        if (!restart && player != null && playerState != PlayerState.Stopped && AudioItem.isSameItem(track, currentItem))
        {
            if (playerState == PlayerState.Paused)
            {
                if (prepared)
                {
                    player.start();
                    setState(PlayerState.Playing);
                }
                else
                    setState(PlayerState.Preparing);
            }
            return;
        }

        if (resumeWhenReady && getSavedPosition(track) > 0)
            startPosition = getSavedPosition(track);
        resumeWhenReady = false;

        releasePlayer();
        currentItem = track;
        setState(PlayerState.Preparing);
        broadcastNowPlaying();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            setDataSource(player, track);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(track);
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem track) throws IOException
    {
        if (track.isAsset())
        {
            String folder = playlist.folder;
            String path = (folder == null || folder.length() == 0) ? track.uri : folder + "/" + track.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try
            {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                afd.close();
            }
            return;
        }

        if (track.isDownloadable())
        {
            // A downloaded copy plays from its file
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (cacheMap != null && cacheMap.isCached(track.uri))
            {
                String path = cacheMap.getPath(track.uri);
                if (path != null && path.length() > 0 && new File(path).exists())
                {
                    mediaPlayer.setDataSource(path);
                    return;
                }
            }
        }

        String uri = track.uri;
        if (uri.startsWith("file://"))
            uri = uri.substring("file://".length());
        mediaPlayer.setDataSource(uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;

        prepared = true;
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;

        // A pause while preparing keeps the track paused
        if (playerState == PlayerState.Paused)
            return;

        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Advances as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        savePosition(0);
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED))
            playCurrent(true);
        else
        {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            fail(currentItem);
        return true;
    }

    private void fail(AudioItem track)
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        String name = track == null ? "" : (track.title != null && track.title.length() > 0 ? track.title : track.uri);
        broadcastError(getString(R.string.error_unable_to_play, name));
    }

    private void pause()
    {
        if (player == null)
            return;

        if (playerState == PlayerState.Playing)
        {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
        else if (playerState == PlayerState.Preparing)
            setState(PlayerState.Paused);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * The position the cache saved for a track it holds, else 0.
     */
    private static int getSavedPosition(AudioItem track)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (track.isDownloadable() && cacheMap != null && cacheMap.hasItem(track.uri))
            return cacheMap.getItem(track.uri).progress;

        return 0;
    }

    /**
     * Saves the current track's position in the cache when the cache holds the track, so it can
     * resume there and be rewound.
     */
    private void savePosition(int ms)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (currentItem != null && currentItem.isDownloadable() && cacheMap != null && cacheMap.hasItem(currentItem.uri))
            cacheMap.setProgress(currentItem.uri, ms);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state)
    {
        playerState = state;
        if (playlist != null)
            playlist.playerState = state;

        updateForeground();

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * Keeps the service in the foreground with a plain notification while a track plays or loads.
     */
    private void updateForeground()
    {
        boolean active = playerState == PlayerState.Playing || playerState == PlayerState.Preparing;
        if (active)
        {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
        else if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }

    private void registerManagerReceiver(String prefix)
    {
        if (prefix == null)
            return;

        managerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The manager could not load the playlist: the pending play is dropped
                clearPendingPlay();
                broadcastError(getString(R.string.error_playlist_not_loaded));
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver()
    {
        if (managerReceiver != null)
        {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void clearPendingPlay()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        unregisterManagerReceiver();
    }

    private void broadcastNowPlaying()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(int ms)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
