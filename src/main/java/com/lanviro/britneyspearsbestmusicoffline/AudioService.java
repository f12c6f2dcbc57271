package com.lanviro.britneyspearsbestmusicoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: a track's downloaded file when it has one, else its
 * URL, then the next track when one ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.lanviro.britneyspearsbestmusicoffline.AudioService.action.PLAY";
    static final String EXTRA_TRACK = "com.lanviro.britneyspearsbestmusicoffline.AudioService.extra.TRACK";
    private static Playlist playlist;
    /** The track playing, or -1. */
    private static int track = -1;
    MediaPlayer player;

    /** Plays the playlist's track, or stops it when it is the one playing. */
    static synchronized void play(Context context, Playlist list, int index) {
        boolean playing = playlist != null && list != null && playlist.id.equals(list.id) && track == index;
        playlist = list;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_TRACK, playing ? -1 : index));
    }

    /** A newly loaded playlist replaces the one being played when it has the same id. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        if (playlist != null && loaded != null && playlist.id.equals(loaded.id)) {
            playlist = loaded;
        }
    }

    /** A newly expanded playlist replaces the one being played when it has the same id. */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        if (playlist != null && expanded != null && playlist.id.equals(expanded.id)) {
            playlist = expanded;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopPlayer();
        playTrack(intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK, -1));
        return START_NOT_STICKY;
    }

    private synchronized void playTrack(int index) {
        if (playlist == null || index < 0 || index >= playlist.tracks.size()) {
            track = -1;
            stopSelf();
            return;
        }
        AudioItem item = playlist.tracks.get(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(item.fileName.length() > 0 ? item.fileName : item.url);
            player.prepareAsync();
            track = index;
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayer();
            track = -1;
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayer();
        playTrack(track + 1);
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        track = -1;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
