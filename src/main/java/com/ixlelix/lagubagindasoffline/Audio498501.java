/*
 * Shows one playlist of audio tracks with player controls, and keeps them in step with a bound
 * playback service (AudioService) and a bound download cache service (AudioCacheService). The
 * playlist is either built at once from resource arrays or loaded, and if needed expanded, by the
 * Audio498501_PlaylistManager service, which hands the result back through a static field and a
 * local broadcast. Local broadcast receivers, registered in onStart and removed in onStop, update
 * the seek bar, time labels, title, play/pause buttons and list rows. The connection callbacks
 * reconcile the screen's playlist with the one the service already holds and start any requested
 * autoplay. Row context menus add track info, share, setting a track as ringtone, notification or
 * alarm sound, and download or cache actions.
 */
package com.ixlelix.lagubagindasoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for every control button wired in onCreate and is passed as
 * both adapter listeners when refreshPlaylistView creates the PlaylistAdapter, so row taps reach
 * onItemClick and row long-presses reach onContextMenu.
 */
public class Audio498501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * GETTING_TRACK_INFO_DIALOG starts the background fetch in onPrepareDialog, and the fetch's
     * callback removes it and shows TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Marks that no ringtone, notification or alarm request is waiting for a permission result.
     */
    private static final int REQUEST_NONE = -1;
    /**
     * These request codes are also used as the runtime permission request codes, so
     * onRequestPermissionsResult can tell from the code alone which kind of sound to set.
     */
    private static final int REQUEST_RINGTONE_SELECTION = 1;
    private static final int REQUEST_NOTIFICATION_SELECTION = 2;
    private static final int REQUEST_ALARM_SELECTION = 3;
    /**
     * Request code for returning from the system screen that grants permission to modify system
     * settings; handled in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Sound kinds sent to SetRingtoneService as the RINGTONE_TYPE extra; getSoundTypeName throws
     * for any value other than these three.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Context menu group ids. Each item's id is the row position, and onContextItemSelected picks
     * the action from the group id; the cache and playback items use the literal groups 11 to 19.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Starting value for activeColor and inactiveColor until applyThemeColors assigns them.
     */
    private static final int COLOR_NOT_SET = -536870913;

    /**
     * Position of this class's name in the activity_000_classes array, or -1 when it is not
     * listed; used to label share text when no track text is available.
     */
    private int activityIndex = -1;
    /**
     * The request and track position remembered while a permission is asked for, so the sound can
     * be set once the result arrives; both are reset to REQUEST_NONE and -1 once the request is
     * served or refused.
     */
    private int pendingRequestCode = REQUEST_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps on shuffle or repeat replace the
     * message text rather than queue more toasts.
     */
    private Toast toast = null;
    private int activeColor = COLOR_NOT_SET;
    private int inactiveColor = COLOR_NOT_SET;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so a second onStart or playTrack does not bind again before
     * the connection arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the options-menu share item as an action icon and removing it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each run of the blink task, so successive runs alternate the current time label
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that built the activity; used to move
     * dialog work out of fetch callbacks and onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistView first finds both the playlist and
     * the service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Each receiver field is non-null only while registered; onStart registers only when the field
     * is null and onStop unregisters and clears it.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate and needed by onStart, which registers every receiver through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any; startCacheSync cancels it before starting a new one and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog contents, kept in fields and saved in onSaveInstanceState so a recreated
     * screen can fill the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running track info fetch, cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    FetchTask pendingTrackInfoTask;
    /**
     * The track whose info is being fetched; saved in the instance state so a recreated screen can
     * start the fetch again.
     */
    AudioItem pendingTrackInfoTrack;

    /**
     * Stream address whose status page gave no metadata. isNewUrl compares against it, so a second
     * request for that stream skips the fetch and shows empty metadata. It is volatile so a write
     * made from another thread is seen on the main thread.
     */
    volatile String lastHtmlUrl;

    private static boolean defaultEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the playlist comes from the playlist manager;
     * it turns on the save in onStop and the reload checks in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoplay track is given, track 0 is played once the playlist and
     * service are both available; cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained configuration object and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle; several handlers compare it with the no_track string to
     * decide whether to replace the title.
     */
    private String statusText;

    /**
     * Views are looked up lazily by their setters; onStop clears trackTitleView and seekBar so
     * they are looked up again after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The playlist the list shows. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set from the binder when the player connection is made; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True while the cache connection is bound; onStop unbinds and clears cacheService too.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // RecyclerView for playlist
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved by saveScrollPosition and scrolled back to in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    // Blinks the current time while playback is paused
    private ProgressHider progressHider = new ProgressHider(new Runnable()
    {
        @Override
        public void run()
        {
            // The task can run before setCurrentTime has looked up the label, so a missing view
            // just skips this tick.
            if (currentTimeView != null)
            {
                // Shows the label when the flag is set and hides it otherwise; the flag then flips
                // so the next run does the opposite.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The refresh menu item, present only when refreshNeeded was true as the options menu was
     * built; the animation helpers do nothing to the menu while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation is wanted but has no menu item to run on yet;
     * onCreateOptionsMenu starts it when the item appears.
     */
    private boolean refreshProgress;
    /**
     * Decides whether the options menu keeps its refresh item; set when the playlist can be
     * expanded from the manager.
     */
    private boolean refreshNeeded;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityHelper parentChecker = new AndromoActivity.ParentActivityHelper();

    /**
     * Receives the player service. On connect it updates the controls, reconciles this screen's
     * playlist with the service's, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceRef, whose get() result is stored as is;
            // later code tests audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Run before the playlist is reconciled, so the controls first reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // Restore the blinking time display while paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinking();

            // Reconciliation needs both sides; without a playlist yet, the playlist manager
            // broadcast does this work later through updateServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist but not told to resume, so
                // connecting alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0)
                {
                    // Service playlist hasn't been set yet or there's no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Keeps the service from starting on its own once its player is prepared.
                    audioService.setResumeWhenReady(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use the service's instance of this playlist
                    playlist = servicePlaylist;
                    // From here on this screen and the service share one Playlist object, so
                    // current index and modes changed by either side are seen by both.
                    audioService.startPosition = 0;
                    audioService.setResumeWhenReady(false);

                    // Update the playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter is rebound to the shared instance so row highlights follow the
                    // service's current index.
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent wins over autoPlayPending, and both
                // flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0)
                {
                    // Play the track requested by the launching intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Without a requested track, a pending autoplay starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences rather than the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, merges this screen's own
     * cache file into it, and then syncs the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Everything below uses cacheService without a null check.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file
            String cacheFilename = "audio_cache.dat";
            // Chooses how to point the service at the shared file depending on whether it has a
            // cache map and which file it currently uses.
            if (cacheFilename.length() > 0)
            {
                // With no cache map loaded yet, the service is simply told to use the shared file.
                if (cacheService.cacheMap == null)
                {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
                else if (!cacheFilename.equals(cacheService.currentFilename))
                {
                    // Before switching away from another named file, that file's map is registered
                    // and saved so its state is not lost.
                    if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0)
                    {
                        // Save the current cache map under its filename
                        AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                        // Saves the map under the name it was loaded from, before setCurrentFile
                        // switches the service to the shared file.
                        cacheService.saveCache(cacheService.currentFilename);

                        cacheService.setCurrentFile(cacheFilename, false);
                    }
                    else
                    {
                        // When the service has a map but no file name, setCurrentFile is called
                        // with true instead of false.
                        cacheService.setCurrentFile(cacheFilename, true);
                    }
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio498501_cache.dat";
            if (activityCacheFilename.length() > 0)
            {
                // isNotFound decides whether the per-screen file is present; only a found file
                // that is not already the service's current file is merged.
                if (AudioCacheService.isNotFound(cacheService, activityCacheFilename))
                {
                }
                else if (!activityCacheFilename.equals(cacheService.currentFilename))
                {
                    // Merge the cache files and delete this activity's file
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    // AudioCacheLoader is asked to merge this file into the shared cache and then
                    // delete it.
                    intent.putExtra("com.ixlelix.lagubagindasoffline.extra.FILENAME", activityCacheFilename);
                    intent.putExtra("com.ixlelix.lagubagindasoffline.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // The list can now be synced against the cache, provided the playlist is already
            // known.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clears the pending loader together with the binding.
            pendingLoader = null;
        }
    };

    private AudioCacheControl pendingLoader;

    /**
     * Refreshes the seek bar and time label from the service once a second. It reposts itself only
     * while the service reports playing, so the updates stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the bar is given that value
                    // and the label falls back to 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Scheduled on the seek bar, so the next tick runs on the main thread one
                    // second later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Type and title reported to the analytics code of the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio498501_activity_title);
    }

    /**
     * Handles player broadcasts: player state, seek position, now-playing text, track change and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's, which also
            // covers the case with no service bound.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlelix.lagubagindasoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // State changed
                String state = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.STATE");
                // The state extra must name a PlayerState constant exactly; a missing or unknown
                // name makes valueOf throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                    // Preparing a new track resets the position display, shows the pause button
                    // and stops any blinking left from a pause.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing reloads duration and position and restarts the once-a-second updates
                    // through refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position on screen and blinks the current time instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // The bar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Update the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show play and cache state, so every state change redraws the list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlelix.lagubagindasoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A broadcast without the SEEK_POSITION extra resets the bar to 0.
                    int currentPosition = intent.getIntExtra("com.ixlelix.lagubagindasoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.ixlelix.lagubagindasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the track title
                String nowPlayingText = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. While the service is stopped,
                // other text is blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlelix.lagubagindasoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlelix.lagubagindasoffline.broadcast.ERROR".equals(action))
            {
                // Show error
                String error = intent.getStringExtra("com.ixlelix.lagubagindasoffline.extra.ERROR_MESSAGE");
                // Error messages replace the title; an error broadcast without a message leaves it
                // unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Listens for the cache file being loaded and then syncs the list with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache file is loaded: sync the list with what it holds
            if ("com.ixlelix.lagubagindasoffline.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
        }
    }

    /**
     * Handles the playlist manager's results: a loaded playlist, a playlist that could not be
     * loaded, an expanded playlist, a save and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: the new playlist becomes the
                // service's active one when a service exists and either has no playlist or holds
                // the same one as the old playlist.
                boolean markPlaying = true;
                if (audioService == null)
                    markPlaying = false;
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        markPlaying = false;
                }

                // The saved modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands the playlist over through a static field instead of the
                // broadcast extras.
                Playlist savedPlaylist = Audio498501_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced; it carries the service's current track and
                    // player state into the new playlist and gives it to the service.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The list now has rows whose cache state must be checked.
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the modified playlist
                    savePlaylist();

                    // Make the playlist the active one if it's playing
                    if (markPlaying)
                    {
                        // Makes the loaded playlist the service's active one and resets the
                        // service's start position to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls for the new playlist, which may or may not be the one
                    // playing.
                    refreshPlaybackUi();

                    // Blink the time display if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded playlist, but without saving here and with the refresh
                // animation stopped at the end.
                boolean markPlaying = true;
                if (audioService == null)
                    markPlaying = false;
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                        markPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist savedPlaylist = Audio498501_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Make the playlist the active one if it's playing
                    if (markPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh spinner whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the PlaylistStatus value
                String status = intent.getStringExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.STATUS");
                // An error without a status extra is ignored; any other value must name a
                // PlaylistStatus constant or valueOf throws.
                if (status == null)
                    return;

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                    case ERROR_LOADING:
                        break;

                    // Only a failed expansion changes the screen, by stopping the refresh spinner
                    // it started.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlelix.lagubagindasoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlelix.lagubagindasoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views looked up below exist after this
        // call.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers any receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio498501_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        // The controls are inflated from a stub; when inflation gives nothing the stub is hidden.
        if (stub != null)
        {
            // Inflate the layout
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The fields may already be set, so each is looked up only when missing.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The previous, next, shuffle and repeat buttons are not kept in fields; clicks reach
        // onClick by view id.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The recycler view is assumed present; many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine the activity index in the activities array
        if (activityIndex == -1)
        {
            // Class names in the array are stored without the package, so each is prefixed before
            // comparing with this class's full name.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String localClassName = getClass().getName();
            String appPackageName = getPackageName() + ".";

            // Set the activity index
            int index = 0;
            // For example, with entries Main and Audio498501 in that order, the loop stops at
            // index 1; with no match it runs to the array length, which becomes -1 below.
            for (String className : classNames)
            {
                if (localClassName.equals(appPackageName + className))
                    break;

                ++index;
            }

            if (index >= classNames.length)
                index = -1;

            activityIndex = index;
        }

        // Restore the saved state if any
        boolean savedPendingPlay = false;
        if (savedInstanceState != null)
        {
            // savedPendingPlay becomes true when the track info dialog was open or a fetch was
            // pending, and then changes the reload age passed below.
            savedPendingPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedPendingPlay;
            // Restoring lastHtmlUrl lets a recreated screen keep skipping fetches for a stream
            // whose status page failed before.
            lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoTrack != null)
                savedPendingPlay = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Scroll offset of the track info text, reapplied when the dialog is prepared again.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner that was wanted before recreation is started once the options menu exists.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play from the launching intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra leaves -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Nothing in this method sets autoPlayPending to true.
        autoPlayPending = false;
        // When the manager is already loading or expanding, its broadcast will supply the
        // playlist, so no new request is sent.
        if (!Audio498501_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist comes from the playlist manager's saved file instead of being
            // built here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Load the saved playlist; it is expanded if it can't be loaded
                refreshNeeded = true;
                // Normally a saved playlist older than one day (86,400,000 ms) is treated as
                // stale; when the track info dialog was showing or pending, 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !savedPendingPlay ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path is given to the template playlist in expandPlaylist.
                builder.path = "Audio498501/playlist_935131_636870_498501";
                // Builds the tracks straight from the four resource arrays passed just below.
                builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio498501_track_files), resources.getStringArray(R.array.Audio498501_track_titles), resources.getStringArray(R.array.Audio498501_track_descriptions), resources.getStringArray(R.array.Audio498501_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = getClass().getName();
                // The playlist exists synchronously in this branch, unlike the loaded branch which
                // waits for a broadcast.
                playlist = builder.build();

                // Creates the adapter and restores the saved list position.
                refreshPlaylistView();
            }
        }
        else
        {
            // We are already loading or expanding; just initialize the status and wait for the broadcast intent
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);

            // Resumes the refresh spinner when an expansion started earlier is still running.
            if (Audio498501_PlaylistManager.isExpanding(this))
                updateRefreshAnimation();
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request an ad for the detail layout
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // The ad is placed in the layout's contentAdLayout container.
        AdHelper.loadAd(this, layout);

        // Initialize the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can give null, in which case displayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no accent color is known yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh each time, so share and refresh are removed again whenever
        // their flags are off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned as an always-visible action with its own icon or removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Initialize animation requirements
        if (refreshNeeded)
        {
            // Keeps the refresh item so expand and collapse of its action view can animate it.
            refreshItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed is animated now.
            if (refreshProgress)
                updateRefreshAnimation();
        }
        else
        {
            // Without an expandable playlist there is nothing to refresh.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad again when the base class signals that a delayed ad load is due.
        super.onDelayedAdLoad();

        // Request an ad for the detail layout
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops the fetch callback from updating this instance after it is destroyed.
        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoTrack = null;
        // Only the reference is dropped; the connection is unbound in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // handled decides whether the base class also sees the item; items not marked handled
        // return the base class's result.
        switch (item.getItemId())
        {
            // The shuffle items do not set handled, so after changing the mode they still pass to
            // the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the stop action to the service class; without a service nothing is sent but
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                // The share text is built from the service's now-playing text when it has a track,
                // otherwise from this playlist's current track, otherwise from the screen's label.
                String songLink = "";
                // Now-playing text equal to no_track is not shared. For a web link the track's uri
                // is appended after a space, for example listening_to with Song, then a space and
                // the uri.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String now_playing = audioService.getNowPlayingText();
                    if (now_playing != null && now_playing.length() > 0)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!now_playing.equals(noTrack))
                            songLink = getString(R.string.listening_to, now_playing);
                    }

                    // The uri is appended even when there is no usable now-playing text.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink())
                    {
                        if (songLink.length() > 0)
                            songLink += " ";

                        songLink += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    songLink = buildNowPlayingText(playlist.getCurrentTrack());

                // Falls back to this screen's label from ActivityLabels, looked up by
                // activityIndex.
                if (songLink.length() == 0)
                    songLink = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songLink);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved first, so it can be restored when the expanded
                // playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;
        }

        // A false from the base class is returned only for items this method did not handle.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                MenuItem selItem = shuffleMenu.findItem(id);
                if (selItem != null)
                    selItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF, and any mode not listed in the switch, checks the off entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }

                MenuItem selItem = repeatMenu.findItem(id);
                if (selItem != null)
                    selItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The base class saves first; the keys below are read back in onCreate.
        super.onSaveInstanceState(outState);

        // Save any pending track info
        if (pendingTrackInfoTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoTrack);
        // Saved even when null, so a recreated screen gets a null back.
        outState.putString("LastBad7Html", lastHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the saved key is left out and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Dialog text is saved even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means the swatch has no primary color, so the control bar keeps its background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // applyThemeColors reads the theme again when the accent is -1.
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Tells the base class not to color the window itself.
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is answered by the shared helper for the
        // material style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class list is used to find activityIndex in onCreate.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause lets refreshPlaylistView scroll back to the same row later.
        super.onPause();
        saveScrollPosition();
        // Any retained-configuration flag ends once the activity pauses.
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a manager-backed playlist is checked; a resource-built playlist is already current.
        if (playlistExpandable)
        {
            // Resets AdHelper before the playlist checks.
            AdHelper.reset();
            PlaylistStatus status = Audio498501_PlaylistManager.readStatus(this);
            // A playlist last left expanded is expanded again; the return skips the stale-load
            // check.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            // A saved playlist is reloaded when it is older than one day.
            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Rereads the stream mode each time the screen becomes visible.
        playerType = PodcastPreferences.getStreamMode(this);

        // Binds only when neither bound nor already binding, so repeated onStart calls leave a
        // single binding.
        if (!serviceBound && !serviceStarting)
        {
            // Bind to the player service
            serviceStarting = true;
            Intent playerIntent = new Intent("com.ixlelix.lagubagindasoffline.audio.action.START", null, this, AudioService.class);
            // The player is bound with a start action and player type 0.
            playerIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started too, so downloads finish when the screen is gone
        if (!cacheBound)
        {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.ixlelix.lagubagindasoffline.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver is registered only once per start and removed in onStop.
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagubagindasoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlelix.lagubagindasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlelix.lagubagindasoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlelix.lagubagindasoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlelix.lagubagindasoffline.broadcast.ERROR");
            // Every filter adds CATEGORY_DEFAULT together with its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagubagindasoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlelix.lagubagindasoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagubagindasoffline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws the controls at once, even before the service connects; without a service they
        // show the idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // The base class stops first; the playlist is saved before the services are unbound.
        super.onStop();

        // Save the playlist and unbind from the service
        if (playlistExpandable && !Audio498501_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A sync still running would otherwise touch the cache service after it is unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is released too; serviceStarting is reset so the next onStart binds again.
        if (serviceBound || serviceStarting)
        {
            // Unbinding also covers a bind still in progress.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            // cacheService is cleared here, unlike audioService, so later checks treat the cache
            // as unavailable.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes the next refresh look the views up again.
        trackTitleView = null;
        seekBar = null;

        // No spinner is left running while the screen is hidden.
        stopRefreshAnimation();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; other positions go to playTrack, which checks the track
        // exists.
        if (position < 0)
            return;

        // Play the selected item
        playTrack(position);
    }

    @Override
    public void onContextMenu(ContextMenu menu, int position)
    {
        // Create the context menu for the current item
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // A valid index can still give a null track, in which case only the generic title and the
        // sound and share items are added.
        AudioItem item = playlist.getTrack(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Every item carries the row position as its id, so onContextItemSelected knows which
            // track was chosen.
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone needs telephony, and hasTelephony counts a device with no telephony manager as
        // having it.
        if (ringtoneEnabled && hasTelephony())
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

        // The cache and playback actions, as the track's download and player state allow
        if (item != null)
        {
            // current means the service is playing this playlist and the row is its current index;
            // the service's pause, stop and rewind items depend on it.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Without the cache service an empty cache item is used, so no cache-based entries are
            // added.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
            // Download entries are offered only for downloadable tracks that are not streams.
            if (item.isDownloadable() && !item.type.isStream())
            {
                // A queued or running download offers only cancel; an uncached track offers
                // download and play, and download only.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                else if (!cacheItem.available)
                {
                    // Group 11 downloads and then plays, group 12 only downloads.
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }

            // Exactly one of resume or play is added unless this row is playing. For the playing
            // current track neither appears, but pause is added below.
            if (current && audioService.isPaused())
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            else if (!current || !audioService.isPlaying())
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);

            // Pause appears only for the current track while it plays.
            if (current && audioService.isPlaying())
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);

            // Stop appears for the current track unless the player is stopped.
            if (current && !audioService.isStopped())
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

            // Rewind appears for the active current track, or for any track with a saved position
            // above 0 once a service is bound.
            if ((current && !audioService.isStopped()) || (audioService != null && cacheItem.progress > 0))
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);

            // A cached copy can be deleted whatever the playback state.
            if (cacheItem.available)
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An id of -1 is not a row position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the chosen track and shows the progress dialog; onPrepareDialog for
        // that dialog starts the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getTrack(itemId);
                if (track != null)
                {
                    // A missing playlist or track leaves the menu event consumed with nothing
                    // shown.
                    pendingTrackInfoTrack = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        // Each group is re-checked against its feature switch, so a disabled feature does nothing
        // even if its item was chosen.
        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Without permission to modify system settings the user is first sent to the
                    // system screen; after that, storage permission is still checked in
                    // setSoundWithPermission.
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_RINGTONE_SELECTION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_SELECTION, itemId);
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_NOTIFICATION_SELECTION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SELECTION, itemId);
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_ALARM_SELECTION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_SELECTION, itemId);
                }
                return true;

            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    // intent stays null when the playlist or track is missing, and a toast
                    // explains which.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getTrack(itemId);
                        if (track != null)
                        {
                            String songLink = buildNowPlayingText(track);
                            // buildNowPlayingText always formats listening_to, so this fallback is
                            // taken only when that formatted text is empty.
                            if (songLink.length() == 0)
                                songLink = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songLink);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Group 11: download the track, then have the service play it through a pending intent
            // once the download is done.
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null)
                {
                    // The same checks as when the menu was built are repeated, since the cache
                    // state may have changed.
                    AudioItem track = playlist.getTrack(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream())
                    {
                        // A new request code per pending intent keeps the system from treating two
                        // different autoplay requests as one, since pending intents that differ
                        // only in extras match each other.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, so the service can play the right track even
                        // after this screen is gone.
                        Intent playIntent = new Intent("com.ixlelix.lagubagindasoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        // The manager's action prefix is passed with the playlist id.
                        playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio498501_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.TITLE", title);

                        // A pending load intent is attached too, with its own new request code.
                        Intent loadIntent = Audio498501_PlaylistManager.createLoadIntent(this, "Audio498501_playlist.json");
                        playIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // getService may return null, which is reported instead of starting a
                        // download that could never play.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes through a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null)
                            cacheService.download(track.uri, false, true, autoplayIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.ixlelix.lagubagindasoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                return true;

            // Group 12: queue the download without playing it.
            case 12:
                // Download the track
                if (playlist != null)
                {
                    AudioItem track = playlist.getTrack(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream())
                    {
                        // A direct call is used when bound; the intent path below does the same
                        // through the service's DOWNLOAD action.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(track.uri);
                            return true;
                        }

                        // Uses the application context, so the request does not depend on this
                        // activity.
                        Intent downloadIntent = new Intent("com.ixlelix.lagubagindasoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Group 13: cancel a queued or running download; needs both a playlist and a bound
            // cache service.
            case 13:
                // Cancel a queued or running download
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getTrack(itemId);
                    if (track != null)
                    {
                        AudioCacheService service = cacheService;
                        String uriString = track.uri;
                        // The state is read again from the cache map, so a download that finished
                        // after the menu opened is not cancelled.
                        if (service.cacheMap != null && uriString != null && uriString.length() > 0)
                        {
                            CacheItem.CacheState state = service.cacheMap.getState(uriString);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                // The cancel goes to FileDownloader, started from the cache
                                // service.
                                Intent cancelIntent = new Intent("com.ixlelix.lagubagindasoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.FROM_URI", uriString);
                                // The cancel carries the current time and the cache file name.
                                cancelIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;

            // Play and resume both go through playTrack, which makes this playlist the service's
            // and plays the index.
            case 14:
            case 15:
                // Play the track
                playTrack(itemId);
                return true;

            // Group 16: pause only when the row is the service's current track of this playlist.
            case 16:
                // Pause the track if it's the current one
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Clears the start position and the resume flag before sending the pause
                    // action.
                    audioService.startPosition = 0;
                    audioService.setResumeWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Stop the track if it's the current one
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Group 18: rewind. The current track is sought to 0; for any other track only its
            // saved position in the cache is reset.
            case 18:
                // Rewind the track and reset its saved position
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Only the current track of the active playlist is sought to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // Other tracks need the cache service; without it nothing changes and the
                        // list is not redrawn.
                        cacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }

                    // The rows show saved positions, so a reset redraws the list.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Group 19: delete the cached copy, directly when bound or through the DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem track = playlist.getTrack(itemId);
                    if (track != null)
                    {
                        // The direct call and the DELETE intent both name the track by its uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(track.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.ixlelix.lagubagindasoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlelix.lagubagindasoffline.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the return from the system settings-permission screen is handled; all results also
        // reach the base class.
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // When permission is now granted the stored request is served;
                    // setSoundWithPermission then checks storage permission and resets the pending
                    // pair itself.
                    if (pendingRequestCode != REQUEST_NONE && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    // A refused permission drops the stored request.
                    pendingRequestCode = REQUEST_NONE;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void setContentView()
    {
        // Layout used by the base class when it sets the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Completes a fetch of a stream's status page. A result that is not ShoutcastMetadata counts
     * as a failure: the stream address is remembered in lastHtmlUrl and the dialog is shown with
     * null metadata.
     */
    static class HtmlLoadCallback extends FetchCallback
    {
        protected AudioItem item;

        HtmlLoadCallback(AndromoActivity activity, AudioItem track)
        {
            super(activity);
            item = track;
        }

        @Override
        public void onFetchComplete(Object result)
        {
            // getActivity may give null once the activity is gone, and then the result is dropped.
            Audio498501 audioActivity = (Audio498501) getActivity();
            if (audioActivity != null)
            {
                ShoutcastMetadata metadata = null;
                if (result instanceof ShoutcastMetadata)
                    metadata = (ShoutcastMetadata) result;

                // Remember a stream whose status page could not be read
                if (metadata == null)
                    audioActivity.lastHtmlUrl = item.uri;

                // showTrackInfo clears the pending fetch and posts the dialog change to the
                // handler.
                audioActivity.showTrackInfo(item, metadata);
            }
        }
    }

    /**
     * Completes a tag read for a file or asset track and fills the track info fields from the
     * result.
     */
    static class TrackInfoLoadCallback extends FetchCallback
    {
        protected AudioItem item;

        TrackInfoLoadCallback(AndromoActivity activity, AudioItem track)
        {
            super(activity);
            item = track;
        }

        @Override
        public void onFetchComplete(Object result)
        {
            Audio498501 audioActivity = (Audio498501) getActivity();
            if (audioActivity != null)
            {
                // The pending fetch is cleared first, so onSaveInstanceState stops saving it and a
                // cancel no longer reaches it.
                audioActivity.pendingTrackInfoTask = null;
                audioActivity.pendingTrackInfoTrack = null;
                audioActivity.removeDialog(GETTING_TRACK_INFO_DIALOG);

                MinimalTrackInfo info = null;
                if (result instanceof MinimalTrackInfo)
                    info = (MinimalTrackInfo) result;

                // An empty or missing tag title falls back to the playlist's title for the track.
                String title = (info != null) ? info.getTitle() : null;
                audioActivity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                // Without a result, album, artist and year become empty strings, so
                // onPrepareDialog hides those sections.
                audioActivity.trackInfoAlbum = (info != null) ? info.getAlbum() : "";
                audioActivity.trackInfoArtist = (info != null) ? info.getArtist() : "";
                audioActivity.trackInfoYear = (info != null) ? info.getYear() : "";
                audioActivity.trackInfoShoutcast = "";
                audioActivity.trackInfoDescription = item.description;
                audioActivity.trackInfoScrollY = 0;
                // Setting the flag before showDialog lets onPrepareDialog fill the dialog.
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(TRACK_INFO_DIALOG);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches clicks from the control bar by view id.
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the current playlist to the service and asks it to play the
                    // playlist's current index; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the service with a play intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may give -1 when no track is selected; the value is passed
                    // to the service as is.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.ixlelix.lagubagindasoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlelix.lagubagindasoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    // Start the service with a pause intent
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Start the service with a stop intent
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Previous and next go to the service only when it holds this playlist; otherwise
                // only the highlighted row moves until play is pressed.
                if (isPlayingCurrentPlaylist())
                {
                    // Start the service with a previous-track intent
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move the playlist position backwards and wait for the user to press play
                    if (playlist != null)
                    {
                        // The local move is shown by redrawing all rows.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    // Start the service with a next-track intent
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move the playlist forward and wait for the user to press play
                    if (playlist != null)
                    {
                        // The move is marked as manual when passed to the playlist.
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;


            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // The toggle reads the saved mode, not the playlist's, so it matches the icon.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycle through player repeat modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows
                // its message.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids other than the two track info dialogs go to the base class.
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch(id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Closing by OK or by cancel clears the flag, so a recreated screen does
                        // not refill a closed dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate progress shown while the info is fetched; the fetch itself starts
                // in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog; with no
                        // running fetch the cancel does nothing more.
                        if (pendingTrackInfoTask != null)
                        {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The dialog is filled only while it is meant to be open and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView;
                View heading;
                View lineView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status text and description are each shown with their
                // heading and line only when non-empty, and hidden entirely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // ShoutCast data
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast holds the status summary built by showTrackInfo; tag reads
                // set it empty, which hides this section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position in case we changed orientation
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                // A missing track makes the posted MissingItemRunnable report the error and remove
                // this dialog.
                AudioItem item = pendingTrackInfoTrack;
                if (item != null)
                {
                    // Non-stream tracks have their tags read; streams have their status page read
                    // instead.
                    if (!item.type.isStream())
                    {
                        // Read the track's tags in the background; the callback shows the track info
                        pendingTrackInfoTrack = item;
                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                        // Assets are opened through the asset manager and read from a file
                        // descriptor, other tracks are fetched by their uri.
                        if (item.isAsset())
                        {
                            AssetFetchTask assetTask = new AssetFetchTask(callback);
                            pendingTrackInfoTask = assetTask;
                            try
                            {
                                String uriString = item.uri;
                                // Asset tracks live under the playlist folder. For example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                                // folder leaves the uri unchanged. A recreated screen prepares
                                // this dialog before its playlist is back, and takes the folder
                                // this screen's playlist is built with.
                                String subfolder = playlist != null ? playlist.folder : "Audio498501/playlist_935131_636870_498501";
                                // An empty or null folder leaves the uri unchanged.
                                if (subfolder != null && !"".equals(subfolder))
                                    uriString = subfolder + "/" + uriString;

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which the catch below turns into an error toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // The pending fetch is cleared so nothing waits on a task that
                                // never ran.
                                pendingTrackInfoTask = null;
                                pendingTrackInfoTrack = null;

                                // Posted so the progress dialog is removed after this prepare step
                                // finishes showing it.
                                if (handler != null)
                                    handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                        else
                        {
                            // The tag fetch takes the uri and reports through the same
                            // TrackInfoLoadCallback.
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                            pendingTrackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                    else if (isNewUrl(item.uri))
                    {
                        // Read the stream's status page in the background
                        pendingTrackInfoTrack = item;
                        // Only a stream address that has not failed before is fetched; a repeat of
                        // a failed one goes straight to showTrackInfo with empty metadata.
                        HtmlLoadCallback callback = new HtmlLoadCallback(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        pendingTrackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, ShoutcastMetadata.empty());
                }
                else if (handler != null)
                    handler.post(new MissingItemRunnable(this));

                // Each fetch ends by removing this dialog in its callback or posted runnable.
                break;
            }
        }
    }

    /**
     * True for a non-null address that differs from the last stream whose status page failed; null
     * gives false, so such a stream is shown without fetching.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastHtmlUrl));
    }

    /**
     * Posted when the progress dialog is prepared with no track: shows an error, removes the
     * dialog and clears the pending track.
     */
    protected static class MissingItemRunnable implements Runnable
    {
        protected Audio498501 activity;

        public MissingItemRunnable(Audio498501 audioActivity)
        {
            activity = audioActivity;
        }

        @Override
        public void run()
        {
            if (activity == null)
                return;

            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            // Removing, not just dismissing, makes onCreateDialog build the dialog afresh next
            // time.
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
            activity.pendingTrackInfoTrack = null;
        }
    }

    /**
     * Posted when an asset cannot be opened: same error, dialog removal and cleanup as for a
     * missing track.
     */
    protected static class AssetFailureRunnable implements Runnable
    {
        protected Audio498501 activity;
        protected AudioItem item;

        public AssetFailureRunnable(Audio498501 audioActivity, AudioItem playItem)
        {
            activity = audioActivity;
            item = playItem;
        }

        @Override
        public void run()
        {
            if (activity == null)
                return;

            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
            activity.pendingTrackInfoTrack = null;
        }
    }

    /**
     * Turns a stream's status result into the info dialog's fields. The field updates and dialog
     * changes are posted to the handler, so this may be called from a fetch callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Cleared at once, so an instance save made before the posted work runs no longer records
        // a fetch.
        pendingTrackInfoTask = null;
        pendingTrackInfoTrack = null;

        if (handler != null)
        {
            // Without a handler nothing is shown, though the pending state is already cleared.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String message = "";
                    // The shared empty instance is compared by reference, so an empty result and
                    // null both show only the track title.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // A song title from the stream goes below the track title after a blank
                        // line, for example Radio, an empty line, then Song.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline (status 0 means offline), current and
                        // unique listeners, peak, maximum and bitrate.
                        message =
                                getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Tag fields are cleared, so only title, status text and description are shown
                    // for a stream.
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Gives a new playlist instance to the service while keeping the service's current track and
     * state. When it differs from the service's copy and is a different playlist, the service is
     * left alone.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Called before the field-by-field comparison below.
            Playlist.prepareComparison();

            // Compare the service's playlist with the current one
            Playlist current = playlist;
            // same stays true when the field and the service hold the same object, or when all ten
            // compared fields are equal.
            boolean same = true;
            if (current != servicePlaylist)
            {
                // A null playlist field is not an instance, so it counts as different.
                if (current instanceof Playlist)
                {
                    if (!ObjectsCompat.equals(servicePlaylist.key, current.key) || !ObjectsCompat.equals(servicePlaylist.id, current.id)
                            || !ObjectsCompat.equals(servicePlaylist.label, current.label) || !ObjectsCompat.equals(servicePlaylist.folder, current.folder)
                            || !ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectsCompat.equals(servicePlaylist.origin, current.origin)
                            || !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectsCompat.equals(servicePlaylist.revision, current.revision)
                            || !ObjectsCompat.equals(servicePlaylist.tracks, current.tracks) || !ObjectsCompat.equals(servicePlaylist.shuffledTracks, current.shuffledTracks))
                        same = false;
                }
                else
                    same = false;
            }

            // The fields differ, so the service's current track must be located in the new
            // playlist.
            if (!same)
            {
                // A playlist that isSamePlaylist does not match returns before the service is
                // touched.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Find the service's current track in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the item the service is
                // playing; otherwise the item is searched for.
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null)
                    {
                        // Searched first by equals, for example a current item equal to entry 5
                        // gives index 5.
                        if (newPlaylist.tracks != null)
                        {
                            int size = newPlaylist.tracks.size();
                            for (int i = 0; i < size; i++)
                            {
                                if (currentItem.equals(newPlaylist.tracks.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        // Fall back to matching the URI
                        if (index == -1)
                        {
                            // Then by uri ignoring case, so a.mp3 matches A.MP3.
                            String uriString = currentItem.uri;
                            if (newPlaylist.tracks != null && uriString != null)
                            {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (uriString.equalsIgnoreCase(newPlaylist.tracks.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A track not found leaves -1, which fails isValidIndex, so the new playlist keeps
                // its own current index.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new playlist takes over the service's player state so rows show the right play
            // state.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        // Reached also when the service had no playlist, which then simply receives this one.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Redraws the whole control bar from the service: active controls when the service holds this
     * playlist, idle controls and no_track text otherwise.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // Only the active playlist enables seeking; another screen's playback leaves this bar
        // idle.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
                // The bar's range is the duration, so progress and position share the same units.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is showing, the view is not
                // cached, or it reads no_track; error text set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int currentPosition = audioService.getCurrentPosition();
                // -1 means no position, shown as 0 and 0:00.
                if (currentPosition != -1)
                {
                    // Update the seek bar and current time view
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                }
                else
                    seekBar.setProgress(0);

                setCurrentTime(currentTime);

                String totalTime = "0:00";
                int duration = audioService.getDuration();
                // -1 means no duration known, shown as 0:00.
                if (duration != -1)
                {
                    // Update the total time view
                    totalTime = TimeFormatter.format(duration);
                }

                setTotalTime(totalTime);

                // Starts the once-a-second updater, which reposts itself while playing.
                if (audioService.isPlaying())
                {
                    // Keep the seek bar updated while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            // The listener is replaced on every refresh. Only drags by the user seek, and only
            // while this playlist is the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Changes made in code, such as setProgress from the updater, pass fromUser
                    // false and do nothing here.
                    if (fromUser && audioService != null)
                    {
                        // Update the current time view
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // Picks the play or pause button from the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Idle state: disabled bar at 0, both times at 0:00, no_track title, no blinking, and
            // rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the playlist adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the blink task once after the hider's delay; the running flag keeps a second call from
     * posting it again.
     */
    private void startBlinking()
    {
        if (progressHider != null)
        {
            // Guards against posting a second copy of the task.
            if (!progressHider.running)
            {
                progressHider.handler.postDelayed(progressHider.task, progressHider.delayMillis);
                progressHider.running = true;
            }
        }
    }

    /**
     * Removes pending blink runs and leaves the time label visible.
     */
    void stopBlinking()
    {
        // Nothing is reset until the time label has been looked up, including the running flag.
        if (progressHider != null && currentTimeView != null)
        {
            progressHider.handler.removeCallbacks(progressHider.task);
            progressHider.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays a track of this playlist: makes it the service's playlist, sends a play action with
     * the index, and binds if not yet bound.
     */
    private void playTrack(int index)
    {
        // The index is selected even if the track or service turns out missing below, so the row
        // stays highlighted.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        // The track is read from the adapter's playlist, so a position from a list row is checked
        // against what the list shows.
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getTrack(index);

        // Without a track or a service nothing is sent.
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeWhenReady(false);

        // Start the service with a play intent
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlelix.lagubagindasoffline.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // When not bound, the play intent itself is used to bind; otherwise the controls are
        // redrawn at once.
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it, and
     * broadcast PLAYLIST_EXPANDED; the result arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio498501_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio498501/playlist_935131_636870_498501";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();

        // The template playlist with path, source, modes and class name is handed to the manager
        // through its static field before the request starts.
        Audio498501_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets resource ids, not the arrays, and reads them itself.
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498501_track_files);
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498501_track_titles);
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498501_track_descriptions);
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498501_track_types);
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILENAME", "Audio498501_playlist.json");
        // Saves the expanded playlist under the same file name that loadPlaylistIfStale reads.
        intent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner, or records that it should start once the menu exists.
        updateRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records in
     * refreshProgress that onCreateOptionsMenu should start it.
     */
    void updateRefreshAnimation()
    {
        boolean refreshButtonHidden = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshButtonHidden = false;
        }

        // True only when there was no menu item to animate.
        refreshProgress = refreshButtonHidden;
    }

    /**
     * Collapses the action view and clears the pending flag, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshProgress = false;
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, then plays a requested
     * track when the service allows.
     */
    private void refreshPlaylistView()
    {
        // Update the playlist
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Uses the position saved by saveScrollPosition, or 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start playback if necessary
        if (playlist == null || audioService == null)
            return;

        // An explicit autoplay track is played only when the service is stopped, or paused on
        // another playlist, so playback already running is not cut off.
        if (autoPlayTrack >= 0)
        {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            // For example, a service paused on this same playlist keeps its track, while one
            // paused on another playlist is switched to the requested track.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                playTrack(autoPlayTrack);

            // The request is used up even when the play was skipped.
            autoPlayTrack = -1;
        }
        else
        {
            // Without autoPlayPending nothing more is done and the flag is left unchanged.
            if (!autoPlayPending)
                return;

            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                playTrack(0);
        }

        // Reached after either branch, so the pending request is used up.
        autoPlayPending = false;
    }

    /**
     * Syncs the list with the cache once the screen has both its playlist and the cache service:
     * called when the cache service connects, when a playlist handler has the playlist and when the
     * cache file is loaded.
     */
    private void startCacheSync()
    {
        if (playlist == null || cacheService == null)
            return;

        // Only the newest sync's result redraws the list.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Hands the playlist to the manager through its static field and asks it to save to the
     * playlist file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.SAVE", null, this, Audio498501_PlaylistManager.class);
        saveIntent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILENAME", "Audio498501_playlist.json");
        // Must be set before startService, since the manager reads the static field instead of
        // intent extras.
        Audio498501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds; the result arrives as a broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMsecs)
    {
        Intent loadIntent = new Intent("com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.LOAD", null, this, Audio498501_PlaylistManager.class);
        loadIntent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILENAME", "Audio498501_playlist.json");
        loadIntent.putExtra("com.ixlelix.lagubagindasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(loadIntent);
    }

    /**
     * Saves the first fully visible row, and the playlist's player state and current index, to
     * this activity's own preferences.
     */
    void saveScrollPosition()
    {
        if (layoutManager == null)
            return;

        // Save the first visible position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, saved as 0.
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // name() is called on playerState without a null check.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is stored before the activity goes
                // further into the background.
                editor.commit();
            }
        }
    }

    /**
     * Named preferences holding the repeat and shuffle modes, separate from the getPreferences
     * file used for the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.ixlelix.lagubagindasoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // The playlist and service are asked only when mode is null.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is saved, with the same fallbacks as the
     * repeat mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Colors the control bar's buttons and texts. With color -1 the active color comes from the
     * toolbar theme's primary text color; otherwise the given color is used. Shuffle and repeat
     * start in the inactive color.
     */
    private void applyThemeColors(int color)
    {
        int toolbarTheme;

        // Set the colors according to the theme or toolbar swatch
        if (color == -1)
        {
            toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and color -1, activeColor keeps its previous value, which is
            // COLOR_NOT_SET on the first call.
            if (toolbarTheme != 0)
            {
                // A themed Toolbar is used
                color = ThemeHelper.getPrimaryTextColor(ThemeHelper.getThemeAttributes(this, toolbarTheme));

                activeColor = color;
            }
        }
        else
            activeColor = color;

        // Set the controls' colors using the selected color
        inactiveColor = activeColor;
        // With a toolbar theme, the inactive color is derived from the theme and the active color.
        toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemeAttributes(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the texts use the active color; the icons are tinted
        // with SRC_IN.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start inactive; their update methods recolor them when the mode is
        // on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Shows exactly one of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing flag counts only when the service holds this playlist, so another playlist's
        // playback shows the play button here.
        boolean isPlaying = playing ? isPlayingCurrentPlaylist() : false;

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the label up on first use and then reuses it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so later checks still see
     * it.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * True when the service's playlist is this screen's, whatever the player state; false without
     * a service or playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Applies a shuffle mode to this playlist and the service's copy, updates the icon, saves the
     * mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            // The mode is set before shuffle is called on this playlist.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist may be another object, so it is updated separately.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isShuffled = false;

                // Copy the current shuffled order if the same items are in it
                if (playlist != null)
                {
                    if (playlist.shuffledTracks != null)
                    {
                        // The shuffled order is copied when the service's list is empty or the
                        // same length, for example 10 and 10 tracks; with 10 against 12 the
                        // service shuffles its own list.
                        if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffledTracks.size() == servicePlaylist.tracks.size())
                        {
                            servicePlaylist.shuffledTracks = new ArrayList<>(playlist.shuffledTracks);
                            isShuffled = true;
                        }
                    }
                }

                // If we could not copy this screen's order, shuffle again
                if (!isShuffled)
                    servicePlaylist.shuffle();
            }
        }

        // The icon follows the new mode at once, before the preference is written.
        updateShuffleIcon(mode);

        // Save the new shuffle mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * drawable in the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            Resources resources = getResources();
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // No drawable is set for SHUFFLE, so the current one is only recolored.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, saves the mode and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service's repeat mode is set directly, not through its playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save the new repeat mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            Resources resources = getResources();

            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                // The colorPrimary filter set here is replaced by the active-color filter applied
                // after the switch.
                case ALL_TRACKS:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Permission to modify system settings exists as a runtime grant only from Android 6.0 (M);
     * earlier versions always return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // For example, a device reporting PHONE_TYPE_NONE gets false and loses the ringtone item.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the sound once storage permission is granted; otherwise asks for it, first showing a
     * rationale when the system says one is needed.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        // Stored so the permission result, which carries only the request code, knows which track
        // to use.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog asks for the permission with the stored request code only after
            // OK; cancel clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog explaining the requested permission, then request the permission
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio498501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = REQUEST_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = REQUEST_NONE;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request codes map one to one to sound kinds; any other code sets nothing.
                case REQUEST_RINGTONE_SELECTION:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SELECTION:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SELECTION:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }

            // The request has been served, so the stored pair is cleared.
            pendingRequestCode = REQUEST_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for this package's settings permission; the
     * answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Show a dialog explaining the permission we'll request
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.ixlelix.lagubagindasoffline"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = REQUEST_NONE;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = REQUEST_NONE;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds the rationale dialog. OK and Cancel share one listener that tells them apart by the
     * which value; back or outside-tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Show the rationale for the permission
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // The same listener handles both buttons.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The request code identifies the sound kind; the track comes from pendingTrackIndex, stored
     * before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_SELECTION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION_SELECTION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_ALARM_SELECTION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, including a refusal or an unrelated code.
        pendingRequestCode = REQUEST_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Ignores null or empty text; otherwise updates and shows the shared toast.
     */
    private void showToast(String text)
    {
        // Show a toast message
        if (text != null && text.length() > 0)
        {
            // Created once with empty text and reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text: the title with album, artist and year in parentheses, then the uri for
     * web links, all inside listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, title Song with no album, artist Band and year 1999 gives Song
                // (Band, 1999); with album Hits as well it gives Song (Hits, Band, 1999).
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                // A web link appends a space and its uri to the title text.
                if (item.isWebLink())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                // Without a title the uri is used, and with neither, an empty string is formatted
                // into listening_to.
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // The text is always wrapped in listening_to, so the result is not empty even for an empty
        // title.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts SetRingtoneService for the track at position, unless storage is not mounted, the
     * track is a stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsSound(int position, int soundType)
    {
        // Mounted external storage is required; otherwise a message names the sound kind.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getTrack(position);
            }
            else
            {
                Toast.makeText(Audio498501.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null)
            {
                // Streams are refused with a message naming the sound kind.
                if (item.type.isStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(Audio498501.this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE)
                {
                    Toast.makeText(Audio498501.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service receives the track, its playlist folder and the sound kind.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlelix.lagubagindasoffline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ixlelix.lagubagindasoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixlelix.lagubagindasoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
            }
            else
                Toast.makeText(Audio498501.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound kind to its display name.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId;
        switch (soundType)
        {
            case SOUND_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case SOUND_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case SOUND_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                // Any value other than the three sound kinds throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Checks each track's cache entry against the cache service and files in the background, and
     * redraws the list if anything changed. It reads the activity's playlist and service fields
     * directly.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes the task's result; onPostExecute redraws the rows only when it is true.
            boolean recyclerViewNeedsUpdate = false;

            // Sync the playlist cache data with the cache database
            AudioItem playingItem = null;
            if (playlist != null && cacheService != null)
            {
                // Storage counts as available when mounted read-write or read-only; without it
                // every cached file counts as missing.
                boolean storageAvailable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    storageAvailable = true;

                // Queued downloads are started only when a Wi-Fi connection is reported.
                boolean wifi = NetworkChecker.isWifiConnected();
                boolean playlistPlaying = false;

                if (audioService != null)
                {
                    // Check if we're playing the playlist
                    playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When this playlist is not playing, playingItem is AudioItem.empty(), and
                    // itemPlaying is computed from its uri as well.
                    if (playlistPlaying)
                        playingItem = audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    // The loop stops early when the task is cancelled.
                    int itemCount = playlist.getTrackCount();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getTrack(i);
                        if (item == null)
                            continue;

                        String uriString = item.uri;

                        // Check if the item is playing
                        boolean itemPlaying = false;
                        // An item counts as playing when AudioItem.getFileName gives the same name
                        // for its uri and the playing uri, ignoring case.
                        if (playingItem != null && item.uri != null && playingItem.uri != null)
                        {
                            String file = AudioItem.getFileName(item.uri);
                            String playingFile = AudioItem.getFileName(playingItem.uri);
                            if (file.equalsIgnoreCase(playingFile))
                                itemPlaying = true;
                        }

                        // Tracks with no cache entry skip the file checks but may still get a
                        // playback state below.
                        if (cacheService.hasItem(uriString))
                        {
                            // Check for deleted files and queued downloads
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            // An entry marked available whose file is missing, empty-named or
                            // unreadable for lack of storage is marked unavailable.
                            if (cacheItem.available)
                            {
                                boolean itemCacheFileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!itemCacheFileExists)
                                {
                                    cacheService.setItemFlag(uriString, false);
                                    recyclerViewNeedsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not yet marked available is marked so if its
                                // file exists, or reset to NONE if not.
                                boolean itemCacheFileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (itemCacheFileExists)
                                    cacheService.setItemFlag(uriString, true);
                                else
                                    cacheService.setStatus(uriString, CacheItem.CacheState.NONE);

                                // Either outcome changes the row, so the list is redrawn.
                                recyclerViewNeedsUpdate = true;
                            }

                            // Check the current state
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Start queued downloads when allowed
                            if (wifi && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Only downloadable non-stream tracks are queued.
                                if (item.isDownloadable() && !item.type.isStream())
                                    cacheService.enqueueDownload(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !itemPlaying))
                            {
                                // Update the state to show stopped
                                cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                // A PLAYING or STREAMING entry for a track that is not the one
                                // playing here is shown as STOPPED.
                                recyclerViewNeedsUpdate = true;
                            }
                        }

                        // Update the current item if it's playing or paused
                        if (playlistPlaying && itemPlaying)
                        {
                            // The playing track's entry gets STREAMING, PLAYING or PAUSED; any
                            // other player state skips the update and the redraw.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                            }
                            else if (audioService.isPaused())
                                cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            // The playing track's row is redrawn on every sync.
                            recyclerViewNeedsUpdate = true;
                        }
                    }
                }
                else
                {
                    // Update the playlist cache item states
                    int itemCount = playlist.getTrackCount();
                    // Without a service, only the file checks are done.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getTrack(i);
                        if (item == null)
                            continue;

                        String uriString = item.uri;
                        // Tracks with no cache entry are skipped.
                        if (!cacheService.hasItem(uriString))
                            continue;

                        // Check for deleted files
                        CacheItem cacheItem = cacheService.getItem(uriString);
                        if (cacheItem.available)
                        {
                            boolean itemCacheFileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!itemCacheFileExists)
                            {
                                cacheService.setItemFlag(uriString, false);
                                recyclerViewNeedsUpdate = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean itemCacheFileExists = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (itemCacheFileExists)
                                cacheService.setItemFlag(uriString, true);
                            else
                                cacheService.setStatus(uriString, CacheItem.CacheState.NONE);

                            recyclerViewNeedsUpdate = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                if (cacheService != null)
                {
                }
            }

            // A Boolean is returned so onPostExecute can read the flag from the generic result.
            return new Boolean(recyclerViewNeedsUpdate);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task's result is dropped, so only the newest sync redraws the list.
            if (isCancelled())
                return;

            boolean recyclerViewNeedsUpdate = (Boolean)(result);
            // Without a change, or without a list view, the rows are left as they are.
            if (recyclerViewNeedsUpdate && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
