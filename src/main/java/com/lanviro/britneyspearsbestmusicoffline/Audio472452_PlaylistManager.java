/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast that carries the filename, the playlist
 * id or the status name. Each status change goes through setStatus, which stores it in a volatile
 * field and in private shared preferences, so the static helpers such as readStatus and isLoading
 * can query it from other components. The loaded or expanded playlist is kept in a static field,
 * and EXPAND and SAVE both read that field, so a successful LOAD or a call to setCurrentPlaylist
 * has to come before them. A CANCEL intent is handled in onStartCommand on the main thread: it
 * raises a flag and cancels the active loader or expander, and onHandleIntent checks for that when
 * the blocking work returns.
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

public class Audio472452_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.lanviro.britneyspearsbestmusicoffline";
    /**
     * Every request action and broadcast action built below starts with this prefix, and
     * getActionPrefix returns it to callers.
     */
    public static final String ACTION_PREFIX = PACKAGE + ".Audio472452.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST =
            ACTION_PREFIX + "broadcast.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * Used as the name of the shared preferences file, and STATUS_PREF_KEY is the single key
     * inside it.
     */
    public static final String PLAYLIST_STATUS_PREF_KEY =
            PACKAGE + ".Audio472452.PlaylistManager";
    public static final String STATUS_PREF_KEY = "STATUS";
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String EXTRA_FILENAME =
            PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            PACKAGE + ".PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives each service instance. It is written after a successful load or
     * expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for each load and save, and cancelled from onStartCommand or onDestroy on the main
     * thread. Volatile, so that thread sees the current instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand when a CANCEL intent arrives. The LOAD handler checks it after
     * loading, and the EXPAND handler checks it before expanding.
     */
    private volatile boolean cancelled;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so saved data is accepted
     * whatever its timestamp. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context _context,
                                   final String _filename) {
        Intent intent = new Intent(Audio472452_PlaylistManager.ACTION_LOAD,
                null, _context,
                Audio472452_PlaylistManager.class);
        intent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, _filename);
        intent.putExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, the data is stale, the file is missing
     * or reading throws. Cancel leaves the status unchanged for the caller to handle.
     */
    private Playlist loadPlaylist(final String _filename,
                                  final long _maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // maps to NOT_FOUND rather than ERROR_LOADING.
        try {
            // The time is taken before the load, so the time spent reading does not add to the
            // data's age.
            long curTime = System.currentTimeMillis();
            loader.load(this, _filename);
            if (loader.isCancelled() || loader.isFailed()) {
                //nothing to return
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                long dataTime = loader.timestamp;
                // Example: with a one-day max age of 86,400,000 ms and data written 25 hours
                // earlier, age is 90,000,000 ms, which is over the limit, so STALE is set and null
                // is returned. A negative age, meaning a timestamp in the future, is also treated
                // as stale.
                long age = curTime - dataTime;
                if ((_maxAgeInMillisecs > 0)
                        && ((age < 0)
                        || (age > _maxAgeInMillisecs))) {
                    //data is older than allowed
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent decides
                    // between the LOADED broadcast and the cancel path.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException e) {
            //no file found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            //problem reading data
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise; setStatus writes
     * only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper _wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = _wrapper.getSharedPreferences(PLAYLIST_STATUS_PREF_KEY,
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    /**
     * A save happens only for a non-null playlist and a non-empty filename. Any other input, or an
     * IOException from the loader, ends in ERROR_SAVING plus an error broadcast. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist _playlist, String _filename) {
        boolean saved = false;
        if (_playlist != null) {
            if ((_filename != null)
                    && !"".equals(_filename)) {
                // SAVING is set before the loader is replaced, so that onDestroy, which checks the
                // status first, leaves this loader running.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(_playlist);
                try {
                    loader.save(this, _filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, _filename);
                    broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When _filename is null, broadcastError leaves out the filename extra.
            broadcastError(_filename, null);
        }
    }

    /**
     * Updates the field and persists the status name with commit(), which writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus _newStatus) {
        status = _newStatus;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS_PREF_KEY,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, _newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name. The filename and playlist id extras are added only when
     * they are non-null, so receivers must check whether they are present.
     */
    private void broadcastError(final String _filename, final String _playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) {
            intent.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper _wrapper) {
        return PlaylistStatus.EXPANDING == readStatus(_wrapper);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper _wrapper) {
        PlaylistStatus status = readStatus(_wrapper);
        return (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper _wrapper) {
        PlaylistStatus status = readStatus(_wrapper);
        return (PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast from onHandleIntent and its
        // helpers goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //don't interrupt a save
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending()
                || loader.isRunning())) {
            // Cancellation here is a direct change of the loader's state. When the blocking call
            // returns, loadPlaylist and the LOAD handler see it through isCancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending()
                || expander.isRunning())) {
            // The expander is cancelled only while it is pending or running.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent _intent) {
        // A null intent is ignored, and the status is left as it was.
        if (_intent != null) {
            final String action = _intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = _intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMillisecs =
                _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename sets ERROR_LOADING and broadcasts an error without a
                // filename extra.
                if ((filename != null)
                        && !"".equals(filename)) {
                    playlist = loadPlaylist(filename,
                            maxAgeInMillisecs);
                    // A cancel wins even when a playlist came back. The result is
                    // CANCELLED_LOADING and an error broadcast, and currentPlaylist is not
                    // replaced.
                    if (cancelled
                            || ((loader != null)
                            && loader.isCancelled())
                            || ((expander != null)
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            //success!
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing came back: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                } else {
                    //no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist, the code goes to the else branch: ERROR_EXPANDING and
                // an error broadcast with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist origPlaylist = playlist;
 
                    // Each of the four ids should name a string-array resource, and each defaults
                    // to 0 when its extra is absent. They are passed together to the expander as
                    // parallel arrays.
                    final int filesResId =
                            _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            _intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving here. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylist = ! "".equals(filename)
                            && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cleared so that the variable holds only the expanded result. It stays null
                    // when no resources are available, which leads to ERROR_EXPANDING.
                    playlist = null;
                    // A cancel that arrives before expansion starts returns early, and no expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the original id and title, and the metadata is
                            // copied below, so the expanded playlist keeps the same identity that
                            // playlistId reports.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.title);
                            String[] filesArray =
                                    res.getStringArray(filesResId);
                            String[] titlesArray =
                                    res.getStringArray(titlesResId);
                            String[] descsArray =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypesArray =
                                    res.getStringArray(trackTypesResId);
                            expander.description = origPlaylist.description;
                            expander.category = origPlaylist.category;
                            expander.author = origPlaylist.author;
                            expander.artwork = origPlaylist.artwork;
                            playlist = expander.expand(filesArray,
                                    titlesArray,
                                    descsArray,
                                    trackTypesArray)
                                .build();
                        }
                    }
                    //the expander may have been cancelled while expanding
                    if (((expander != null))
                        && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order is status, AudioService notification, new current
                            // playlist, EXPANDED broadcast, then the optional save. Receivers
                            // therefore see EXPANDED before either SAVED or a save error.
                            setStatus(PlaylistStatus.EXPANDED);
                            //playlist is expanded
                            AudioService.onPlaylistExpanded(playlist);
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            //something went wrong
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        _intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect here even while
        // onHandleIntent is busy with an earlier intent on the worker thread. stopSelf then leads
        // to onDestroy.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued, and onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
