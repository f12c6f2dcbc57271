/*
 * Runs an Android service that tracks audio downloads in an AudioCacheMap keyed by source URI,
 * starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by
 * intent and listening to their local broadcasts. Commands arrive through onStartCommand or the
 * public methods, and results come back to four inner receivers registered in onCreate. Those
 * receivers update the map, keep the pending set and the activeDownloads counter in step, and
 * rebroadcast AudioCache events. String fields hold the open file and the files being saved,
 * loaded or queued, and incoming FILENAME extras are matched against them. Status changes stamp
 * lastChangeTime and successful saves stamp lastSaveTime, so saveIfChanged writes only after a
 * change, and the foreground notification is dropped when the active count reaches zero.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the live map belongs to. It is empty until switchFile or openFile
     * sets it, and download() sends it as AUDIO_CACHE_FILENAME so that later reports can be
     * matched to it.
     */
    private String currentFile = "";
    /**
     * File a save was last started for. onCreate and every saver result reset it to empty, and
     * startSaving refuses a second save for the name it holds.
     */
    private String savingFile;
    /**
     * File that loadFile last started loading. Loader CANCELLED, FILE_NOT_FOUND and ERROR reports
     * for other names are ignored, and loadFile will not restart the name it holds.
     */
    private String loadingFile;
    /**
     * A file queued to load once the running save reports back. Each saver result loads it if it
     * is non-empty and then clears it.
     */
    private String pendingFile = "";
    /**
     * Downloads started by download() and not yet reported finished. Each DOWNLOADED, CANCELLED or
     * ERROR report for a current or pending key subtracts one. The value is clamped at zero, and
     * reaching zero saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamps compared by hasChanged. Example: a change at 1000 and a save at 1200 mean
     * nothing is unsaved; another change at 1500 makes hasChanged true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Set in onCreate and used both to register the receivers and to send every AudioCache
     * broadcast, so no broadcast helper may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys handed to FileDownloader or seen DOWNLOADING. The field is null instead of an empty
     * set: each removal nulls it once the last key goes, and every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it outlives one service instance. registerCacheMap creates it lazily as a
     * ConcurrentHashMap, and until then it is null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every map this service builds or adopts, so deletions done by the map become
     * DELETED or ERROR broadcasts. onDestroy detaches it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // The message is the unable_to_delete_file string resource formatted with the
                // failed path.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starting map. onCreate replaces it when it is null or AudioCacheMap.DEFAULT, and openFile or
     * a merge load may swap it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Optional second receiver of status changes. It is called after the broadcast, and only when
     * it is non-null.
     */
    private StatusListener externalListener;
    /**
     * Attached to the live map. Every status change stamps lastChangeTime, which makes hasChanged
     * true so a later saveIfChanged starts a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum name string, next to the item key in FILE.
            intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.STATUS", status.name());
            intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.setStatus(key, status);
        }
    };

    /**
     * Handles FileDownloader reports. A report is acted on only when its cache file name equals
     * the open file or its URI is tracked by the live map. It then sets the item status, keeps the
     * pending set and counter in step, and rebroadcasts the result as an AudioCache event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME");
            // Compares the file name the download was started under with the file open now. After
            // a switch, a URI that the new map still tracks is updated anyway.
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // This branch has no return, so control reaches the DOWNLOADED test below, which fails
            // for this action and ends the method.
            if ("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The key may already be present from download(); a set ignores the
                        // duplicate, and activeDownloads is not touched here.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH");
                        // Re-pins the item that download() unpinned when it queued the request.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent is sent only when AUTOPLAY is true and the intent is
                        // present. A cancelled PendingIntent is ignored, and the rest of the
                        // handling continues.
                        if (intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key leaves the pending set, because isPending would
                        // be false afterwards and the counter would never drop.
                        boolean countsAsActive = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countsAsActive) {
                            // Example: with two downloads running, activeDownloads is 2. The first
                            // DOWNLOADED makes it 1 and keeps the notification. The second makes
                            // it 0, which saves the map if changed and removes the foreground
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH");
                        // The updater is started only when the report names a cache file, a URI
                        // and a path. An empty file name sends nothing.
                        if (!(filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            // The incoming extras, including any AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The file name, KEY and PATH are then set on top, and
                            // the updater answers through AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.PATH", toPath);
                            // On API 26 and later, a service started this way must call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // DOWNLOADED ends here, so none of the other action branches run for it.
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // Missing extras default to 0. Both sizes are longs cast to int for
                        // setProgress.
                        long bytesRead = intent.getLongExtra("com.lanviro.britneyspearsbestmusicoffline.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Show only the file name
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toPath.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                toPath = toPath.substring(ix + 1);
                            }
                        }
                        // The builder is shared, so the text and progress set here stay on it
                        // until download() resets the text. Using the startForeground id updates
                        // that same notification.
                        Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int) maxBytes, (int) bytesRead, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // The status is set for any current or tracked URI. The counter drops only
                        // when the download is current or still pending, so a cancellation this
                        // service never counted leaves activeDownloads alone.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // The item records the error even when the download is not counted as
                        // active.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded in the error intent's ERROR_MESSAGE.
                        // Without one, a plain error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads made for a cache file other than
     * the open one. Reports are not filtered by file name; only the KEY extra and the pending set
     * decide what happens.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.PATH");
                    // Autoplay is handled here as in the downloader receiver, because the updater
                    // receives the copied AUTOPLAY extras.
                    if (intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key finishes like a download: it leaves the set, DOWNLOADED is
                    // broadcast, and the counter drops. A key that is not pending still gets the
                    // DOWNLOADED broadcast but leaves the counter untouched.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    broadcastDownloaded(key, toPath);
                }
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.KEY");
                // Only pending keys count. Nothing is broadcast for an updater cancellation; only
                // the counter and the foreground state change.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED report with MERGE_AND_DELETE, as sent by
     * loadAndMerge, folds that file into the live map and deletes it. A plain LOADED report for
     * the open file opens it. Other reports are matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A merge never targets the open file. The loaded map must already be
                        // registered under its own name; if not, nothing changes and no LOADED
                        // broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile) && filename.length() > 0) {
                            AudioCacheMap loaded = AudioCacheService.getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                // The loaded map takes in the live map's items, becomes the live
                                // map, and is registered under currentFile, so the current name
                                // now holds the combined items.
                                if (loaded != cacheMap && cacheMap != null) {
                                    loaded.mergeFrom(cacheMap);
                                }
                                AudioCacheService.this.cacheMap = loaded;
                                registerCacheMap(currentFile, cacheMap);
                                // The merged file in internal storage is deleted in the
                                // background, since its items now live under the current name.
                                File dbFolder = getFileStreamPath(filename);
                                String dbPathname = dbFolder.getAbsolutePath();
                                if (dbFolder.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // The result of deleting the merged file is not used
                                        }
                                    }).execute(dbPathname);
                                }
                                // Marking the name not found makes loadAndMerge skip it from now
                                // on. Its entry under the old name is then removed from cacheMaps.
                                markNotFound(AudioCacheService.this, filename);
                                if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(currentFile)) {
                        openFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after openFile: while the name is still set, any loadFile
                        // call that openFile makes for the same name starts nothing.
                        loadingFile = "";
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                // Reports for files other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                    return;
                }
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                // For a merge load, a missing file is flagged so that loadAndMerge will not
                // request it again. No error is broadcast.
                if (intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename == null || !filename.equals(loadingFile)) {
                    return;
                } else {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                // Merge loads never set loadingFile, so their errors broadcast nothing and leave
                // loadingFile alone.
                if (!intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFile. SAVED, CANCELLED and ERROR each
     * announce the outcome, clear savingFile, and then start loading pendingFile if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime. After a cancelled or failed
                    // save, hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // The queued load starts only after a save result arrives, whatever the
                        // outcome.
                        loadFile(pendingFile);
                        pendingFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Stores value under filename in the shared static map, or removes the entry when value is
     * null. A null or empty name does nothing, and a later call for the same name replaces the
     * earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap value) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps == null) {
                return;
            }
            if (value != null) {
                cacheMaps.put(filename, value);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Registers the map under filename, then starts AudioCacheSaver with only the name in its
     * intent. A request for the name already in savingFile is dropped until a result clears it. A
     * request for a different name replaces savingFile, and results for the older name are then
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Sets "notfound_<filename>" in private preferences. The flag is only ever set here,
     * never cleared.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Written to the same private AudioCacheService preferences that loadAndMerge reads.
            // apply writes in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Saves the live map under currentFile only when hasChanged is true. While no file is open,
     * currentFile is empty and startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden from the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replacing DEFAULT gives this instance its own map, so the status listener set next is
        // not attached to the shared constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so that the first startSaving for any name is accepted.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled, because startSaving registers the live map under
        // currentFile and the saver looks it up by that name.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.START")) {
        } else if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
            // An empty FILENAME falls back to the open file. Example: SAVE_CACHE with no name
            // while main is open saves main. With ONLY_IF_CHANGED set, it saves only if a change
            // followed the last save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME");
            // The same fallback applies. loadFile ignores the name if a load for it is already
            // running.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.DOWNLOAD")) {
                // The boolean result is dropped. Callers of this action learn the outcome from the
                // AudioCache broadcasts instead.
                download(intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI"), intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.lanviro.britneyspearsbestmusicoffline.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI"));
            }
        }
        // The service is not restarted after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the last save does
     * not count.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on first use and then reused. The title, icon and ongoing flag stay fixed while
     * callers change the text and progress, and setOnlyAlertOnce stops repeated progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading. The result
     * returns to AudioCacheLoaderReceiver, which compares it with loadingFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Makes filename the open file. If a map is registered under the name, it becomes the live
     * map, taking the old map's items when merge is set. Otherwise the live map, or a new empty
     * one when not merging, is registered under the name and a load is started. Example: switching
     * to an unregistered b without merge gives an empty map registered as b, plus a loader run for
     * b.
     */
    private void openFile(String filename, boolean merge) {
        AudioCacheMap file = getCacheMap(filename);
        if (file == null) {
            // When merging, the current items stay in the map that the loaded file joins.
            cacheMap = merge && cacheMap != null ? cacheMap : new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            file.deleteListener = deleteListener;
            file.statusListener = statusListener;
            if (merge && cacheMap != null && file != cacheMap) {
                file.mergeFrom(cacheMap);
            }
            cacheMap = file;
        }
        // Set even when only a load was started, so the later LOADED report for this name is
        // accepted and reopens through the registered-map branch.
        currentFile = filename;
    }

    /**
     * Sends a generic error with an empty FILE and no message, for loader, saver or downloader
     * failures that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error tied to an item key with a readable message. The delete listener and
     * deleteItem use it for failed deletions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * url is the item key, as in the other helpers, and filename is the removed path.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", url);
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", url);
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the live map under filename whether or not it changed.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use, in keeping with the null-when-empty rule. Adding a key that is
     * already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false when no set exists or the key is null.
     */
    final boolean isPending(String key) {
        if (pendingDownloads == null || key == null) {
            return false;
        }
        return pendingDownloads.contains(key);
    }

    /**
     * Starts a merge load of another cache file into the live map unless that name is flagged not
     * found or is the open file. The result arrives as a LOADED report with MERGE_AND_DELETE, and
     * loadingFile is not touched. filename must not be null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean exists = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // exists holds the not-found flag, so true here means the file is skipped.
                    exists = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!exists && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME", filename);
                intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Changes the open cache file, and a name equal to currentFile does nothing. With no file
     * open, the target opens and takes the live map's items. With another file open, that file's
     * map is registered and saved first, then the target opens without merging. filename must not
     * be null.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    openFile(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            openFile(filename, false);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached with its file present
     * (sending ALREADY_IN_CACHE), or when it is handed to FileDownloader. Returns false with no
     * map, an empty key, or when ConnectivityChecker.isOnline returns false. Only the hand-off
     * case counts toward activeDownloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite false, a cached entry whose file still exists is reported READY instead
        // of being downloaded again. If the file is gone, the download goes ahead.
        if (!overwrite && cacheMap.contains(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityChecker.isOnline()) {
            return false;
        }
        // Only a download handed to FileDownloader is counted and shown, so its end removes it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // Not cached until this download ends: the DOWNLOADED report pins it again.
        cacheMap.setPinned(fromUri, false);
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs also returns false when the directory already exists, and its result is not
        // checked.
        new File(cacheMap.getDirectory()).mkdirs();
        String filename = cacheMap.getTempPath(fromUri);
        // The item's path now points to the temporary path, and TO_PATH carries that same value.
        cacheMap.setPath(fromUri, filename);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell reports for this file apart from reports that arrive after a
        // switch.
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // FileDownloader always gets OVERWRITE false; the caller's flag only decides whether the
        // cache check above is skipped.
        downloadIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.lanviro.britneyspearsbestmusicoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        // The DOWNLOADING report adds the same key again, which leaves the set unchanged.
        addPending(fromUri);
        return true;
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The outcome returns as a
     * FileDownloader CANCELLED report, and that report handles the counting.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState st = cacheMap.getStatus(fromUri);
            if (st == CacheItem.CacheState.QUEUED || st == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.lanviro.britneyspearsbestmusicoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteItem(String fromUri) {
        // Returns false unless a map exists, the key is non-empty and cached, and
        // ConnectivityChecker.isOnline returns true. An empty stored path returns true with no
        // change.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isOnline() && cacheMap.contains(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path == null || path.length() <= 0) {
                return true;
            }
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    // Runs when the background delete finishes. On success the item is unpinned
                    // and set READY before DELETED goes out; on failure an error message is
                    // broadcast.
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                            return;
                        }
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            }
            // The file is already missing, so the item is reset at once and no DELETED broadcast
            // is sent.
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        return false;
    }

    /**
     * With no live map, returns the result of CacheItem.empty instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This and the accessors below delegate to the live map. Once onDestroy has nulled it, they do
     * nothing or return false or an empty string.
     */
    public final boolean isTracked(String file) {
        if (cacheMap != null) {
            return cacheMap.isTracked(file);
        }
        return false;
    }

    public final boolean isCached(String file) {
        if (cacheMap != null) {
            return cacheMap.contains(file);
        }
        return false;
    }

    public final String getFilePath(String file) {
        if (cacheMap != null) {
            return cacheMap.getPath(file);
        }
        return "";
    }

    public final void setPinned(String file, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(file, pinned);
        }
    }

    /**
     * The progress is stored on the item only; the download notification is updated separately by
     * the PROGRESS handler.
     */
    public final void setProgress(String file, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }

    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }
}
