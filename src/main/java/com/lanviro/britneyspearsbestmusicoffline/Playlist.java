/*
 * Holds a playlist's metadata and tracks, plus two helpers that fill it. PlaylistLoader reads a
 * playlist from a JSON file in the app's private files, or writes one there. A small state machine
 * guards each run, and its CANCELLED state, once set from another thread, stops the track loop and
 * is never overwritten. PlaylistExpander builds a playlist from parallel arrays and uses a
 * PlaylistLoader only for its state. It copies its own metadata fields onto the playlist when
 * build is called.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /**
     * Loaders and expanders add to this list directly, and save writes it in list order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. Its state moves
     * from PENDING to RUNNING and ends FINISHED, CANCELLED or FAILED; setting CANCELLED while it
     * runs stops it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a cancel written from another thread is seen by the running loop's
         * per-track check. PlaylistExpander.cancel also writes it directly, without going through
         * start and end.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load succeeds; save reads it, so save
         * needs the one-argument constructor or an earlier load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves to RUNNING unless cancelled first; false when cancelled. */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Keeps CANCELLED sticky: a cancel that lands during a run survives the FINISHED or FAILED
         * the run ends with.
         */
        private synchronized void end(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * When cancelled before starting, this returns at once without opening the file. A missing
         * id, tracks or timestamp key throws JSONException, which becomes an IOException with
         * state FAILED. In that case playlist and timestamp keep their old values, since both are
         * assigned only after all parsing.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is buffered before decoding, so a UTF-8 character split across
                // two 8192-byte reads still decodes intact.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops the loop between tracks; the tracks read so far are still stored
                // as the playlist, and end leaves the state CANCELLED.
                for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("url", null), track.optString("type", null));
                    // A missing fileName becomes empty, not null; TrackInfoLookup treats an empty
                    // fileName as not downloaded and reads from the URL instead.
                    item.fileName = track.optString("fileName", "");
                    loaded.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * MODE_PRIVATE replaces any existing file of that name. timestamp is set to the current
         * time on each run and written into the JSON, so a later load reads back the same value.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("fileName", item.fileName).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from the copied metadata and four parallel arrays, one track per entry.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String artwork;
        private final Playlist playlist;
        private final PlaylistLoader progress = new PlaylistLoader();

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or the loop
         * throws ArrayIndexOutOfBoundsException; files.length sets the track count. Each call
         * appends to the same playlist, and a cancel before the call makes it add nothing.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!progress.start()) {
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            progress.end(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /**
         * Metadata is copied at build time, so fields set after expand still reach the playlist;
         * every call returns the same instance.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        /**
         * A cancel before expand makes start refuse; one during expand stops the loop at the next
         * track.
         */
        public void cancel() {
            progress.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return progress.isPending();
        }

        public boolean isRunning() {
            return progress.isRunning();
        }

        public boolean isCancelled() {
            return progress.isCancelled();
        }
    }
}
