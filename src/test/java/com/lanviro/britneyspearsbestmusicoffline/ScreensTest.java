/*
 * Starts the six screen activities under Robolectric and checks, through their track list,
 * dialogs, toasts and the shared AudioService player, that each one expands and then reloads its
 * playlist, plays and stops tracks, shows track info and downloads tracks.
 * TestSupport.runStartedServices stands in for the system, so start() and tap() call it after each
 * step that may start a service, and waitFor idles the loopers until background work shows its
 * result. A local HTTP server from TestSupport serves download bodies, and every started activity
 * is destroyed after each test.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The six screens, and whether dialog 2's fourth line is the year (else the genre). */
    private static final Object[][] SCREENS = {
        {Audio471013.class, true}, {Audio472452.class, true}, {Audio472455.class, false},
        {Audio472457.class, false}, {Audio472459.class, true}, {Audio472461.class, true},
    };
    /**
     * The running test's application; resources, files and system services are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity started here, destroyed in tearDown so that no screen outlives its test.
     */
    private final List<ActivityController<? extends AudioScreen>> started = new ArrayList<>();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // Creating AudioCacheService up front also registers it for binding, so the screens find
        // it when they bind.
        TestSupport.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Closing the server also counts resume down, releasing any response still paused.
        server.close();
        for (ActivityController<? extends AudioScreen> controller : started) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private AudioScreen start(Object screen) throws Exception {
        // setup() takes the activity through create, start, resume and visible; the expand or load
        // service it starts is run right after.
        ActivityController<? extends AudioScreen> controller = Robolectric.buildActivity((Class<? extends AudioScreen>) screen).setup();
        started.add(controller);
        TestSupport.runStartedServices();
        return controller.get();
    }

    private static RecyclerView list(AudioScreen screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // Measuring and laying out at 480 by 800 before each read binds the adapter's rows as
        // child views, so getChildAt finds them; only rows that fit in that height become
        // children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> rows(AudioScreen screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return rows;
    }

    private static void press(AudioScreen screen, int row, int button) {
        // Clicks a button inside a row, such as track_info or track_download, rather than the row
        // itself.
        list(screen).getChildAt(row).findViewById(button).performClick();
    }

    private static void tap(AudioScreen screen, int row) throws Exception {
        // A click on the row itself, followed by running any service the click started.
        list(screen).getChildAt(row).performClick();
        TestSupport.runStartedServices();
    }

    private String[] array(AudioScreen screen, int index) {
        // trackArrays() lists the screen's resource arrays; in these tests index 0 holds the track
        // urls and index 1 the titles.
        return app.getResources().getStringArray(screen.trackArrays()[index]);
    }

    /** Dialog 2 when it is the latest dialog shown, else null. */
    private static Dialog infoDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A ProgressDialog is also an AlertDialog, so it is ruled out; a dismissed dialog stays
        // the latest until another is shown, hence the isShowing check.
        return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ShadowMediaPlayer player() {
        AudioService service = TestSupport.service(AudioService.class);
        // Null once the service has released its player, which is how a stop is seen.
        return service.player == null ? null : shadowOf(service.player);
    }

    /** Gives the network that was active. */
    private NetworkInfo goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null; the caller puts the returned
        // network back to go online again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void eachScreenExpandsSavesAndThenLoadsItsPlaylist() throws Exception {
        for (Object[] screen : SCREENS) {
            AudioScreen first = start(screen[0]);
            // The first start expands, so the rows are the titles array, and the expansion saved
            // the playlist to the screen's simple name plus ".json".
            assertEquals(List.of(array(first, 1)), rows(first));
            assertTrue(app.getFileStreamPath(((Class<?>) screen[0]).getSimpleName() + ".json").exists());
            Playlist saved = first.getServicePlaylist();
            // Changing a title and saving over the file lets the second start show that its rows
            // come from the file and not from a new expansion.
            saved.tracks.get(0).title = "Saved title";
            new Playlist.PlaylistLoader(saved).save(app, ((Class<?>) screen[0]).getSimpleName() + ".json");
            // Clearing the service's playlist makes the second start load from the file rather
            // than reuse the one in memory.
            first.setServicePlaylist(null);
            AudioScreen again = start(screen[0]);
            assertEquals("Saved title", rows(again).get(0));
            assertEquals(((Class<?>) screen[0]).getSimpleName(), again.getServicePlaylist().id);
        }
    }

    @Test
    public void tappingARowPlaysItsTrackThenTheNextAndTappingAgainStops() throws Exception {
        AudioScreen screen = start(Audio471013.class);
        String[] urls = array(screen, 0);
        // Each url gets a 1000 ms duration so the shadow player accepts it.
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        tap(screen, 0);
        assertEquals(DataSource.toDataSource(urls[0]), player().getDataSource());
        // Another screen's start leaves the playing list as it was.
        AudioScreen other = start(Audio472452.class);
        // Completing the first track moves the player on to the second url.
        player().invokeCompletionListener();
        assertEquals(DataSource.toDataSource(urls[1]), player().getDataSource());
        // Tapping the playing row stops playback and releases the player.
        tap(screen, 1);
        assertNull(player());

        // Row 0 here, then row 0 on the other screen, plays the other screen's track.
        String otherUrl = array(other, 0)[0];
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(otherUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(screen, 0);
        tap(other, 0);
        assertEquals(DataSource.toDataSource(otherUrl), player().getDataSource());
    }

    @Test
    public void closingAScreenMidLoadCancelsIt() {
        // setup() starts the load service but nothing runs it, so the status is set to LOADING by
        // hand before the screen closes.
        ActivityController<Audio472459> controller = Robolectric.buildActivity(Audio472459.class).setup();
        app.getSharedPreferences("com.lanviro.britneyspearsbestmusicoffline.Audio472459.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        controller.destroy();
        Intent cancel = null;
        // Drains the started-service queue, keeping the last intent, which is the one destroy()
        // started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            cancel = intent;
        }
        assertEquals("com.lanviro.britneyspearsbestmusicoffline.Audio472459.PlaylistManager.action.CANCEL", cancel.getAction());
    }

    @Test
    public void infoShowsEachScreensTrackInfo() throws Exception {
        for (Object[] screen : SCREENS) {
            AudioScreen activity = start(screen[0]);
            String url = array(activity, 0)[0];
            // Only the first track's url gets tags; the second is left without any.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
            press(activity, 0, R.id.track_info);
            // Read straight after the press, the latest dialog is the progress dialog shown while
            // the tags are read.
            Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.waitFor(() -> infoDialog() != null);
            Dialog info = infoDialog();
            // Robolectric's removeDialog forgets the dialog without dismissing it.
            assertTrue(progress instanceof ProgressDialog);
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(array(activity, 1)[0], dialogText(info, R.id.info_title));
            assertEquals("Artist", dialogText(info, R.id.info_artist));
            assertEquals("Album", dialogText(info, R.id.info_album));
            assertEquals((Boolean) screen[1] ? "1999" : "Pop", dialogText(info, R.id.info_detail));
            // Dismissing the dialog makes infoDialog() return null, so the next waitFor waits for
            // a new dialog.
            info.dismiss();

            // The second track has no tags.
            press(activity, 1, R.id.track_info);
            TestSupport.waitFor(() -> infoDialog() != null);
            Dialog blank = infoDialog();
            assertEquals(array(activity, 1)[1], dialogText(blank, R.id.info_title));
            assertEquals("", dialogText(blank, R.id.info_artist));
            blank.dismiss();
        }
    }

    @Test
    public void infoFallsBackOfflineAndReportsAFailedRead() throws Exception {
        for (Object[] screen : SCREENS) {
            AudioScreen activity = start(screen[0]);
            // A retriever error on the second track's url must end in the unable_to_get_track_info
            // toast and no dialog.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(array(activity, 0)[1]), new IllegalArgumentException());
            // Resetting toasts makes waitFor wait for a new toast and not an earlier screen's.
            ShadowToast.reset();
            press(activity, 1, R.id.track_info);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(infoDialog());
            // Offline, the first track's info still shows its title from the titles array.
            NetworkInfo online = goOffline();
            press(activity, 0, R.id.track_info);
            TestSupport.waitFor(() -> infoDialog() != null);
            assertEquals(array(activity, 1)[0], dialogText(infoDialog(), R.id.info_title));
            infoDialog().dismiss();
            // Going back online keeps the next screen's checks running with a network.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void downloadKeepsTheTrackFileAndReportsFailures() throws Exception {
        // Five bytes, the length later checked on the downloaded file.
        byte[] audio = "audio".getBytes();
        for (Object[] screen : SCREENS) {
            AudioScreen activity = start(screen[0]);
            String name = ((Class<?>) screen[0]).getSimpleName();
            AudioItem first = activity.getServicePlaylist().tracks.get(0);
            // serve registers the path on the local server and returns its URL; pauseAfter 0 sends
            // the body in one piece.
            first.url = server.serve("/" + name + "/track1.mp3", 200, "audio/mpeg", audio, 0);
            activity.getServicePlaylist().tracks.get(1).url = server.serve("/" + name + "/missing.mp3", 404, "audio/mpeg", audio, 0);
            press(activity, 0, R.id.track_download);
            // Idles, runs the download service the press started, waits for the track's fileName
            // to be set, then runs any service started since.
            TestSupport.waitFor(() -> true);
            TestSupport.runStartedServices();
            TestSupport.waitFor(() -> first.fileName.length() > 0);
            TestSupport.runStartedServices();
            assertEquals(5, new File(first.fileName).length());
            // Loading the saved file back shows that the download also updated the stored
            // playlist's fileName.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, name + ".json");
            assertEquals(first.fileName, loader.getPlaylist(app).tracks.get(0).fileName);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.fileName), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Playback uses the downloaded file in place of the url; the second tap stops it.
            tap(activity, 0);
            assertEquals(DataSource.toDataSource(first.fileName), player().getDataSource());
            tap(activity, 0);

            ShadowToast.reset();
            press(activity, 1, R.id.track_download);
            TestSupport.waitFor(() -> true);
            TestSupport.runStartedServices();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The 404 reply ends in a toast naming the status code.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
            NetworkInfo online = goOffline();
            // Offline, the download does not start and download_could_not_start is shown.
            press(activity, 1, R.id.track_download);
            TestSupport.waitFor(() -> app.getString(R.string.download_could_not_start).equals(ShadowToast.getTextOfLatestToast()));
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        }
    }
}
