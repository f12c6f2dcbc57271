/*
 * Robolectric tests of AudioCacheService, driven through the API its local binder returns. They
 * cover loading, saving, switching and merging cache files, downloading, cancelling and deleting
 * tracks, and writing downloads reported for another cache file. Each test serves audio from a
 * TestSupport.Server and records the service's local broadcasts. It runs the services the API
 * starts with TestSupport.runStartedServices and waits for results with TestSupport.waitFor.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names; CACHE adds the
     * broadcast part, so CACHE + "LOADED" is the LOADED action.
     */
    private static final String P = "com.lanviro.britneyspearsbestmusicoffline.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private TestSupport.Broadcasts broadcasts;
    private AudioCacheApi cache;
    private ServiceController<AudioCacheService> controller;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // Records every broadcast action the tests check, so each test can look at the received
        // intents in arrival order or at the latest intent of an action.
        broadcasts = new TestSupport.Broadcasts(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "LOADED",
                CACHE + "SAVED", CACHE + "ERROR", CACHE + "DELETED", CACHE + "ALREADY_IN_CACHE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The tests reach the service through AudioCacheApi, except for saving, which has no
        // method on it.
        cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: the service's receivers must go.
        controller.destroy();
        server.close();
    }

    /**
     * Prefixes the current nanoTime, so repeated calls give distinct file names within a run.
     */
    private static String unique(String name) {
        return System.nanoTime() + name;
    }

    /** A cache file holding finished downloads, given as URL and path pairs. */
    private void saveCacheFile(String filename, String... urlsAndPaths) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException;
        // each URL is stored pinned and DOWNLOADED, as a finished download would be.
        for (int i = 0; i < urlsAndPaths.length; i += 2) {
            map.setPath(urlsAndPaths[i], urlsAndPaths[i + 1]);
            map.setPinned(urlsAndPaths[i], true);
            map.setStatus(urlsAndPaths[i], CacheItem.CacheState.DOWNLOADED);
        }
        map.write(app, filename);
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts and lists their status extras in the order received.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private String downloadAndWait(String url) throws Exception {
        // download returns true when it accepts the request; the path is read only after the item
        // reports DOWNLOADED.
        assertTrue(cache.download(url, false, false, null));
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> cache.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADED);
        return cache.getFilePath(url);
    }

    @Test
    public void loadsAndSavesCacheFiles() throws Exception {
        String saved = unique("saved.json");
        saveCacheFile(saved, "http://host/a.mp3", "/data/a.mp3");
        cache.switchFile(saved);
        // switchFile only queues work; running the started services does the load and sends
        // LOADED.
        TestSupport.runStartedServices();
        assertEquals(saved, broadcasts.last(CACHE + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/data/a.mp3", cache.getFilePath("http://host/a.mp3"));

        String copy = unique("copy.json");
        ((AudioCacheService) cache).onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", copy), 0, 1);
        TestSupport.runStartedServices();
        assertEquals(copy, broadcasts.last(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/data/a.mp3", AudioCacheMap.read(app, copy).getPath("http://host/a.mp3"));

        // A name never written produces an ERROR broadcast instead of LOADED.
        cache.switchFile(unique("missing.json"));
        TestSupport.runStartedServices();
        assertTrue(broadcasts.has(CACHE + "ERROR"));
    }

    @Test
    public void downloadsATrackOnceAndNotOffline() throws Exception {
        cache.switchFile(unique("downloads.json"));
        TestSupport.runStartedServices();
        String url = server.serve("/track.mp3", 200, "audio/mpeg", "audio".getBytes(), 0);
        String path = downloadAndWait(url);
        // containsAll ignores order and repeats, so the check passes as long as all three states
        // appear.
        assertTrue(statuses().containsAll(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED")));
        assertTrue(broadcasts.has(CACHE + "DOWNLOADING"));
        assertTrue(cache.getCacheItem(url).pinned);
        // The stored file holds exactly the 5 bytes of "audio".
        assertEquals(5, new File(path).length());

        // A second download of a cached URL is still accepted, but it is answered with
        // ALREADY_IN_CACHE and the server count stays at 1.
        assertTrue(cache.download(url, false, false, null));
        TestSupport.waitFor(() -> broadcasts.has(CACHE + "ALREADY_IN_CACHE"));
        assertEquals(url, broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(1, server.requests);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, download refuses the request and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/other.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Neither the cached track nor the offline one left the notification on.
        ShadowService service = shadowOf(controller.get());
        assertTrue(service.isForegroundStopped());

        // Overwriting fetches the server's new version, in place of the old file.
        server.http.removeContext("/track.mp3");
        // The old handler is removed first, so the same path can serve the 9 new bytes.
        server.serve("/track.mp3", 200, "audio/mpeg", "new audio".getBytes(), 0);
        assertTrue(cache.download(url, true, false, null));
        // Accepting the overwrite brings the service back to the foreground, where it stays until
        // the download finishes.
        assertFalse(service.isForegroundStopped());
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> cache.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADED);
        String newPath = cache.getFilePath(url);
        assertEquals(9, new File(newPath).length());
        // The new file replaces the old one, which is deleted, and the server has now seen two
        // requests.
        assertFalse(new File(path).exists());
        assertEquals(2, server.requests);
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void cancelAndDeleteResetTheItem() throws Exception {
        // A 6 MiB body. The canceller waits on server.paused before cancelling, and it counts down
        // server.resume in finally, so anything waiting on that latch is released even when the
        // cancel throws.
        String slow = server.serve("/slow.mp3", 200, "audio/mpeg", new byte[6 * 1024 * 1024], 2 * 1024 * 1024);
        assertTrue(cache.download(slow, false, false, null));
        // The download runs while the test thread runs it; the cancel comes from another thread.
        Thread canceller = new Thread(() -> {
            try {
                server.paused.await(10, TimeUnit.SECONDS);
                cache.cancelDownload(slow);
                // cancelDownload starts FileDownloader with a cancel intent. The intent is taken
                // from the started services and handed to the running downloader with start id 2,
                // because runStartedServices is busy with the download on the test thread.
                Intent cancel = shadowOf(app).getNextStartedService();
                TestSupport.running.get(FileDownloader.class).get().onStartCommand(cancel, 0, 2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                server.resume.countDown();
            }
        });
        canceller.start();
        TestSupport.runStartedServices();
        // Bounded at 10 seconds, so a stuck canceller can't hang the test.
        canceller.join(10_000);
        TestSupport.waitFor(() -> cache.getCacheItem(slow).status == CacheItem.CacheState.CANCELLED);
        // A cancelled item doesn't count as cached.
        assertFalse(cache.isCached(slow));
        // Downloading it again fetches it whole.
        assertEquals(6 * 1024 * 1024, new File(downloadAndWait(slow)).length());
        assertTrue(cache.isCached(slow));

        String url = server.serve("/track.mp3", 200, "audio/mpeg", "audio".getBytes(), 0);
        String path = downloadAndWait(url);
        // The file removal and the DELETED broadcast are awaited; after them the item is READY and
        // unpinned.
        assertTrue(cache.deleteItem(url));
        TestSupport.waitFor(() -> broadcasts.has(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).status);
        assertFalse(cache.getCacheItem(url).pinned);
    }

    @Test
    public void switchingAndMergingKeepTheOldItems() throws Exception {
        // An item set before any file is opened stays tracked after the switch, so switchFile adds
        // the file's entries without dropping live ones.
        cache.setStatus("http://host/before.mp3", CacheItem.CacheState.READY);
        String current = unique("current.json");
        saveCacheFile(current, "http://host/current.mp3", "/data/current.mp3");
        cache.switchFile(current);
        TestSupport.runStartedServices();
        assertTrue(cache.isTracked("http://host/before.mp3"));
        assertTrue(cache.isCached("http://host/current.mp3"));

        String old = unique("old.json");
        // The old file lists current.mp3 with a different path, which shows which entry wins the
        // merge.
        saveCacheFile(old, "http://host/old.mp3", "/data/old.mp3", "http://host/current.mp3", "/data/stale.mp3");
        cache.loadAndMerge(old);
        TestSupport.runStartedServices();
        // Merging deletes the merged file, so the file's disappearance marks the merge as done.
        TestSupport.waitFor(() -> !app.getFileStreamPath(old).exists());
        assertTrue(cache.isCached("http://host/old.mp3"));
        // The live entry wins over the old file's.
        assertEquals("/data/current.mp3", cache.getFilePath("http://host/current.mp3"));
        // Merges of the deleted file and of a never-written name follow; after the services run,
        // one more merge of the absent name starts no service.
        cache.loadAndMerge(old);
        String absent = unique("absent.json");
        cache.loadAndMerge(absent);
        TestSupport.runStartedServices();
        cache.loadAndMerge(absent);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        cache.switchFile(unique("open.json"));
        TestSupport.runStartedServices();
        String other = unique("other.json");
        // Names a cache file other than the open one, as the DOWNLOADED broadcast for a download
        // requested for that file would.
        Intent downloaded = new Intent(FileDownloader.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", other).putExtra(FileDownloader.EXTRA_FROM_URI, "http://host/x.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, "/data/x.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        TestSupport.waitFor(() -> true);
        TestSupport.runStartedServices();
        // The service writes the entry, with DOWNLOADED status, into the named file and still
        // sends its own DOWNLOADED broadcast with the target path.
        AudioCacheMap written = AudioCacheMap.read(app, other);
        assertEquals("/data/x.mp3", written.getPath("http://host/x.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, written.getStatus("http://host/x.mp3"));
        assertEquals("/data/x.mp3", broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }
}
