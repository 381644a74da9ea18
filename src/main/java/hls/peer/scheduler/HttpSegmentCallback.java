/*
 * Handles the outcome of one whole-segment HTTP download for PeerScheduler. A failure marks the
 * segment failed and wakes the threads waiting on it. A success with a valid content type stores
 * the bytes in the segment and, if absent, in the scheduler's cache, and then wakes waiters. A
 * sequence number not yet in loadedSns is also recorded as last cached, marked loaded, announced
 * to peers and added to the HTTP byte count.
 */
package hls.peer.scheduler;

import com.orhanobut.logger.Logger;
import net.p2p.core.segment.Segment;
import net.p2p.core.segment.SegmentCache;
import net.p2p.core.segment.SegmentLoaderCallback;
import net.p2p.core.util.SegmentUtils;

/*
 * http下载segment的回调接口，区别于p2p下载
 * */
public class HttpSegmentCallback implements SegmentLoaderCallback {
    public final Segment segment;
    public final PeerScheduler scheduler; //与scheduler的回调接口
    public final String segmentId;

    public HttpSegmentCallback(PeerScheduler scheduler, Segment segment, String segmentId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segmentId = segmentId;
    }

    /*
     * Http下载失败，需要把当前segment标记为失败，并通知等待线程
     * */
    @Override
    public void onFailure(String identifier, boolean nullData) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        segment.setLoadFailed(true);  //下载失败，segment加载完毕
        // Waiters block on the segment's own monitor, and notifyAll requires holding that monitor.
        synchronized (segment) {
            segment.notifyAll(); //通知等待线程结束等待
        }
    }


    /*
     * Http下载成功，把下载得到的segment保存到缓存中
     * */
    @Override
    public void onResponse(byte[] data, String identifier) {
        Logger.i("receive ts from http size %d SN %d segId %s", data.length, segment.getSn(), segment.getSegId());
        segment.setContentType(identifier);

        boolean contentTypeCorrect = SegmentUtils.isContentTypeValid(identifier, data.length);
        if (contentTypeCorrect) { //检查contentType是否正确
            segment.setBuffer(data);
            scheduler.snToSegId.put(segment.getSn(), segmentId); //添加sn到segId的映射

            //把刚下载的segment存入缓存
            SegmentCache cache = scheduler.segmentCache;
            if (cache != null && !cache.contains(segment.getSegId())) {
                // destroy 时会把 segmentCache 置为 null
                synchronized (scheduler.cacheLock) {
                    // Re-checked under cacheLock, where destroy clears and nulls the field, so
                    // nothing is put after teardown.
                    if (scheduler.segmentCache != null) {
                        scheduler.segmentCache.put(segmentId, segment);
                    }
                }
            }
        }

        // Waiters are also woken when the content type is rejected, unless the segment was already
        // marked failed.
        if (!segment.isLoadFailed()) {
            // 通知等待线程
            synchronized (segment) {
                segment.notifyAll();
            }
        }
        if (!contentTypeCorrect) {
            Logger.w("loaded segment contentType is " + identifier);
            return;
        }

        // A number that is already loaded is stored but is not announced or counted a second time.
        if (scheduler.loadedSns.contains(segment.getSn())) {
            return; //已经下载并缓存在本地，无需通知其他peer
        }

        scheduler.lastCachedSn = segment.getSn();
        scheduler.markSnLoaded(segment.getSn());
        scheduler.notifyAllPeers(segment.getSn());
        scheduler.addHttpDownloaded(data.length);

    }
}
