package com.ixlelix.lagubagindasoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlelix.lagubagindasoffline.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save commands one at a time on its worker thread.
 * Status is kept in shared preferences so other components can query it, and results are sent as
 * local broadcasts.
 */
public class Audio498501_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager";
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.";
	private static final String LOAD_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.ixlelix.lagubagindasoffline.Audio498501.PlaylistManager.broadcast.ERROR";
	private static final String FILENAME_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlelix.lagubagindasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	// one day in milliseconds
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

	// variables to track the playlist state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // indicates if the user has cancelled
										// the current action
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist replace
	 * it.
	 */
	private static Playlist currentPlaylist;

	public Audio498501_PlaylistManager() {
		super("Audio498501_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	// Check whether the PlaylistManager is currently in the expand state
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Create a command to have the PlaylistManager load the specified playlist
	// file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio498501_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// 0 turns off the age check in loadPlaylist.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// set default status value to unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// set result to the playlist manager status saved as a shared preference
			result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// event handlers
	public void onCreate() {
		super.onCreate();
		// get an instance of the local broadcast manager so we can fire local events
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any load or expand still in progress,
		// but leave the file state alone while saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.
					state == PlaylistFile.FileState.LOADING
					|| playlistFile.state == PlaylistFile.FileState.SAVING)) {
				playlistFile.state = 
						PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.INITIALIZED 
			|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// perform action based on incoming intent
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		long maxAge = DEFAULT_MAX_PLAYLIST_AGE;
		// Try to load a playlist if the intent is a load command and the command
		// specifies the filename to load
		if (LOAD_ACTION.equals(action)) {
			String filename;
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(FILENAME_EXTRA);
			long requestedMaxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, requestedMaxAge);
			// Cancellation is checked after loading. Any of the three cancel signals gives
			// CANCELLED_LOADING instead of a result.
			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					// if loading was successful set the current playlist
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			// Expand the current playlist
			String filename = null;
			boolean saveExpandedPlaylist = false;
			Playlist results = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a local reference, so later changes to currentPlaylist do not change what
			// this command expands.
			Playlist currentLocalPlaylist = 
					currentPlaylist;
			if (currentLocalPlaylist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentLocalPlaylist.id;
			// All four resource ids must be supplied; getStringArray throws
			// Resources.NotFoundException for the default 0.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			filename = intent.getStringExtra(FILENAME_EXTRA);
			// Save only when asked and the filename is not empty. A null filename passes this
			// check, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
					saveExpandedPlaylist = true;
			}
			// Perform the expansion if it hasn't been cancelled
			if (!cancelled) {
				if (currentLocalPlaylist != null) {
					// Expand the playlist
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = 
							new Playlist.PlaylistExpander(
								currentLocalPlaylist.id,
								currentLocalPlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.title = currentLocalPlaylist.title;
							expander.author = currentLocalPlaylist.author;
							expander.description = currentLocalPlaylist.description;
							expander.category = currentLocalPlaylist.category;
							Playlist expandResults = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							if (expandResults != null) {
								results = expandResults;
							}
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentLocalPlaylist.id);
				return;
			}
			// if the expand operation was cancelled bail out
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (results != null) {
				// successful expand operation
				// notify the audio service and set the current playlist to the results
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(currentLocalPlaylist);
				if (results != null) {
					// publish the expanded event
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = results;
					expandedIntent.putExtra(PLAYLIST_ID_EXTRA, results.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Saving starts after the EXPANDED broadcast, so its SAVING and SAVED statuses
				// follow it.
				if (saveExpandedPlaylist) {
					// Expanded playlist is configured to be saved so save it
					savePlaylist(results, filename);
				}
			} else {
				// null results so the expand failed; broadcast an error status
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			// perform processing to write out the current playlist to the
			// specified media list file
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist is when this command runs; a null playlist or a
			// missing filename gives ERROR_SAVING.
			savePlaylist(currentPlaylist, intent
					.getStringExtra(FILENAME_EXTRA));
		} else if (CANCEL_ACTION.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each command arrives, while onHandleIntent works through its
	 * queue. That lets a cancel reach an operation already in progress. The flag stays set for the
	 * rest of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Gets called every time a command is issued to the service.
		if (intent != null) {
			String action = intent.getAction();
			// the only command handled here is the cancel command
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				// mark any file IO operation that's in progress as cancelled
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				// cancel any expand operation in progress
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * maxAge is a maximum age in milliseconds; 0 or less disables the check. Example: a file
	 * saved two days ago with a one-day limit is STALE, and so is a timestamp in the future.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new PlaylistFile();
		Playlist result = null;
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the age.
				long currentTime = System.currentTimeMillis();
				// tell playlistFile to load the specified playlist file from local
				// storage creating a corresponding Playlist object
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.state == 
						PlaylistFile.FileState.FAILED) {
					// loading was cancelled or an error occurred while loading
					if (playlistFile.state == PlaylistFile.FileState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// calculate playlist age
				long playlistAge = currentTime - playlistFile.timestamp;
				// if playlist is considered too old, do not use it
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is stored before AudioService is notified.
				result = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				// hand the loaded playlist to the AudioService
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Updates both the in-memory field and the shared preference. commit is synchronous, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				// store the playlist manager status as a shared preference
				// so the interested clients can query it if required
				spe.putString(STATUS, newStatus.name());
				// commit the change so clients see it right away
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// broadcast an error with the specified info
		// could be filename, playlistId, both or nothing
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Read from the field, so callers must set the status before broadcasting.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a cancel or onDestroy now acts on this save's file state.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			DataOutputStream dos = null;
			try {
				playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
				dos = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(dos);
				playlistFile.state = PlaylistFile.FileState.SAVED;
			} catch (IOException e) {
				playlistFile.state = PlaylistFile.FileState.FAILED;
				throw e;
			} finally {
				// An IOException from write, flush or close reaches the outer catch and ends as
				// ERROR_SAVING.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			// notify listeners that a new playlist (different from the current one)
			// has been saved
			Intent savedIntent = new Intent();
			savedIntent.setAction(PLAYLIST_SAVED_ACTION);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(savedIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
