/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * PlaylistLoader and keeps the result only if it is young enough. An expand rebuilds the shared
 * current playlist from four string-array resources through a PlaylistExpander, and can save it
 * afterwards. A save writes the current playlist to a named file. The static currentPlaylist
 * carries results between requests, so an expand or save relies on an earlier load, expand or
 * setCurrentPlaylist call. Each step records a PlaylistStatus in memory and in shared preferences,
 * where static helpers read it without a service instance, and cancel requests reach the running
 * loader or expander through volatile fields.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading and saving playlists.
 *
 */
public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Root of every action, broadcast and preferences name below; extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String SERVICE_PREFIX = "com.lanviro.britneyspearsbestmusicoffline.Audio472459.PlaylistManager";
	static final String EXTRA_PREFIX = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_PREFIX = SERVICE_PREFIX + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = SERVICE_PREFIX + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The preferences file name equals SERVICE_PREFIX, and it holds a single key, the status name.
     */
    private static final String SP_NAME = SERVICE_PREFIX;
    private static final String SP_STATUS = "STATUS";


	private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread, so a cancel shows up in a running request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Creates the service.
	 */
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent =
            new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio472459_PlaylistManager.class);
        // The file name is required; onHandleIntent rejects a null or empty name with
        // ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Do not force a refresh
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error; every path except
     * cancel sets a status first, and cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();

        try {
            // Taken before load so the time spent reading does not count towards the file's age.
            final long timeBeforeLoading = System.currentTimeMillis();
            this.loader.load(
                    this, // Context
                    fileName);

            if (this.loader.isCancelled() || this.loader.isFailed()) {
                // This is cancelled or failed
                if (this.loader.isFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // If the file is not too old, then load it
            final long age = timeBeforeLoading - this.loader.timestamp;
            // Example: with a one-day limit of 86,400,000 ms and a file stamped two hours earlier,
            // age is 7,200,000 and the playlist is kept as FRESH; a timestamp later than the start
            // time gives a negative age and counts as STALE.
            if (maxAgeMillis <= 0 || (0 <= age && age <= maxAgeMillis)) {
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the PLAYLIST_LOADED broadcast goes out in
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // Playlist too old
                this.setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // Playlist not in the cache
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component; no stored value gives UNKNOWN,
     * and a stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp!= null && sp.contains(SP_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Actions start with this prefix plus "action." and broadcasts with this prefix plus
     * "broadcast.".
     */
    static public String getActionPrefix() {
        return SERVICE_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a successful write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, which onDestroy leaves alone while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            try {
                this.loader.save(
                    this,    // Context
                    fileName);

                this.setStatus(PlaylistStatus.SAVED);

				// Tell listeners what just happened
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory copy that broadcastError reads and persists the name for getStatus;
     * commit writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(SP_STATUS, status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Sends the current in-memory status, so callers set the failing status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Tell listeners what just happened
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio472459_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null)
            broadcastIntent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(Audio472459_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step any service instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * @see android.app.IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService
	 */
	@Override
	public void onDestroy() {
        // The loader is left alone while saving; otherwise it is flagged only when pending or
        // running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isPending() || this.loader.isRunning())) {
            // Shutdown loader only if it looks to be running
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			// Shutdown expander only if it looks to be running
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so even a rejected request passes through
                // LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A cancel may come from the service flag, the loader or the expander; any one
                    // of them turns the result into CANCELLED_LOADING.
                    if (!this.cancelled &&
                        (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Tell listeners what just happened
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // gets the playlist just loaded.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // Playlist not loaded
                            // Tell listeners what just happened
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist to expand is whatever a previous request or setCurrentPlaylist left
                // in the static field.
                final Playlist compressedPlaylist = currentPlaylist;
                if (compressedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;

                // Saving needs the boolean extra set and a file name other than the empty string.
                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion starts skips building the expander
                // entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, compressedPlaylist.id);
                    return;
                }
                else if (compressedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        this.expander = new Playlist.PlaylistExpander(
                            compressedPlaylist.id,
                            compressedPlaylist.title);

                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is carried over from the compressed playlist; only the tracks
                        // come from the resource arrays.
                        this.expander.description = compressedPlaylist.description;
                        this.expander.category = compressedPlaylist.category;
                        this.expander.author = compressedPlaylist.author;
                        this.expander.artwork = compressedPlaylist.artwork;
                        playlist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancelled expander wins even if a playlist was built, and the shared playlist
                // is then left unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    // This is cancelled and expander is shutting down
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, compressedPlaylist.id);
                }
                else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Tell listeners what just happened
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the compressed playlist, so a later SAVE writes the expanded one.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // Runs after the EXPANDED broadcast, so listeners hear of the expansion before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, compressedPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist the save fails and the status becomes ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Well, do nothing here
            }
		}
	}

	/**
	 * @see android.app.IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, unlike
			// onHandleIntent, which waits behind the running request, so this is where a cancel
			// can interrupt work.
			if (ACTION_CANCEL.equals(action)) {
                // Never reset on this instance, so later loads on it report CANCELLED_LOADING and
                // later expands stop at the early cancel check.
                this.cancelled = true;
				if (this.loader != null) {
					// Shutdown loader
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					// Shutdown expander
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
