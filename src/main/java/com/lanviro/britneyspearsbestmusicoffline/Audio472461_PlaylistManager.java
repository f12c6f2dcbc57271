/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with track data from string-array resources, and saving it back to a file. Each
 * step records its progress both in the volatile status field and in private shared preferences,
 * so the static is/read helpers can query it from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static loadedPlaylist links
 * the steps: a successful load or expand stores into it, and expand and save read from it, so
 * expand fails unless a playlist was loaded or set first. Cancel intents are handled on the main
 * thread in onStartCommand by setting flags that the worker checks after a load or expand returns.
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

public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; it stays null until a load or expand
     * succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by onStartCommand and never reset, so once set it makes every later load or
     * expand in this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * that is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;


    /**
     * Only the load action is public and has an intent builder here (createLoadIntent); the other
     * actions are private to this class.
     */
    public static final String loadAction = getActionPrefix() + "action.LOAD";
    private static final String expandAction = getActionPrefix() + "action.EXPAND";
    private static final String saveAction = getActionPrefix() + "action.SAVE";
    private static final String cancelAction = getActionPrefix() + "action.CANCEL";


    /**
     * Returns UNKNOWN when no STATUS key has been stored yet; the stored value is always an enum
     * name written by setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefsKey(), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only checks age when it
     * is positive; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent loadIntent = new Intent(loadAction, null, packageContext, Audio472461_PlaylistManager.class);
        loadIntent.putExtra(filenameKey, filename);
        loadIntent.putExtra(maxAgeKey, 0L);
        return loadIntent;
    }

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    private static final String broadcastPlaylistNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistSaved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastError = getActionPrefix() + "broadcast.ERROR";


    /**
     * Keys use a different prefix from the actions, e.g. filenameKey becomes
     * "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME"; senders and
     * receivers must use these same constants.
     */
    private static final String filenameKey = getExtraPrefix() + ".extra.FILENAME";
    private static final String maxAgeKey = getExtraPrefix() + ".extra.MAX_AGE_MILLISECS";
    private static final String playlistIdKey = getExtraPrefix() + ".extra.PLAYLIST_ID";
    private static final String saveAfterExpandingKey = getExtraPrefix() + ".extra.SAVE_AFTER_EXPANDING";
    private static final String statusKey = getExtraPrefix() + ".extra.STATUS";
    private static final String filesResIdKey = getExtraPrefix() + ".extra.FILES_RES_ID";
    private static final String titlesResIdKey = getExtraPrefix() + ".extra.TITLES_RES_ID";
    private static final String descriptionsResIdKey = getExtraPrefix() + ".extra.DESCRIPTIONS_RES_ID";
    private static final String trackTypesResIdKey = getExtraPrefix() + ".extra.TRACK_TYPES_RES_ID";

    private static final String getExtraPrefix() {
        return "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager";
    }

    private static final String getPrefsKey() {
        return "com.lanviro.britneyspearsbestmusicoffline.Audio472461.PlaylistManager";
    }

    public static final String getActionPrefix() {
        return "com.lanviro.britneyspearsbestmusicoffline.Audio472461.PlaylistManager.";
    }


    // Loads the playlist file; a positive maxAgeMillis rejects files older than that as stale.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a cancel arriving mid-load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before the load, so the time the load takes is not counted in the file's age.
            long loadTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load ends ERROR_LOADING. A cancelled one returns null without changing
            // status and is caught by the caller's cancellation check.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // With a one-day limit of 86,400,000 ms and a file stamped two days ago, ageMillis is
            // 172,800,000, which exceeds the limit, so the result is STALE; a timestamp in the
            // future gives a negative age and is also STALE.
            long ageMillis = loadTimeMillis - loader.timestamp;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Reached only after one of the exceptions above, so the result is null with NOT_FOUND or
        // ERROR_LOADING recorded.
        return playlist;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the caller goes on to
     * broadcast it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPrefsKey(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(statusKey, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(filenameKey, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(playlistIdKey, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, which needs
        // it for every result broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the loader created by savePlaylist is not
        // marked cancelled; a load or expand still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers read the stored preference rather than the field, so they need only a context,
     * not a running instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (loadAction.equals(action)) {

                // LOADING is recorded before the filename is checked, so queries see the load as
                // in progress at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(filenameKey);
                // Falls back to one day when the extra is absent; createLoadIntent always passes
                // 0.
                long maxAgeMillis = intent.getLongExtra(maxAgeKey, DateUtils.DAY_IN_MILLIS);
                // This local shadows the static field, which changes only through
                // setLoadedPlaylist after a successful load.
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /*playlistId*/ null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null result, because a cancelled load returns null
                    // without setting a status; this branch gives it CANCELLED_LOADING. An
                    // expander cancelled earlier in this instance also lands here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, /*playlistId*/ null);
                    }
                    else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastPlaylistLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(filenameKey, filename);
                        broadcastIntent.putExtra(playlistIdKey, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING,
                        // which receivers can read to tell why nothing was loaded.
                        broadcastIntent.putExtra(statusKey, status.name());
                        broadcastIntent.putExtra(filenameKey, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (expandAction.equals(action)) {
                // Stays empty only on the early-return path below; afterwards it holds the loaded
                // playlist's id for error broadcasts.
                String playlistId = "";
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename*/ null, /*playlistId*/ null);
                    return;
                }
                // Each resource id defaults to 0 when the sender omits it; the four arrays are
                // passed together to the expander.
                int filesResId = intent.getIntExtra(filesResIdKey, 0);
                int titlesResId = intent.getIntExtra(titlesResIdKey, 0);
                int descriptionsResId = intent.getIntExtra(descriptionsResIdKey, 0);
                int trackTypesResId = intent.getIntExtra(trackTypesResIdKey, 0);
                String filename = intent.getStringExtra(filenameKey);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; an empty filename turns saving off.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(saveAfterExpandingKey, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*filename*/ null, playlistId);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id and title and copies
                        // its description, artwork, category and author, so the expanded playlist
                        // keeps that metadata.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.artwork = loadedPlaylist.artwork;
                            expander.category = loadedPlaylist.category;
                            expander.author = loadedPlaylist.author;
                            expandedPlaylist = expander.expand(audioFiles, audioTitles, descriptions, audioTrackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before the result, so an expand cancelled by
                // onStartCommand ends as CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*filename*/ null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistExpanded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist with the expanded one, so a later save action
                    // writes the expanded version.
                    setLoadedPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(playlistIdKey, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Saving runs after the expanded broadcast on the same worker thread, so
                    // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename*/ null, playlistId);
                }
            }
            else if (saveAction.equals(action)) {
                // Set here so isSavingOrExpanding is true right away; savePlaylist may replace it
                // with ERROR_SAVING when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(filenameKey);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (cancelAction.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success it broadcasts the filename,
     * and on failure it records ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /*playlistId*/ null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the field, where onDestroy
            // sees it together with the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastPlaylistSaved);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(filenameKey, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, /*playlistId*/ null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (cancelAction.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then runs its own cancellation of any
                // pending loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
