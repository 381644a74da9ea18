/*
 * Two-level LRU store for segment bodies. put adds to memory and pushes the least recently used
 * entries out to files while memory is over budget; toDisk in turn drops the oldest files when the
 * disk budget is exceeded. get serves memory directly or reads a file back into a new Segment.
 * Lookups, puts and clear are synchronized on the cache.
 */
package net.p2p.core.segment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Loaded segments by segment id, least recently used first out. Memory holds up to memCapacity
 * bytes; what it drops goes to cacheDir while diskLimit (bytes) allows, else it is forgotten and
 * the listener hears of it.
 */
public class SegmentCache {
    public interface OnEvictListener {
        void onEvict(long sn);
    }

    private final long memCapacity;
    private final long diskLimit;
    private final File dir;
    /**
     * Access-ordered maps: get and put move an entry to the end, so iteration starts at the least
     * recently used one; containsKey does not change the order.
     */
    private final LinkedHashMap<String, Segment> memory = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<String, Segment> disk = new LinkedHashMap<>(16, 0.75f, true);
    private long memBytes;
    private long diskBytes;
    private OnEvictListener listener;

    public SegmentCache(int memCapacity, long diskLimit, File cacheDir) {
        this.memCapacity = memCapacity;
        this.diskLimit = diskLimit;
        this.dir = cacheDir;
        if (dir != null && diskLimit > 0) {
            dir.mkdirs();
        }
    }

    public void setOnEvictListener(OnEvictListener listener) {
        this.listener = listener;
    }

    public synchronized boolean contains(String segId) {
        return memory.containsKey(segId) || disk.containsKey(segId);
    }

    public synchronized void put(String segId, Segment segment) {
        // A segment without bytes, or one already cached under this id, is ignored; the existing
        // entry is not replaced.
        if (segment.getBuffer() == null || contains(segId)) {
            return;
        }
        memory.put(segId, segment);
        memBytes += segment.getBuffer().length;
        // The size check keeps at least one entry, so a segment larger than memCapacity still
        // stays in memory. E.g. with 32 MiB and three 12 MiB segments, none read since, the third
        // put makes 36 MiB and the first moves to disk, leaving 24 MiB.
        while (memBytes > memCapacity && memory.size() > 1) {
            Iterator<Map.Entry<String, Segment>> it = memory.entrySet().iterator();
            Map.Entry<String, Segment> eldest = it.next();
            it.remove();
            memBytes -= eldest.getValue().getBuffer().length;
            if (!toDisk(eldest.getKey(), eldest.getValue())) {
                evicted(eldest.getValue());
            }
        }
    }

    public synchronized Segment get(String segId) {
        Segment s = memory.get(segId);
        if (s != null) {
            return s;
        }
        Segment meta = disk.get(segId);
        if (meta == null) {
            return null;
        }
        File f = file(segId);
        byte[] data = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        } catch (IOException e) {
            return null;
        }
        // A new Segment per disk hit; it is not moved back into memory, so each such get reads the
        // file again.
        Segment loaded = new Segment(segId, meta.getSn(), meta.getUrl());
        loaded.setBuffer(data);
        loaded.setContentType(meta.getContentType());
        return loaded;
    }

    public synchronized void clear() {
        // Files are removed while the disk keys are still known; no eviction events are sent.
        for (String segId : disk.keySet()) {
            file(segId).delete();
        }
        memory.clear();
        disk.clear();
        memBytes = 0;
        diskBytes = 0;
    }

    private boolean toDisk(String segId, Segment s) {
        int len = s.getBuffer().length;
        // Refuses when there is no directory, no disk budget, or the segment alone exceeds it; the
        // caller then reports it as evicted.
        if (dir == null || diskLimit <= 0 || len > diskLimit) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file(segId))) {
            out.write(s.getBuffer());
        } catch (IOException e) {
            return false;
        }
        Segment meta = new Segment(segId, s.getSn(), s.getUrl());
        meta.setContentType(s.getContentType());
        disk.put(segId, meta);
        diskBytes += len;
        // Drops the least recently used files until the total fits; the entry just written is the
        // most recent, so it is the last candidate.
        while (diskBytes > diskLimit) {
            Iterator<Map.Entry<String, Segment>> it = disk.entrySet().iterator();
            Map.Entry<String, Segment> eldest = it.next();
            it.remove();
            File f = file(eldest.getKey());
            diskBytes -= f.length();
            f.delete();
            evicted(eldest.getValue());
        }
        return true;
    }

    private void evicted(Segment s) {
        if (listener != null) {
            listener.onEvict(s.getSn());
        }
    }

    private File file(String segId) {
        // A name-based UUID of the id gives a stable file name per segment without using the id's
        // own characters in the path.
        return new File(dir, UUID.nameUUIDFromBytes(segId.getBytes()).toString());
    }
}
