/*
 * Decides, for each requested HLS segment, whether to serve it from the local SegmentCache, wait
 * for it from a peer, request it from a peer, or download it over HTTP. It also keeps
 * per-sequence-number bookkeeping that the callback classes share. loadSegment is the entry point:
 * it estimates how much playback is buffered and spends time on peers only when more than five
 * seconds remain; otherwise it goes straight to HTTP. Successful HTTP downloads are cached, marked
 * in loadedSns and announced to peers with sendHave. checkPeersForPrefetch asks peers for numbers
 * ahead of currentSn and records them in snToPeerId; for VOD it runs from a repeating handler
 * task, and for live at the end of each loadSegment.
 */
package hls.peer.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.orhanobut.logger.Logger;
import net.p2p.core.engine.BaseScheduler;
import net.p2p.core.engine.P2pConfig;
import net.p2p.core.engine.Peer;
import net.p2p.core.engine.PeerSettings;
import net.p2p.core.piece.Piece;
import net.p2p.core.predictor.HlsPredictor;
import net.p2p.core.segment.HttpLoader;
import net.p2p.core.segment.Segment;
import net.p2p.core.segment.SegmentCache;
import net.p2p.core.segment.SegmentLoaderCallback;
import net.p2p.core.stream.StreamInfo;
import net.p2p.core.util.SegmentUtils;
import net.p2p.core.util.TaskExecutor;

public class PeerScheduler extends BaseScheduler {

    /**
     * Sequence number of the segment most recently passed to loadSegment; it is volatile because
     * the VOD prefetch check reads it on executor threads.
     */
    public volatile long currentSn;
    /**
     * Prefetch scanning starts at currentSn + prefetchOffset and examines at most scanLimit
     * not-yet-loaded numbers; the constructor sets 1 and 5 for live, and 2 and 150 for VOD.
     */
    public int prefetchOffset;
    public int scanLimit;
    /**
     * Numbers already requested from a peer by prefetch, mapped to that peer's id; loadSegment
     * waits on snLatch only for numbers present here, and prefetch does not request them again.
     */
    public Map<Long, String> snToPeerId;
    /**
     * Per-number counter: prefetch requests only numbers that have an entry, removePeer lowers it,
     * and marking a number loaded removes it.
     */
    public Map<Long, Integer> prefetchCounts;
    public Map<Long, String> snToSegId;
    /**
     * Numbers this client has fully downloaded over HTTP and announced; prefetch skips them and
     * the callbacks do not announce them twice.
     */
    public Set<Long> loadedSns;
    /**
     * Last sequence number of a VOD stream, read once in the constructor; it stays -1 for live and
     * bounds the VOD prefetch scan.
     */
    public long lastSn = -1;
    /**
     * Non-null while a loadSegment call waits for a prefetched number; it is created under this
     * object's monitor, so only one thread waits at a time.
     */
    public CountDownLatch snLatch;
    /**
     * Set to the number a live load is waiting for; after the wait, connected peers are searched
     * only if it reads 0.
     */
    public long hangupSn;
    /**
     * While positive, prefetch checks are skipped until currentSn is more than 30 past it.
     */
    public long lastCheckSn = -1;
    public boolean isLive = StreamInfo.isLive();
    /**
     * Count of peers that got a prefetch request in the latest check; computeCheckDelay reads it,
     * and the periodic task zeroes it afterwards.
     */
    public int loadedPeers = 0;
    public Runnable peerCheckTask;
    /**
     * isUploader and isReceiver are read and reset to false by a live load with no known holder,
     * to decide whether to hang up and wait.
     */
    public boolean isUploader;
    public boolean isReceiver;
    /**
     * Last number served or stored; 0 disables prefetch checks.
     */
    public long lastCachedSn;
    /**
     * Shared with the callbacks; destroy nulls it under cacheLock, so readers copy it to a local
     * before use.
     */
    public volatile SegmentCache segmentCache;
    /**
     * Plays the same single-waiter role as snLatch, for the live hang-up wait.
     */
    public CountDownLatch liveLatch;

    public PeerScheduler(P2pConfig config, PeerSettings peerSettings) {
        super(config, peerSettings);
        Logger.d("Use SnScheduler");

        // periodically check peers for prefetching
        peerCheckTask = new Runnable() {
            @Override
            public void run() {
                long nextCheckDelay = computeCheckDelay();
                Logger.d("loaded peers " + loadedPeers + " next checkDelay is " + nextCheckDelay);
                loadedPeers = 0;
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        checkPeersForPrefetch();
                    }
                });
                handler.postDelayed(this, nextCheckDelay);
            }
        };

        // Only VOD starts the periodic task; live checks at the end of each loadSegment instead.
        if (isLive) {
            scanLimit = 5;
            prefetchOffset = 1;
        } else {
            scanLimit = 150;
            prefetchOffset = 2;
            lastSn = StreamInfo.getLastSn();
            handler.postDelayed(peerCheckTask, computeCheckDelay());
        }
        // Concurrent maps and set, because HTTP callbacks, executor tasks and loading threads read
        // and write them.
        snToPeerId = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        loadedSns = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        prefetchCounts = new ConcurrentHashMap<>();

        // init segment cache
        long maxCacheSize = config.getDiskCacheLimit();
        // A live stream passes 0 as the disk size limit, so only the memory capacity from config
        // applies.
        if (isLive) {
            maxCacheSize = 0;
        }
        int cacheCapacity = config.getMemoryCacheLimit();
        Logger.v("scheduler cacheDir: " + StreamInfo.getCacheDir());
        segmentCache = new SegmentCache(cacheCapacity, maxCacheSize, StreamInfo.getCacheDir());
        // Evictions feed back into the live bookkeeping through EvictionListener.
        segmentCache.setOnEvictListener(new EvictionListener(this));
    }

    /**
     * Delay in ms before the next prefetch check. It is 3000 when the last check used no peer;
     * otherwise it is 330 per peer plus 670, so 1 peer gives 1000, 3 give (3*0.33+0.67)*1000 =
     * 1660, and 10 give 3970.
     */
    public final long computeCheckDelay() {
        int ratio = loadedPeers;
        if (ratio == 0) {
            return 3000;
        }
        return Double.valueOf((ratio * 0.33 + 0.67) * 1000).longValue();
    }

    /**
     * iterate the pseudo chain of sn, each time try to send prefetch request
     */

    public final void checkPeersForPrefetch() {
        // No segment has been served or stored yet, so there is no position to prefetch from.
        if (lastCachedSn == 0) {
            return;
        }
        // A VOD stream whose last segment was the last one cached has nothing left to prefetch.
        if (!isLive && lastCachedSn == lastSn) {
            return;
        }
        if (lastCheckSn > 0 && currentSn - lastCheckSn <= 30) {
            return;
        }

        if (!isP2pAvailable()) {
            return;
        }
        Logger.v("-------check peers--------");
        ArrayList<Peer> candidates = peerPool.getAvailablePeers();
        long sn = currentSn + prefetchOffset;
        HashSet<Peer> usedPeers = new HashSet<>();
        int count = 0;
        // The scan stops once 10 peers are used, once every available candidate is used, or after
        // scanLimit numbers not already loaded have been examined; loaded numbers are skipped
        // without counting. Example for VOD with currentSn 40: scanning starts at 42 and can pass
        // 192 only by skipping loaded numbers, unless lastSn comes first.
        while (usedPeers.size() < 10 && usedPeers.size() < candidates.size() && count < scanLimit) {
            // Past the end of a VOD stream the method returns early and leaves loadedPeers as it
            // was after the previous check.
            if (!isLive && sn > lastSn) {
                return;
            }
            if (loadedSns.contains(sn)) {
                sn++;
                continue;
            }
            count++;

            // A number qualifies only if it is not the one playing now, has a prefetch count
            // entry, and has not yet been requested from a peer. The first unused candidate
            // holding it gets the request, so each peer gets at most one request per check.
            if (sn != currentSn && prefetchCounts.containsKey(sn) && !snToPeerId.containsKey(sn)) {
                for (Peer p : candidates) {
                    if (usedPeers.contains(p)) {
                        continue;
                    }
                    if (p.hasSn(sn)) {
                        Logger.d("request prefetch %d from peer %s", sn, p.peerId);
                        p.requestPrefetch(sn, false);
                        usedPeers.add(p);
                        // do not change prefetchCounts here, cause p may not have the piece
                        snToPeerId.put(sn, p.peerId);
                        break;
                    }
                }
            }
            sn++;
        }
        // Read by computeCheckDelay for the next VOD round and logged by peerCheckTask.
        loadedPeers = usedPeers.size();
    }

    public final void decrementPrefetch(long sn) {
        // The entry is removed when the count is 1 instead of storing 0, so this method never
        // stores 0. get can still return null if another thread removed the entry after the
        // containsKey check.
        if (prefetchCounts.containsKey(sn)) {
            Integer current = prefetchCounts.get(sn);
            if (current == null) {
                return;
            } else if (current == 1) {
                prefetchCounts.remove(sn);
            } else {
                prefetchCounts.put(sn, current - 1);
            }
        }
    }

    public final void notifyAllPeers(long sn) {
        Logger.d("notifyAllPeers " + sn);
        for (Peer p : peerPool.getAllPeers()) {
            // Only connected peers not already recorded as holding the number get a have message;
            // for live streams the number is also added to that peer's set, so a repeat call skips
            // the peer.
            if (p.connected && !p.hasSn(sn)) {
                boolean incrementSn = isLive;
                p.sendHave(sn);
                if (incrementSn) {
                    p.addSn(sn);
                }
            }
        }
    }

    public final void markSnLoaded(long sn) {
        if (loadedSns.contains(sn)) {
            return;
        }
        // Once loaded, the number needs no prefetching, so its count entry is dropped.
        loadedSns.add(sn);
        prefetchCounts.remove(sn);
    }

    @Override
    public void destroy() {
        super.destroy();
        Logger.d("SnScheduler destroy");
        // Pending HTTP loads are cancelled and the check loop is unposted before the cache is torn
        // down.
        HttpLoader.cancelAll();
        handler.removeCallbacks(peerCheckTask);
        Logger.d("reset HlsPredictor");
        HlsPredictor.getInstance().reset();
        // Clearing runs on the executor under cacheLock, the same lock the HTTP callbacks take to
        // re-check the field before putting.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (segmentCache != null) {
                    synchronized (cacheLock) {
                        segmentCache.clear();
                        segmentCache = null;
                    }
                }
            }
        });

    }

    @Override
    public void removePeer(Peer p) {
        super.removePeer(p);
        if (p != null) {
            // Each number the departing peer held loses one from its prefetch count.
            for (Long sn : p.getSns()) {
                decrementPrefetch(sn);
            }
        }
    }

    @Override
    public Piece loadPiece(final Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }

    /**
     * load the segment from cache, peers or http
     */
    @Override
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        float bufferTime = 0;
        String segId = segment.getSegId();
        final long sn = segment.getSn();

        // 计算当前剩余buffer时长
        if (currentSn == 0 || segment.getSn() == currentSn + 1) {
            // The predictor's estimate is used only for sequential playback (the first load, or
            // currentSn + 1). A jump such as 10 after 7 resets the predictor and leaves bufferTime
            // at 0, which sends the load straight to HTTP unless the player reports more.
            bufferTime = HlsPredictor.getInstance().getBufferTime();
        } else {
            Logger.d("reset HlsPredictor");
            HlsPredictor.getInstance().reset();
        }
        Logger.d("HlsPredictor bufferTime: " + bufferTime);
        // When a player interactor is configured, the buffered duration it returns on the
        // handler's thread replaces the predictor's estimate.
        if (config.getPlayerInteractor() != null) {
            // 阻塞当前线程，等待主线程返回 bufferTime
            FutureTask<Long> future =
                    new FutureTask<>(new Callable<Long>() {//创建一个FutureTask，需要传递一个Callable接口的实现类
                        @Override
                        public Long call() {
                            return config.getPlayerInteractor().onBufferedDuration();
                        }
                    });
            handler.post(future);
            long result = -1;
            try {
                // Waits at most 70 ms; on timeout, interruption or error, result stays -1 and the
                // predictor's value is kept. A reply of 8500 ms becomes bufferTime 8.5.
                result = future.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (result >= 0) {
                bufferTime = Double.valueOf(result / 1000.0).floatValue();
                Logger.d("onBufferedDuration: " + bufferTime);
            }
        }
        Logger.d("bufferTime: " + bufferTime);

        // Updated only after the sequential check above, which needs the previous value.
        currentSn = segment.getSn();

        // 尝试 从本地缓存中读取segment
        SegmentCache cache = segmentCache;
        // The volatile field is read once, so a concurrent destroy cannot null it between this
        // check and its later use.
        if (cache == null || !cache.contains(segId)) {

            // 需要从 p2p 或 http 读取segment
            // --------------根据 bufferTime 动态设置等待请求的 timeOut 时长--------------
            if (bufferTime > 5) {
                // bufferTime > 5 走p2p流程
                // 按照超出 5s 的部分设置等待的 timeout

                // bufferTime - 5 乘1000
                int timeout = (int) ((bufferTime - 5) * 1000);

                // Example: a bufferTime of 8.5 gives 3500 ms, which is kept if the download
                // timeout is larger; 6 gives 1000, which is raised to 2500; 30 gives 25000, which
                // is cut to the download timeout.
                int httpTimeOut = config.getDownloadTimeout();  // 获取http策略的timeOut

                // timeout的取值范围 [2500, getDownloadTimeout()]
                if (timeout > httpTimeOut) {
                    timeout = config.getDownloadTimeout();
                } else if (timeout < 2500) {
                    timeout = 2500;
                }
                Peer targetPeer = null;

                // 在等待时间内阻塞,等待p2p是否能够传输segment 若阻塞时间内未获取到segment 则走http
                boolean waitForSn;
                // Testing snToPeerId and creating the latch under one lock lets only one thread
                // wait for a prefetched number; a concurrent load takes the else branch.
                synchronized (this) {
                    waitForSn = snToPeerId.containsKey(sn) && snLatch == null;
                    if (waitForSn) snLatch = new CountDownLatch(1);
                }
                if (waitForSn) {
                    // snToPeerId 中有该sn 表示已向peer请求预取 本地可以阻塞等待完成加载  若 snLatch != null 表示已经有一个线程在阻塞等待了
                    Logger.d("waiting for requesting sn " + sn);
                    if (isLive) notifyAllPeers(currentSn);
                    try {
                        // The wait is capped at 5000 ms whatever the download timeout; await
                        // returns sooner only if the latch is counted down.
                        if (timeout > 5000) {
                            timeout = 5000;
                        }
                        try {
                            Logger.d("latch await for " + timeout);
                            snLatch.await(timeout, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Reset in finally, so a later load can wait again even if await throws.
                        snLatch = null;
                    }

                    // Re-checks the cache copy taken before waiting, so a prefetch that finished
                    // during the wait is served from the cache.
                    if (cache != null && cache.contains(segId)) {  //等待时间结束  如果segment已加载 读取并返回
                        serveFromCache(segment);
                    } else {
                        // p2p未能传输segment  根据snToPeerId的值找到目标peer
                        String targetPid = snToPeerId.get(sn);
                        if (targetPid != null) {
                            targetPeer = peerPool.getPeer(targetPid);
                        }

                        // partialData defaults to empty, so a missing target or a throwing
                        // getPartialData still gives a length to test. Resuming also needs Range
                        // support, the target still loading this same number, and a length
                        // SegmentUtils accepts; otherwise the target is closed and the whole
                        // segment reloads over HTTP.
                        byte[] partialData = new byte[0];
                        if (targetPeer != null) {
                            try {
                                partialData = targetPeer.getPartialData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 目标peer正在下载该sn且已有可用的部分数据时，用http续传剩余部分
                        if (StreamInfo.isRangeSupported() && targetPeer != null && targetPeer.getLoadingSn() == sn && SegmentUtils.isValidPartialLength(partialData.length)) {
                            Logger.d("miss cache, target has loaded partial");
                            continueDownload(partialData, segment, headers);
                        } else {
                            Logger.d("miss cache turn to http loadSegment " + segId);
                            if (targetPeer != null) {
                                targetPeer.close();
                            }

                            // http重新加载 segment
                            String _id = segment.getSegId();
                            HttpSegmentCallback segmentCallback = new HttpSegmentCallback(this, segment, _id);
                            HttpLoader.load(segment, headers, segmentCallback);
                        }
                    }
                } else {
                    // Reached when no prefetch is pending for this number, or when another thread
                    // already holds snLatch.
                    Logger.d("isUploader " + isUploader + " isReceiver " + isReceiver);
                    long start = System.currentTimeMillis();
                    if (isP2pAvailable()) {
                        boolean resolved = false;
                        // A holder is searched among the available peers only when the number has
                        // a prefetch count entry.
                        if (!resolved && prefetchCounts.containsKey(sn)) {
                            for (Peer p : peerPool.getAvailablePeers()) {
                                if (p.hasSn(sn)) {
                                    // notify all peers cause they may hang up
                                    if (isLive) {
                                        notifyAllPeers(currentSn);
                                    }
                                    Logger.d("found sn %d from peer %s", sn, p.peerId);
                                    targetPeer = p;
                                    resolved = true;
                                    break;
                                }
                            }
                        }
                        // The live fallback decides from the flags, which it consumes, whether to
                        // hang up and wait for a holder: a receiver (with or without uploader)
                        // always waits, an uploader alone never does, and a client that is neither
                        // waits with a chance of about 80%.
                        if (!resolved && isLive) {
                            boolean recv = isReceiver;
                            boolean up = isUploader;

                            isReceiver = false;
                            isUploader = false;

                            boolean hangup = false;
                            if (!recv && !up && Math.random() > 0.2) {
                                hangup = true;
                            } else if (recv && up) {
                                hangup = true;
                            } else if (recv) {
                                hangup = true;
                            }

                            boolean hangupWait;
                            synchronized (this) {
                                // Uses the same single-waiter pattern as snLatch, here with
                                // liveLatch.
                                hangupWait = hangup && liveLatch == null;
                                if (hangupWait) liveLatch = new CountDownLatch(1);
                            }
                            if (hangupWait) {
                                hangupSn = sn;
                                Logger.d("getTargetPeerBySN strat hangup");
                                try {
                                    int waitTime = 4000;  //直播状态下最多等待 4000ms
                                    if (timeout <= 4000) {
                                        waitTime = timeout;
                                    }
                                    try {
                                        Logger.d("liveLatch await for " + waitTime);
                                        liveLatch.await(waitTime, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } finally {
                                    liveLatch = null;
                                }
                                // Connected peers are searched only if hangupSn reads 0 after the
                                // wait; otherwise targetPeer stays null and the load goes to HTTP.
                                if (hangupSn == 0) {
                                    for (Peer p : peerPool.getConnectedPeers()) {
                                        if (p.hasSn(sn)) {
                                            Logger.d("found sn %d from peer %s", sn, p.peerId);
                                            targetPeer = p;
                                            resolved = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // currentTimeMillis 这个函数的官方解释：
                    // 返回当前时间与1970年1月1日午夜之间的毫秒数。
                    timeout = (int) (timeout - (System.currentTimeMillis() - start));
                    // max{timeout - elapsedTime, 3000}
                    if (timeout < 3000) {
                        // Example: a 3500 ms budget after 1200 ms of searching and waiting leaves
                        // 2300, which is raised to 3000.
                        timeout = 3000;
                    }
                    if (targetPeer != null) {
                        Logger.d("request ts from peer %s timeout %d", targetPeer.peerId, timeout);
                        final Peer requestPeer = targetPeer;
                        // On success the segment is filled and waiters are woken, but nothing is
                        // cached, marked loaded or announced. On failure the load resumes over
                        // HTTP from the peer's partial data, or restarts over HTTP.
                        targetPeer.requestSegment(segId, sn, new SegmentLoaderCallback() {
                            @Override
                            public void onFailure(String identifier, boolean success) {
                                // Any one of these sends the whole segment to HTTP and closes the
                                // peer: no Range support, the peer now loading another number, a
                                // false success flag, or an unacceptable partial length.
                                byte[] partialData = new byte[0];
                                try {
                                    partialData = requestPeer.getPartialData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // 下载失败  改用http下载  并关闭与该peer的连接
                                if (!StreamInfo.isRangeSupported() || requestPeer.getLoadingSn() != sn || !success || !SegmentUtils.isValidPartialLength(partialData.length)) {
                                    Logger.w("load Segment " + identifier + " FromPeerById failed, turn to http");
                                    loadSegmentHttp(segment, headers);
                                    requestPeer.close();
                                    return;
                                }
                                continueDownload(partialData, segment, headers);
                                // After resuming, the peer stays open only while the pool holds
                                // fewer than a third of the maximum connections. By integer
                                // division, a maximum of 30 or 31 both give 10.
                                if (peerPool.getPeerCount() < config.getMaxPeerConnections() / 3) {
                                    return;
                                }
                                requestPeer.close();
                            }

                            @Override
                            public void onResponse(byte[] data, String identifier) {
                                lastCachedSn = segment.getSn();
                                // Buffer and content type are set inside the monitor before
                                // notifyAll, so a waiter that wakes and holds the monitor sees
                                // both.
                                synchronized (segment) {
                                    segment.setBuffer(data);
                                    segment.setContentType(identifier);
                                    segment.notifyAll();
                                }
                            }
                        }, timeout);
                    } else {
                        Logger.d("http loadSegment " + segId);
                        String _id = segment.getSegId();
                        HttpSegmentCallback segmentCallback = new HttpSegmentCallback(this, segment, _id);
                        HttpLoader.load(segment, headers, segmentCallback);
                    }
                }
            } else {
                // With bufferTime of 5 or less there is no time to spend on peers; a live client
                // still announces currentSn before going to HTTP.
                if (isLive) {
                    notifyAllPeers(currentSn);
                }
                // 不经过p2p 直接走http下载
                Logger.d("http loadSegment " + segId);
                String _id = segment.getSegId();
                HttpSegmentCallback segmentCallback = new HttpSegmentCallback(this, segment, _id);
                HttpLoader.load(segment, headers, segmentCallback);
            }
        } else {   // 尝试 从本地缓存中读取segment 若读取成功 直接独返回
            serveFromCache(segment);
        }
        // Live streams prefetch once per loaded segment, synchronously on the loading thread,
        // instead of on the periodic task.
        if (isLive) {
            checkPeersForPrefetch();
        }
    }

    public final void serveFromCache(final Segment segment) {
        Logger.d("hit cache " + segment.getSegId());
        lastCachedSn = segment.getSn();
        // The cache read runs on the executor. Waiters are woken even on a cache miss or after
        // destroy, and the segment's buffer is then left unset.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SegmentCache cache = segmentCache;
                if (cache != null) {
                    Segment cached = cache.get(segment.getSegId());
                    if (cached != null && cached.getBuffer() != null) {
                        // set callback args
                        segment.setBuffer(cached.getBuffer());
                        segment.setContentType(cached.getContentType());
                    }
                }
                synchronized (segment) { //通知等待线程
                    segment.notifyAll();
                }
            }
        });
    }

    public final void loadSegmentHttp(final Segment segment, Map<String, String> headers) {
        // Same whole-segment HTTP path as in loadSegment; the peer failure callback uses it.
        String _id = segment.getSegId();

        HttpSegmentCallback segmentCallback = new HttpSegmentCallback(this, segment, _id);
        HttpLoader.load(segment, headers, segmentCallback);
    }

    /**
     * 用Range请求从已有数据的长度处继续下载，再与已有数据拼接
     */
    public final void continueDownload(final byte[] oldData, final Segment segment, final Map<String, String> headers) {
        Logger.d("continue download from " + segment.getUrl() + " range: " + oldData.length + "-");
        // Writes into the caller's headers map. Example: with 4096 bytes already held the value is
        // bytes=4096-, which asks for offset 4096 through the end.
        headers.put("Range", "bytes=" + oldData.length + "-");
        HttpLoader.load(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String identifier, boolean success) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                segment.setLoadFailed(true);
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onResponse(byte[] data, String identifier) {
                Logger.i("receive ts from http size %d segId %s", data.length, segment.getSegId());
                segment.setContentType(identifier);
                // The response holds only the remainder, so validity is judged on the joined
                // length; for example, 4096 + 200000 gives 204096 bytes.
                byte[] combinedResults = SegmentUtils.concat(oldData, data);
                Boolean contentTypeCorrect = SegmentUtils.isContentTypeValid(identifier, combinedResults.length);
                if (contentTypeCorrect) {
                    segment.setBuffer(combinedResults);
                    snToSegId.put(segment.getSn(), segment.getSegId());
                    SegmentCache cache = segmentCache;
                    if (cache != null && !cache.contains(segment.getSegId())) {
                        synchronized (cacheLock) {
                            if (segmentCache != null) {
                                segmentCache.put(segment.getSegId(), segment);
                            }
                        }
                    }
                }
                if (!segment.isLoadFailed()) {//通知等待线程 该segment加载完了
                    synchronized (segment) {
                        segment.notifyAll();
                    }
                }

                // Here the already-loaded check comes before the content-type check; either one
                // ends without marking or announcing the number.
                if (loadedSns.contains(segment.getSn())) {
                    return;
                }

                if (!contentTypeCorrect) {
                    Logger.w("loaded segment contentType is " + identifier);
                    return;
                }
                lastCachedSn = segment.getSn();
                markSnLoaded(segment.getSn());
                notifyAllPeers(segment.getSn());
                // Only the newly downloaded bytes count toward the HTTP statistics, not the
                // partial data taken from the peer.
                addHttpDownloaded(data.length);
            }
        });
    }

}
