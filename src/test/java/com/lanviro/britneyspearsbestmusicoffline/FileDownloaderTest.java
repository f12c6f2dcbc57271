/*
 * Robolectric tests of FileDownloader as an IntentService. They cover full downloads with
 * progress, saving into a folder, error reporting, keeping an existing file, and matching cancels
 * by URI and timestamp. Each request mirrors the intent AudioCacheService builds, with request
 * timestamp 1000 and text/html refused, and every broadcast is recorded for checking. Bodies come
 * from a fixed random seed, so the same size always gives the same bytes.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * One mebibyte, 1048576 bytes.
     */
    private static final int MIB = 1024 * 1024;
    private TestSupport.Server server;
    private TestSupport.Broadcasts broadcasts;
    private IntentServiceController<FileDownloader> controller;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        broadcasts = new TestSupport.Broadcasts(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // The default target in the app's cache directory; anExistingFileIsKeptWithoutOverwrite
        // writes to it before starting.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
        // Null when a test fails before building a controller.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The intent as AudioCacheService builds it. */
    private Intent request(String fromUri, String toPath, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME", "cache");
        // Timestamp 1000 identifies this request; the cancel test brackets it with cancels at 500
        // and 2000.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
        // text/html is refused, so a server page of that type ends in an error.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private void start(Intent intent) {
        // Runs the request with start id 1; the cancel helper uses id 2.
        controller = Robolectric.buildIntentService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private void cancel(String fromUri, long timestamp) {
        Intent intent = new Intent(FileDownloader.ACTION_CANCEL);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
        // Delivered straight to the live instance's onStartCommand instead of being queued as a
        // started service.
        controller.get().onStartCommand(intent, 0, 2);
    }

    private static byte[] body(int size) {
        byte[] body = new byte[size];
        // Seed 7 makes the bytes reproducible: body(10) called twice gives equal arrays, which the
        // folder test depends on.
        new Random(7).nextBytes(body);
        return body;
    }

    @Test
    public void downloadsAFileOfSeveralChunksWithProgress() throws Exception {
        // 5 MiB plus 123 is 5243003 bytes, and the last progress broadcast must report all of them
        // as both progress and total.
        byte[] body = body(5 * MIB + 123);
        String uri = server.serve("/track.mp3", 200, "audio/mpeg", body, 0);
        start(request(uri, target.getPath(), true));
        TestSupport.waitFor(() -> broadcasts.has(FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.received.get(0).getAction());
        Intent progress = broadcasts.last(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        for (Intent intent : broadcasts.received) {
            // Every broadcast carries the request's cache filename and source URI, so a receiver
            // can tell which cache and item it is about.
            assertEquals("cache", intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME"));
            assertEquals(uri, intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        assertEquals(target.getAbsolutePath(),
                broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void aFolderTargetTakesTheFileNameFromTheAddress() throws Exception {
        String uri = server.serve("/music/song.mp3", 200, "audio/mpeg", body(10), 0);
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        start(request(uri, folder.getPath(), true));
        TestSupport.waitFor(() -> broadcasts.has(FileDownloader.BROADCAST_DOWNLOADED));
        // Given a folder, the file takes the URL's last path segment as its name, here song.mp3
        // from /music/song.mp3.
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(),
                broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body(10), Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void errorsAreReportedWithAMessageAndNoDownload() {
        String page = server.serve("/page", 200, "text/html", "<html/>".getBytes(), 0);
        String missing = server.serve("/missing", 404, "audio/mpeg", new byte[0], 0);
        // Four failures: a text/html response, a 404, no source URI, and no target path.
        for (Intent intent : Arrays.asList(request(page, target.getPath(), true), request(missing, target.getPath(), true),
                request(null, target.getPath(), true), request(page, null, true))) {
            // Cleared each round, so has and last see only this request's broadcasts.
            broadcasts.received.clear();
            start(intent);
            TestSupport.waitFor(() -> broadcasts.has(FileDownloader.BROADCAST_ERROR));
            assertNotNull(broadcasts.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            assertFalse(broadcasts.has(FileDownloader.BROADCAST_DOWNLOADED));
            controller.destroy();
        }
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        Files.write(target.toPath(), "kept".getBytes());
        String uri = server.serve("/track.mp3", 200, "audio/mpeg", body(10), 0);
        // With overwrite false and the target present, the file keeps "kept", the server gets no
        // request, and DOWNLOADED is still sent.
        start(request(uri, target.getPath(), false));
        TestSupport.waitFor(() -> broadcasts.has(FileDownloader.BROADCAST_DOWNLOADED));
        assertEquals("kept", new String(Files.readAllBytes(target.toPath())));
        assertEquals(0, server.requests);
    }

    @Test
    public void cancelStopsOnlyTheSameNewerRequest() throws Exception {
        String uri = server.serve("/track.mp3", 200, "audio/mpeg", body(6 * MIB), 2 * MIB);
        controller = Robolectric.buildIntentService(FileDownloader.class, request(uri, target.getPath(), true)).create();
        // The download runs while the test thread starts it, so the cancels come from another thread.
        Thread canceller = new Thread(() -> {
            try {
                server.paused.await(10, TimeUnit.SECONDS);
                // The cancels are for another URI at 3000, then this URI at 500 (older than the
                // request's 1000), then this URI at 2000.
                cancel(server.url("/other.mp3"), 3000L);
                cancel(uri, 500L);
                cancel(uri, 2000L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                server.resume.countDown();
            }
        });
        canceller.start();
        controller.startCommand(0, 1);
        canceller.join(10_000);
        TestSupport.waitFor(() -> broadcasts.has(FileDownloader.BROADCAST_CANCELLED));
        for (Intent intent : broadcasts.received) {
            if (FileDownloader.BROADCAST_CANCELLED.equals(intent.getAction())) {
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // A CANCELLED broadcast carrying 500 or 3000 fails here; only 2000 or the
                // request's own 1000 pass.
                assertTrue(timestamp == 2000L || timestamp == 1000L);
            }
        }
        assertFalse(broadcasts.has(FileDownloader.BROADCAST_DOWNLOADED));
        // The cancel requests queued behind the download are no downloads of their own.
        assertFalse(broadcasts.has(FileDownloader.BROADCAST_ERROR));
        // Fewer than the full 6 MiB were written, so the download stopped partway.
        assertTrue(target.length() < 6 * MIB);
    }
}
