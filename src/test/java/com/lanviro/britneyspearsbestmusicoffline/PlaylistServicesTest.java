/*
 * Runs each of the six playlist intent services under Robolectric and checks, through their local
 * broadcasts, their stored status and their current playlist, that expanding, saving, loading,
 * cancelling and failing each end as expected. Manager bundles one service's class with method
 * references to its static accessors, so one test body fits every service even where the accessor
 * names differ (getStatus or readStatus, getCurrentPlaylist or getLoadedPlaylist). Action,
 * broadcast and resource names are all built from the manager's name. A Broadcasts recorder only
 * sees broadcasts sent after it registers, so each test makes one before running a service.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Extra keys share this one fixed prefix for every service, while actions and broadcasts carry
     * each service's own name through prefix().
     */
    private static final String EXTRA = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.";

    /** One playlist service with the names its screen calls it by. */
    private static final class Manager {
        final String name;
        final Class<? extends android.app.IntentService> service;
        /**
         * Reads the service's static current playlist; setCurrent writes it, and passing null
         * clears it so that a later load alone decides what it holds.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the stored status for the application; statusQueriesAnswerFromTheStoredStatus
         * shows it comes from shared preferences named by prefix() without its trailing dot.
         */
        final Function<Application, PlaylistStatus> status;
        /**
         * Builds the load intent for a file name through the service's own createLoadIntent, bound
         * to the running test's application.
         */
        final Function<String, Intent> loadIntent;

        Manager(String name, Class<? extends android.app.IntentService> service, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<Application, PlaylistStatus> status, Function<String, Intent> loadIntent) {
            this.name = name;
            this.service = service;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        /**
         * For "Audio471013" this gives
         * "com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager.", to which
         * "action." or "broadcast." and a name are appended.
         */
        String prefix() {
            return "com.lanviro.britneyspearsbestmusicoffline." + name + ".PlaylistManager.";
        }

        /**
         * Looks up an array resource by lowercased name, so kind "files" for "Audio471013"
         * resolves "audio471013_files"; getIdentifier gives 0 when no such array exists.
         */
        int array(String kind) {
            Application app = RuntimeEnvironment.getApplication();
            return app.getResources().getIdentifier(name.toLowerCase() + "_" + kind, "array", app.getPackageName());
        }
    }

    private static Manager[] managers() {
        // The load-intent lambdas capture this application, so the array is built inside each test
        // rather than held in a static field.
        Application app = RuntimeEnvironment.getApplication();
        return new Manager[] {
            new Manager("Audio471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::getCurrentPlaylist,
                    Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
                    f -> Audio471013_PlaylistManager.createLoadIntent(app, f)),
            new Manager("Audio472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::getCurrentPlaylist,
                    Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::readStatus,
                    f -> Audio472452_PlaylistManager.createLoadIntent(app, f)),
            new Manager("Audio472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::getCurrentPlaylist,
                    Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getStatus,
                    f -> Audio472455_PlaylistManager.createLoadIntent(app, f)),
            new Manager("Audio472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::getCurrentPlaylist,
                    Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                    f -> Audio472457_PlaylistManager.createLoadIntent(app, f)),
            new Manager("Audio472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::getCurrentPlaylist,
                    Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getStatus,
                    f -> Audio472459_PlaylistManager.createLoadIntent(app, f)),
            new Manager("Audio472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::getLoadedPlaylist,
                    Audio472461_PlaylistManager::setLoadedPlaylist, Audio472461_PlaylistManager::readStatus,
                    f -> Audio472461_PlaylistManager.createLoadIntent(app, f)),
        };
    }

    /**
     * Registers a recorder for this service's five broadcasts; Broadcasts first drops a
     * LocalBroadcastManager left over from an earlier application, so it is made within the test.
     */
    private TestSupport.Broadcasts broadcasts(Manager manager) {
        String p = manager.prefix() + "broadcast.";
        return new TestSupport.Broadcasts(p + "ERROR", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED",
                p + "PLAYLIST_SAVED");
    }

    /**
     * The first intent only builds and creates the service; then every intent, the first included,
     * goes to onStartCommand in order, so a CANCEL given first is queued ahead of the work after
     * it. waitFor(() -> true) idles every looper once so the queued intents are handled before
     * returning. At least one intent is required, or intents[0] throws.
     */
    private static IntentServiceController<? extends Service> run(Manager manager, Intent... intents) {
        IntentServiceController<? extends Service> controller = Robolectric.buildIntentService(manager.service, intents[0]).create();
        for (Intent intent : intents) {
            controller.get().onStartCommand(intent, 0, 1);
        }
        TestSupport.waitFor(() -> true);
        return controller;
    }

    /**
     * An explicit intent to this service with an action such as prefix + "action.SAVE" and no data
     * URI.
     */
    private static Intent action(Manager manager, String action) {
        return new Intent(manager.prefix() + "action." + action, null, RuntimeEnvironment.getApplication(), manager.service);
    }

    private static Intent expand(Manager manager, String filename) {
        // Asks for the playlist to be built from the service's four resource arrays and, through
        // SAVE_AFTER_EXPANDING, saved to filename afterwards.
        return action(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", manager.array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", manager.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.array("track_types"))
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String[] titles(Manager manager) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(manager.array("titles"));
    }

    /**
     * The playlist must have exactly as many tracks as there are titles, and track i must have
     * titles[i] as its title and files[i] as its url.
     */
    private static void assertTracks(Manager manager, Playlist playlist) {
        String[] titles = titles(manager);
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(manager.array("files"));
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals(files[i], playlist.tracks.get(i).url);
        }
    }

    @Test
    public void eachServiceExpandsSavesAndLoadsItsPlaylist() {
        // For each service: expand and save, play from the expanded list, then load the saved file
        // back into a cleared current playlist.
        for (Manager manager : managers()) {
            TestSupport.Broadcasts broadcasts = broadcasts(manager);
            Playlist screen = new Playlist(manager.name, "title");
            // The author is read back from the loaded file at the end, so it must survive
            // expansion and saving.
            screen.author = "author";
            manager.setCurrent.accept(screen);
            // Playback starts on this object before it is expanded.
            AudioService.play(RuntimeEnvironment.getApplication(), screen, 0);
            run(manager, expand(manager, manager.name + ".json"));
            String p = manager.prefix() + "broadcast.";
            // PLAYLIST_ID must be manager.name, the id given to the screen's playlist above.
            assertEquals(manager.name, broadcasts.last(p + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(manager.name, broadcasts.has(p + "PLAYLIST_SAVED"));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(RuntimeEnvironment.getApplication()));
            assertTracks(manager, manager.current.get());
            // The player, on the playlist before it was expanded, goes on with the expanded tracks.
            String first = manager.current.get().tracks.get(0).url;
            // MediaInfo(1000, 0) gives the first url a 1000 ms duration and no preparation delay,
            // so ShadowMediaPlayer accepts it as a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // TestSupport.service keeps one AudioService per application, so this is the same
            // instance any earlier lookup got.
            AudioService player = TestSupport.service(AudioService.class);
            player.onStartCommand(new Intent().putExtra(AudioService.EXTRA_TRACK, 0), 0, 1);
            assertEquals(DataSource.toDataSource(first), shadowOf(player.player).getDataSource());

            manager.setCurrent.accept(null);
            // A service that only loaded has no expander, and stops itself without throwing.
            run(manager, manager.loadIntent.apply(manager.name + ".json")).destroy();
            assertEquals(manager.name, broadcasts.last(p + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After a load the status is FRESH, not SAVED.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(RuntimeEnvironment.getApplication()));
            assertEquals("author", manager.current.get().author);
            assertTracks(manager, manager.current.get());
        }
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // The three cases share one recorder, so each check takes the last broadcast of its
        // action.
        Manager manager = managers()[0];
        String p = manager.prefix() + "broadcast.";
        TestSupport.Broadcasts broadcasts = broadcasts(manager);
        run(manager, manager.loadIntent.apply("missing.json"));
        assertEquals("NOT_FOUND", broadcasts.last(p + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Saving a playlist and pausing 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS
        // below, so the load reports STALE instead of loading it.
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).save(RuntimeEnvironment.getApplication(), "old.json");
        Thread.sleep(5);
        run(manager, manager.loadIntent.apply("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last(p + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name ends in ERROR with ERROR_LOADING rather than in PLAYLIST_NOT_LOADED.
        run(manager, manager.loadIntent.apply(""));
        assertEquals("ERROR_LOADING", broadcasts.last(p + "ERROR").getStringExtra(EXTRA + "STATUS"));
        // None of the three loads may report success.
        assertFalse(broadcasts.has(p + "PLAYLIST_LOADED"));
    }

    @Test
    public void saveWithoutAPlaylistAndCancelledWorkEndInTheirStatus() {
        Manager manager = managers()[0];
        String p = manager.prefix() + "broadcast.";
        TestSupport.Broadcasts broadcasts = broadcasts(manager);
        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
        manager.setCurrent.accept(null);
        run(manager, action(manager, "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.last(p + "ERROR").getStringExtra(EXTRA + "STATUS"));

        // CANCEL is queued before the load in the same run, so the load ends as CANCELLED_LOADING
        // even though its file is also missing.
        run(manager, action(manager, "CANCEL"), manager.loadIntent.apply("missing.json"));
        assertEquals("CANCELLED_LOADING", broadcasts.last(p + "ERROR").getStringExtra(EXTRA + "STATUS"));

        manager.setCurrent.accept(new Playlist("id", "title"));
        // With the recorder emptied, received.get(0) is the first broadcast of the cancelled
        // expand, whatever its action.
        broadcasts.received.clear();
        run(manager, action(manager, "CANCEL"), expand(manager, "x.json"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(broadcasts.has(p + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // The status is a string under "STATUS" in preferences named by the service's prefix
        // without its trailing dot; writing it directly checks the queries without running a
        // service.
        app.getSharedPreferences("com.lanviro.britneyspearsbestmusicoffline.Audio471013.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, Audio471013_PlaylistManager.getStatus(app));
        assertTrue(Audio471013_PlaylistManager.isExpanding(app));
        assertTrue(Audio471013_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio471013_PlaylistManager.isSavingOrExpanding(app));

        // SAVING counts as saving only, not as loading or expanding.
        app.getSharedPreferences("com.lanviro.britneyspearsbestmusicoffline.Audio472452.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        assertFalse(Audio472452_PlaylistManager.isLoading(app));
        assertTrue(Audio472452_PlaylistManager.isSaving(app));
        assertFalse(Audio472452_PlaylistManager.isExpanding(app));
        // Nothing was written to Audio472455's preferences, so its status is UNKNOWN; one
        // service's stored status does not carry over to another.
        assertEquals(PlaylistStatus.UNKNOWN, Audio472455_PlaylistManager.getStatus(app));
    }

    @Test
    public void loaderAndExpanderStopWhenCancelledAndFailOnACorruptFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(new Playlist("id", "title")).save(app, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before load, the loader stops without a playlist even
        // though saved.json is valid.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "saved.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));

        // Truncated JSON makes parsing fail; load must throw IOException and leave the loader
        // failed.
        try (FileOutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
        try {
            corrupt.load(app, "corrupt.json");
            fail();
        } catch (IOException expected) {
            assertTrue(corrupt.isFailed());
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancelled before it starts, the expander turns a one-entry input into a playlist with no
        // tracks and stays cancelled.
        expander.cancel();
        String[] one = {"x"};
        assertEquals(0, expander.expand(one, one, one, one).build().tracks.size());
        assertTrue(expander.isCancelled());
    }
}
