/*
 * Base activity for the audio screens. On create it registers for the playlist service's
 * broadcasts, then asks the service to load this screen's JSON file, named after the concrete
 * class. A PLAYLIST_NOT_LOADED answer builds a new playlist from the subclass's title and asks the
 * service to expand it from resource arrays and save it; any other answer shows the service's
 * current playlist. A row plays its track through AudioService, and its Info and Download buttons
 * go to subclass hooks, whose results come back through recordDownload and the dialog helpers.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * What the six audio screens share: the layout with the playlist's artwork above its tracks, the
 * playlist service's load and expand, playing a row's track, and a row's Info and Download
 * buttons with dialogs 2 (track info) and 3 (lookup under way). Each screen names its own service,
 * playlist, helpers and fields.
 */
abstract class AudioScreen extends Activity {
    /**
     * Prefix of every extra this class sends to the playlist service, the same for each subclass.
     */
    private static final String EXTRA = "com.lanviro.britneyspearsbestmusicoffline.PlaylistManager.extra.";
    /**
     * One adapter for the screen's life: it reads shown on each bind, so replacing shown and
     * notifying refreshes the rows.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the first broadcast is handled, and the adapter then counts zero rows.
     */
    private Playlist shown;
    /**
     * Dialog 2 once onCreateDialog has built it; null before that and after dropTrackInfoDialog.
     */
    private Dialog infoDialog;
    /** The track info lookup under way, cancelled when the screen closes. */
    private TrackInfoLookup infoRequest;

    /** The playlist service's action prefix, as getActionPrefix gives it. */
    abstract String actionPrefix();

    abstract Class<?> playlistService();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getServicePlaylist();

    abstract void setServicePlaylist(Playlist playlist);

    abstract boolean isServiceLoadingOrExpanding();

    abstract int titleRes();

    /** Files, titles, descriptions and track types. */
    abstract int[] trackArrays();

    abstract void requestTrackInfo(AudioItem item);

    abstract Downloader.ResultListener downloadListener(AudioItem item);

    /** The six texts of dialog 2, in the order of its views. */
    abstract String[] trackInfoTexts();

    /**
     * For a subclass named FooScreen this gives FooScreen.json, so each screen loads and saves its
     * own file.
     */
    private String playlistFile() {
        return getClass().getSimpleName() + ".json";
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only NOT_LOADED builds a playlist; LOADED and EXPANDED both take the else branch and
            // show what the service now holds.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Playlist playlist = new Playlist(AudioScreen.this.getClass().getSimpleName(), getString(titleRes()));
                // The bundled drawable as an android.resource URI, which show passes to Glide like
                // any other URI.
                playlist.artwork = "android.resource://" + getPackageName() + "/" + R.drawable.artwork;
                setServicePlaylist(playlist);
                // Indexes 0 to 3 are files, titles, descriptions and track types, matched to the
                // four resource-id extras below.
                int[] arrays = trackArrays();
                startService(new Intent(actionPrefix() + "action.EXPAND", null, AudioScreen.this, playlistService())
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "FILENAME", playlistFile()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // show accepts null: the list then has no rows and the artwork is left as it is.
                show(getServicePlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes());
        setContentView(R.layout.audio_screen);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);
        // The receiver is registered before the load request below, so the service's answer can't
        // arrive unheard.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Adding DEFAULT lets the filter match broadcasts carrying that category; broadcasts with
        // no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (infoRequest != null) {
            infoRequest.cancelled = true;
        }
        // CANCEL is sent only while a load or expand is under way, so closing the screen otherwise
        // doesn't start the service.
        if (isServiceLoadingOrExpanding()) {
            startService(new Intent(actionPrefix() + "action.CANCEL", null, this, playlistService()));
        }
        super.onDestroy();
    }

    private void show(Playlist playlist) {
        shown = playlist;
        adapter.notifyDataSetChanged();
        // The placeholder is the same drawable that a new playlist's artwork points at.
        if (playlist != null && playlist.artwork != null) {
            Glide.with(this).load(Uri.parse(playlist.artwork)).placeholder(R.drawable.artwork)
                    .into((ImageView) findViewById(R.id.artwork));
        }
    }

    /** A successful download's file goes into the track, which is saved; a failure shows the message. */
    final void recordDownload(AudioItem item, DownloadResult result, String failureMessage) {
        if (result.success) {
            // AudioService plays fileName when it is not empty, so this track now plays from the
            // downloaded file instead of the URL.
            item.fileName = result.path;
            adapter.notifyDataSetChanged();
            // The whole playlist, with the new fileName, is sent to be saved to this screen's
            // file.
            startService(new Intent(actionPrefix() + "action.SAVE", null, this, playlistService())
                    .putExtra(EXTRA + "FILENAME", playlistFile()));
        } else if (failureMessage != null) {
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows dialog 3 and asks for the track's info. */
    final void startTrackInfoRequest(AudioItem item, TrackInfoCallback callback, Runnable fallback, Runnable error) {
        // This method never dismisses dialog 3.
        showDialog(3);
        // Kept so that onDestroy can flag the lookup cancelled until finishTrackInfoRequest clears
        // it.
        infoRequest = TrackInfoLookup.start(item, callback, fallback, error);
    }

    /** The request is over: closing the screen no longer needs to cancel it. */
    final void finishTrackInfoRequest() {
        infoRequest = null;
    }

    /** Copies the screen's info fields into dialog 2's views, when it exists. */
    final void fillTrackInfoDialog() {
        // Before dialog 2 exists there are no views to fill; onCreateDialog calls this again once
        // it has built them.
        if (infoDialog != null) {
            String[] texts = trackInfoTexts();
            // These six ids pair by index with trackInfoTexts, which must therefore return at
            // least six texts or the loop throws.
            int[] views = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_detail, R.id.info_extra,
                    R.id.info_description};
            for (int i = 0; i < views.length; i++) {
                ((TextView) infoDialog.findViewById(views[i])).setText(texts[i]);
            }
        }
    }

    /** Dialog 2 is built anew from the fields the next time it is shown. */
    final void dropTrackInfoDialog() {
        // removeDialog discards the cached dialog so onCreateDialog runs again and refills it;
        // clearing infoDialog keeps fillTrackInfoDialog off the old views.
        removeDialog(2);
        infoDialog = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(R.layout.track_info).setPositiveButton(android.R.string.ok, null).create();
            // AlertDialog builds its content view in create, so findViewById in
            // fillTrackInfoDialog finds the layout's views before the dialog is first shown.
            infoDialog.create();
            fillTrackInfoDialog();
            return infoDialog;
        }
        // Ids other than 2 and 3 get the platform's default.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // shown is not null here, because getItemCount returns zero while it is.
            holder.title.setText(shown.tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return shown == null ? 0 : shown.tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            // The position is read at click time, so the row acts on the track it is bound to now;
            // clicking the track already playing stops it, as AudioService.play decides.
            row.setOnClickListener(view -> AudioService.play(AudioScreen.this, shown, getAdapterPosition()));
            row.findViewById(R.id.track_info).setOnClickListener(
                    view -> requestTrackInfo(shown.tracks.get(getAdapterPosition())));
            row.findViewById(R.id.track_download).setOnClickListener(view -> {
                AudioItem item = shown.tracks.get(getAdapterPosition());
                // Each tap starts a new Downloader, which reports through the subclass's listener
                // for this item.
                new Downloader(AudioScreen.this, item.url, downloadListener(item)).start();
            });
        }
    }
}
