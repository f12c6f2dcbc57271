/*
 * Runs playlist load, expand and save jobs one intent at a time on IntentService's worker thread.
 * It records progress as a status name in private shared preferences and reports results as local
 * broadcasts. onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and SAVE writes the current playlist. The static currentPlaylist is
 * shared between jobs and with outside callers, while CANCEL is caught earlier in onStartCommand
 * so it can stop work already in progress.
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

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
	 * mirrors the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so the main thread can cancel whichever loader or expander the worker is
	 * using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after PREFIX without its trailing dot, the same name
		// setStatus writes to. The status outlives the service instance, so any context can read
		// it after the service has stopped.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean loading = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading, so callers see an expand as part of getting a playlist
		// ready.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand job can finish by calling savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static final String PREFIX = "com.lanviro.britneyspearsbestmusicoffline.Audio472455.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	private static final String LOAD = PREFIX + "action.LOAD";
	private static final String EXPAND = PREFIX + "action.EXPAND";
	private static final String SAVE = PREFIX + "action.SAVE";
	private static final String CANCEL = PREFIX + "action.CANCEL";
	
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way
		// is accepted at any age. The one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	public Audio472455_PlaylistManager() {
		super(Audio472455_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// the running job right away. The intent is still passed to super and queued, but
		// onHandleIntent does nothing with it.
		if (intent != null && intent.getAction() != null) {
			final String action = intent.getAction();
			if (action.equals(CANCEL)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		if (intent.getAction() == null) return;
		final String action = intent.getAction();
		if (action.equals(LOAD)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load, so EXPAND and SAVE
					// act on the last playlist that loaded.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (action.equals(EXPAND)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist newPlaylist = null;
				final String playlistID = playlist.id;
				// Each resource id defaults to 0 when absent, so callers must supply all four for
				// getStringArray to find the arrays.
				int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int typesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saving needs both the flag and a non-empty filename. A null filename passes this
				// check, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// during expansion can reach it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] types = res.getStringArray(typesResID);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							newPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancelled expander means it was cancelled mid-run, and this takes priority over
				// any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					if (newPlaylist != null) {
						// The order is: status EXPANDED, notify AudioService, swap
						// currentPlaylist, broadcast, then an optional save. That save moves
						// status on to SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (action.equals(SAVE)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// This saves whatever currentPlaylist holds when the job runs. If it is null,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (action.equals(CANCEL)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long elapsedMillisecs = now - loader.timestamp;
				// With a max age of one day (86,400,000 ms), a timestamp two days old gives
				// elapsed 172,800,000, so the result is STALE and null is returned. A negative
				// elapsed value, from a timestamp in the future, is also treated as stale.
				if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see the save loader, which it skips
			// because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field is set first so that broadcasts sent afterwards carry the new status. commit
		// writes synchronously, so getStatus sees the value as soon as this returns.
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason for the error, and adds the filename or playlist id
	 * only when it is not null.
	 */
	private void broadcastError(final String filename,
			final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
