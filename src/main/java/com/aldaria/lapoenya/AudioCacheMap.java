/*
 * Holds per-key CacheItem records. Setters create an item on first use, reads of an unknown key
 * get CacheItem.empty() instead, and writeTo and readFrom move the records to and from a JSON
 * file. State changes go out synchronously to statusListener, and replaced files are deleted in
 * the background, with deleteListener told afterwards.
 */
package com.aldaria.lapoenya;

import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of the audio cache: one CacheItem per track URI. Savers, loaders and the updater use
 * it off the main thread, so the items sit in a concurrent map.
 */
public final class AudioCacheMap {

    interface AudioCacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener, so path replacements made through it delete
     * files without telling anyone.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    AudioCacheDeleteListener deleteListener;

    AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why the lookups below check for null before
     * touching it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(AudioCacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory when the app starts.
     */
    String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Where a download of the key is written: a name in the cache directory made from the key.
     */
    String getTempPath(String key) {
        // nameUUIDFromBytes hashes the UTF-8 key, so the same key always gives the same file name.
        // A null key throws NullPointerException.
        return new File(getCacheDir(),
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    private CacheItem item(String key) {
        // Creates and stores an empty CacheItem on first use, so every setter below works on a
        // stored item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean containsItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // The fallback is not put in the map, so changes made to it are not kept here.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /**
     * A key that names no item is taken as a cached file's path already, so the fileName of a
     * CacheItem gives itself back.
     */
    String getCachedPath(String key) {
        // A null key also fails containsItem and comes back as null.
        return containsItem(key) ? items.get(key).fileName : key;
    }

    /**
     * A file that the item no longer points at is deleted, and the deleteListener told.
     */
    void setCachedPath(final String key, String path) {
        CacheItem item = item(key);
        final String oldPath = item.fileName;
        item.fileName = path;
        // All three must hold: a non-empty old path, a different new path, and the old file still
        // on disk. Example: changing /a/x to /a/y while /a/x exists deletes /a/x and reports (key,
        // /a/x, success). Setting /a/y again deletes nothing.
        if ((oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // The listener is read when the delete finishes, so one set or cleared in the
                    // meantime is the one used.
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    void setItemStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setItemPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    void setCacheProgress(String key, int progress) {
        // progress is never written by writeTo, so it is lost across a save and load.
        item(key).progress = progress;
    }

    /**
     * Takes in the items of other whose keys this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Existing keys win, and the items taken over are the same objects as in other, so
            // later changes through either map show in both.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the index as JSON, replacing the file whole or not at all.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The whole JSON is built before the file is opened, so a JSONException here leaves
            // the file untouched.
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("pinned", item.pinned));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException exception) {
            // failWrite discards the partial new file so the previous contents stay in place, and
            // the error is still passed on.
            atomicFile.failWrite(out);
            throw exception;
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            // valueOf throws IllegalArgumentException for an unknown name, and getString or
            // getBoolean throw JSONException for a missing field. Either one stops the whole read.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            map.items.put(key, item);
        }
        return map;
    }
}
