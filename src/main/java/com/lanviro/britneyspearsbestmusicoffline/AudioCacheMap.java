package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by URL, with each URL's file in the cache directory. It is written to
 * and read from a file in the app's private files.
 */
public class AudioCacheMap {
    /** Shared until a service gives itself a map of its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);
    /** Where downloaded files go; the application sets it. */
    static String directory;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Whether the map has an item for the URL. */
    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether the URL has a finished download's file in the cache: one that is pinned. */
    public boolean contains(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    /** The URL's item, or null when the map has none. */
    public CacheItem getItem(String key) {
        return key == null ? null : items.get(key);
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = getItem(key);
        return item == null ? null : item.status;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        item(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The URL's file, or null when the map has no item for it. */
    public String getPath(String key) {
        CacheItem item = getItem(key);
        return item == null ? null : item.path;
    }

    /** A file that the new path replaces is deleted, and the delete listener told. */
    public void setPath(String key, String path) {
        CacheItem item = item(key);
        String old = item.path;
        item.path = path;
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, old, deleted);
            }
        }
    }

    /**
     * A new file for each download of the URL: its last path segment behind a unique name, so
     * that setPath deletes the file that the download replaces.
     */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), UUID.randomUUID() + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** The other map's items join this one and win over its items for the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads a map that write saved; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.status = CacheItem.CacheState.valueOf(value.getString("status"));
                item.path = value.getString("path");
                item.pinned = value.getBoolean("pinned");
                item.progress = value.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("path", item.path)
                        .put("pinned", item.pinned).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Unwritable audio cache " + filename, e);
        }
    }
}
