package p2p.proxy.core.common.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Recently read chunks of a source, by chunk index; the least recently used leaves first. */
public class Storage {
    private final LinkedHashMap<Long, byte[]> chunks;

    public Storage(final int maxChunks) {
        chunks = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
                return size() > maxChunks;
            }
        };
    }

    public synchronized byte[] get(long index) {
        return chunks.get(index);
    }

    public synchronized void put(long index, byte[] data) {
        chunks.put(index, data);
    }
}
