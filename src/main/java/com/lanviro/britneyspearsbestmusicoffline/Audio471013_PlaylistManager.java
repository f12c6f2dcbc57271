/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * LOAD, EXPAND and SAVE intent actions, while CANCEL is caught earlier in onStartCommand on the
 * main thread. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress without a service instance. The
 * loaded or expanded playlist lives in a static field shared across instances, and EXPAND and SAVE
 * work on that field, so a LOAD or setCurrentPlaylist call must come first. Results go out as
 * LocalBroadcastManager broadcasts carrying filename, playlist id or status extras.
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

public class Audio471013_PlaylistManager
	extends IntentService
{

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives any one service instance and is what EXPAND and SAVE read.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy cancel it from the main thread
	 * by setting its state directly.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio471013_PlaylistManager()
	{
		super("Audio471013_PlaylistManager");
		broadcastManager = null;
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}

	/**
	 * Sends an ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null. Needs broadcastManager, which onCreate sets.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return "com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the value setStatus persisted, returning UNKNOWN when none is stored; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default
	 * onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
		intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME", filename);
		return intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call from elsewhere sees the new value before
	 * any broadcast sent after this returns.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		final SharedPreferences preferences = getSharedPreferences("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the data is
	 * fresh enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or with
	 * the status unchanged on cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus playlistStatus;
		try
		{
			// Taken before the load, so time spent loading does not count toward the playlist's
			// age.
			final long systemTimeStamp = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
			{
				// Example: now 100000 and loader timestamp 40000 give an age of 60000 ms, well
				// within the one-day default; a timestamp later than now gives a negative age,
				// which is treated as stale.
				final long playlistAge = systemTimeStamp - playlistLoader.timestamp;
				// A max age of zero or less accepts a playlist of any age
				if (maxAgeMilliseconds > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before this method returns, ahead of the PLAYLIST_LOADED
				// broadcast sent by onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			// A cancelled load returns null without writing a new status; a failed one ends
			// ERROR_LOADING.
			if (playlistLoader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (final FileNotFoundException e)
		{
			playlistStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(playlistStatus);
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an ERROR
	 * broadcast; an IOException while saving falls through to the same ending.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Setting SAVING before creating the loader keeps onDestroy from cancelling the save
			// loader.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is cancelled, while
		// the expander is cancelled through its own cancel method.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename check so the status reflects this attempt even
			// when it fails at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default is one day.
			final long maxAgeMilliseconds = intent.getLongExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Any of three cancellation sources ends the load; the expander check also sees an
			// expander left over from an earlier EXPAND in this instance.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				// The static playlist is updated before the broadcast so receivers calling
				// getCurrentPlaylist get the new one.
				Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
				loadedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart,
			// or see LOADING when the load was cancelled without a status change.
			notLoadedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.STATUS", status.name());
			notLoadedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		}
		if ("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			final int filesResId;
			int titlesResId, descriptionsResId, trackTypesResId;
			final String outputFilename;
			final boolean saveAfterExpanding;
			Playlist expandedPlaylist = null;
			// All four ids must name string-array resources; when an extra is absent the default
			// is 0, which names no resource.
			filesResId = intent.getIntExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			outputFilename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME");
			// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a null
			// filename passes this test and savePlaylist then ends in ERROR_SAVING.
			saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources res = getResources();
				if (res != null)
				{
					// The expander copies the source playlist's id, title and metadata, then
					// builds the new playlist from the four parallel resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					playlistExpander.description = playlist.description;
					playlistExpander.artwork = playlist.artwork;
					playlistExpander.author = playlist.author;
					playlistExpander.category = playlist.category;
					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			// Checked after expand because a CANCEL can arrive on the main thread while expansion
			// runs on the worker thread.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				final Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
				// The save, if requested, runs after the EXPANDED broadcast, so the status moves
				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				Audio471013_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				playlistExpandedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcastManager.sendBroadcast(playlistExpandedIntent);
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, outputFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if ("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; when it is null, savePlaylist records
			// ERROR_SAVING.
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String outputFilename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, outputFilename);
			return;
		}
		// CANCEL is handled in onStartCommand
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy; super still queues the CANCEL intent, which onHandleIntent
	 * ignores because no branch matches it, and stopSelf asks the system to stop the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && "com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
