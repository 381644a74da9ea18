/*
 * When the segment cache evicts a sequence number during a live stream, drops it from the
 * scheduler's loaded set, prefetch counts and sn-to-segId map.
 */
package hls.peer.scheduler;

import net.p2p.core.segment.SegmentCache;

public class EvictionListener implements SegmentCache.OnEvictListener {
    public final PeerScheduler scheduler;

    public EvictionListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onEvict(long sn) {
        if (scheduler.isLive) {
            scheduler.loadedSns.remove(sn);
            scheduler.prefetchCounts.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }
}
