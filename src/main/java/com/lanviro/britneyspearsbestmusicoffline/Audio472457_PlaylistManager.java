/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action. A load stores its result in the static
 * currentPlaylist, and a later expand builds a new playlist from that one and can then save it.
 * Each step writes a PlaylistStatus to shared preferences through setStatus, so the static
 * is-helpers can query progress from any context. A cancel intent is caught in onStartCommand on
 * the main thread, where it flags the running loader or expander.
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

public class Audio472457_PlaylistManager extends
        IntentService {
    /**
     * Builds every action and broadcast name below; the extra keys use their own literal prefix
     * instead.
     */
    public static String getActionPrefix() {
        return "com.lanviro.britneyspearsbestmusicoffline.Audio472457.PlaylistManager.";
    }

    /**
     * Used both as a request extra and as an extra on the loaded, not-loaded, saved and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; loadPlaylist treats zero or a negative value as no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are resource ids of string arrays passed as parallel arrays
     * to the expander; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant name, sent on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS
            = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.STATUS";

    /**
     * One day. This default applies only when the intent has no max-age extra, and
     * createLoadIntent always sets one.
     */
    public static final long DEFAULT_MAX_AGE
            = DateUtils.DAY_IN_MILLIS;

    /**
     * Status is kept here as well as in memory so the static helpers can read it without a service
     * instance.
     */
    public static final String PREFS_FILE
            = "com.lanviro.britneyspearsbestmusicoffline.Audio472457.PlaylistManager";
    public static final String PREFS_STATUS
            = "STATUS";

    /**
     * The load, expand and save actions are handled in onHandleIntent; the cancel action takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process
     * receive them.
     */
    public static final String PLAYLIST_LOADED      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_PLAYLIST       = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance; expand reads it and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Never reset within an instance, so once set, every later load or expand this instance
     * handles reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private   LocalBroadcastManager broadcaster;

    /**
     * Names the worker thread the IntentService creates.
     */
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which disables the staleness check, so DEFAULT_MAX_AGE never applies
     * to intents built here.
     */
    static Intent createLoadIntent (
            Context  context,
            String         filename) {
        Intent i = new Intent(
                ACTION_LOAD,
                null, context,
                Audio472457_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(i);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (null != sp &&
                sp.contains(PREFS_STATUS)) {
            resultStatus = PlaylistStatus.valueOf(
                    sp.getString(PREFS_STATUS,
                            PlaylistStatus.UNKNOWN.name())
            );
        }
        return(resultStatus);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status
        );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. If the
     * loader reports cancelled, the status is left as the caller set it, which is LOADING; if it
     * reports failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            String    filename,
            long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Captured before the load, so age is measured from when loading started: timestamp
            // 1000, now 5000, max age 3000 gives age 4000 and STALE.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!(this.loader.isCancelled()) &&
                    !(this.loader.isFailed())) {
                // A timestamp later than now gives a negative age, which is rejected as STALE
                // whenever a positive max age is set.
                long playlistAge = (now - this.loader.timestamp);
                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs <= 0L ||
                        (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.loader.isFailed()) {
                // A cancelled loader matches neither branch, so no status is written and the
                // caller's cancellation check decides the outcome.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException f) {
            // Caught before IOException because FileNotFoundException is a subclass; the order
            // separates NOT_FOUND from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }

    /**
     * Saves through a loader wrapping the playlist; a null playlist, a null filename, an empty
     * filename or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(
            Playlist playlist,
            String       filename) {
        boolean saved = false;
        if (null != playlist &&
                null != filename &&
                !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this save, and it skips cancelling
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent(
                        PLAYLIST_SAVED);
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,
                        filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The error broadcast carries ERROR_SAVING because the status is set first, and it carries
        // the filename only when it is not null.
        if (!(saved)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status first and then persists it with commit, which writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS,
                        this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status was set last, so each caller calls setStatus before this; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent(
                ERROR_PLAYLIST);
        intent.setAction(ERROR_PLAYLIST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist an expand starts from, without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return(Audio472457_PlaylistManager.currentPlaylist);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled, except during a save, so a save
        // in progress is not flagged as cancelled.
        if((this.status != PlaylistStatus.SAVING) &&
                null != this.loader &&
                (this.loader.isPending() ||
                        this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander &&
                (this.expander.isPending() ||
                        this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // The cancel intent still goes to super and gets queued, and onHandleIntent
                // ignores it when it comes up.
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty filename moves the status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                if (null != filename &&
                        !("".equals(filename))) {
                   Playlist pl = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancel wins even when a playlist came back;
                    // the expander may be one left over from an earlier expand in this instance.
                    if (cancelled ||
                            (null != this.loader &&
                                    this.loader.isCancelled()) ||
                            (null != this.expander &&
                                    this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != pl) {
                        Intent appIntent = new Intent(
                                PLAYLIST_LOADED);
                        appIntent.setAction(PLAYLIST_LOADED);
                        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the starting point for later expand and save
                        // intents.
                        this.currentPlaylist = pl;
                        appIntent.putExtra(EXTRA_FILENAME, filename);
                        appIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcaster.sendBroadcast(appIntent);
                    } else {
                        // The status sent can be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent appIntent = new Intent(
                                PLAYLIST_NOT_LOADED);
                        appIntent.setAction(PLAYLIST_NOT_LOADED);
                        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        appIntent.putExtra(EXTRA_STATUS, status.name());
                        appIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(appIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl;
                String playlistId = null;
                // Without a current playlist the expand fails at once with ERROR_EXPANDING and an
                // error broadcast with neither filename nor id.
                if (null != this.currentPlaylist) {
                    playlistId = this.currentPlaylist.id;
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only the empty string turns saving off here; a null filename still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!("".equals(filename))) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel received before expansion starts returns early, without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, this.currentPlaylist.id);
                        pl = null;
                        return;
                    } else if (null != this.currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander takes the id and title of the current playlist, copies
                            // its other metadata, and builds a new playlist from the four parallel
                            // resource arrays.
                            this.expander = new Playlist.PlaylistExpander(this.currentPlaylist.id,
                                    this.currentPlaylist.title);
                            if (null != this.expander) {
                                String[] audioFiles = resources.getStringArray(audioFilesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = this.currentPlaylist.description;
                                this.expander.category = this.currentPlaylist.category;
                                this.expander.author = this.currentPlaylist.author;
                                this.expander.artwork = this.currentPlaylist.artwork;
                                pl = this.expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                    // Cancellation is checked before the result, as in the load path.
                    if (null != this.expander && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != pl) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist before PLAYLIST_EXPANDED is
                        // sent, and it then replaces currentPlaylist, so a later save writes the
                        // expanded version.
                        AudioService.onPlaylistExpanded(pl);
                        Intent appIntent = new Intent(
                                PLAYLIST_EXPANDED);
                        appIntent.setAction(PLAYLIST_EXPANDED);
                        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = pl;
                        appIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcaster.sendBroadcast(appIntent);
                        // With a chained save the status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING, and a second broadcast follows the expanded one.
                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; savePlaylist sets SAVING
                // again and reports ERROR_SAVING when it is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio472457_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
