package com.mivorio.dev471643.app445411;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by URL, and where their files go. Safe to use from any thread.
 * Every change of an item is reported to changeListener. A file the map drops because its entry
 * moved to another file is deleted and the outcome reported to deletionListener.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        void deletionFinished(String from, String to, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "Android/data/com.mivorio.dev471643.app445411/files/audio_cache";

    volatile DeletionListener deletionListener;
    volatile LoadCallbacks.Listener changeListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /** The item for key, or an empty item when key is not tracked. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** Downloaded and with a file path; whether the file still exists is the caller's check. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.downloaded && item.filePath.length() > 0);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** The file in the cache directory for uri: a hash of it and its last path segment. */
    public String makeFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The file path of a tracked key. Any other argument is taken as a path: as it is when
     * absolute, else in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        return (new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath());
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.state == state) {
                return;
            }
            item(key).state = state;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.downloaded == downloaded) {
                return;
            }
            item(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.progress == progress) {
                return;
            }
            item(key).progress = progress;
        }
        changed(key);
    }

    /** A different path leaves the old file unused, so it is deleted. */
    public void setFilePath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = item(key);
            oldPath = item.filePath;
            if (oldPath.equals(path)) {
                return;
            }
            item.filePath = path;
        }
        deleteUnused(key, oldPath);
        changed(key);
    }

    /**
     * Takes in the entries of other, which is newer: its entries replace these, except that an
     * entry whose file is downloaded here keeps it when other's is not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                newer.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<String> taken = new ArrayList<>();
        List<String[]> unused = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || !mine.downloaded || theirs.downloaded) {
                    items.put(entry.getKey(), theirs);
                    taken.add(entry.getKey());
                    if (mine != null && !mine.filePath.equals(theirs.filePath)) {
                        unused.add(new String[]{entry.getKey(), mine.filePath});
                    }
                }
            }
        }
        for (String[] keyAndPath : unused) {
            deleteUnused(keyAndPath[0], keyAndPath[1]);
        }
        for (String key : taken) {
            changed(key);
        }
    }

    /** Writes the entries to out, which stays open. */
    void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        synchronized (this) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.filePath);
                data.writeBoolean(item.downloaded);
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
        }
        data.flush();
    }

    /** Reads a map written by writeTo. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = data.readUTF();
            item.downloaded = data.readBoolean();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.filePath = item.filePath;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    private void changed(String key) {
        LoadCallbacks.Listener listener = changeListener;
        if (listener != null) {
            listener.onItemLoaded(key, getStatus(key));
        }
    }

    private void deleteUnused(String key, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            DeletionListener listener = deletionListener;
            if (listener != null) {
                listener.deletionFinished(key, path, deleted);
            }
        }
    }
}
