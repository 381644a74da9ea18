/*
 * Robolectric tests that drive the P2P engine the way the screens do, then fetch the local URLs it
 * returns over real HTTP and compare them with the test server's origin bytes. Before each test
 * the process-wide engine and MP4 proxy singletons are torn down, so each test builds its own. A
 * test marks the user premium, calls start() to create the engine and attach a listener that
 * records connection and peer events and the HTTP byte total, and then asks the engine to rewrite
 * an origin URL. Small helpers build origin URLs, issue GETs with an optional Range header, and
 * pull segment URIs out of playlists.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorvobex.iptv.lite.activity.SplashActivity;
import com.dorvobex.iptv.lite.app.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import p2p.proxy.core.config.P2pListener;
import p2p.proxy.core.server.Mp4Source;
import p2p.proxy.core.tracker.Tracker;
import proxy.mp4.FileProxy;
import proxy.mp4.Mp4Proxy;
import proxy.mp4.P2pEngine;

/**
 * P2P playback at the engine level: the screens only call the facade (init, listener, URL), so
 * these tests make those calls and then read the returned URLs as a player does.
 */
public class P2pTest extends AppTestSupport {
    /**
     * Holds each onServerConnected boolean and onPeers list in arrival order; tests only check
     * membership, such as contains(true).
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Written by the listener callback and read by polling lambdas, so it is volatile to make the
     * latest write visible to the reader.
     */
    private volatile long httpTotal;

    @Before
    public void freshEngine() throws Exception {
        // The engine lives once per process; each test starts from none.
        MyApplication.cdnConnected = false;
        // The previous test's local server is stopped before the reference is dropped, so the next
        // start() builds a new proxy with its own server.
        if (Mp4Proxy.instance != null) {
            Mp4Proxy.instance.stopServer();
            Mp4Proxy.instance = null;
        }
        // The engine's singleton field is private, so reflection clears it; without this,
        // getInstance() would hand back the previous test's engine and listener.
        Field instance = P2pEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The remote config (P2P on) is stored as the app stores it at start.
        MyApplication.getInstance().getSettings().setDeviceTypeName("Mobile");
        nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The test's own call: the premium flag the engine's P2P switch requires. */
    private static void premium() {
        // commit() writes synchronously, so the flag is stored before start() initialises the
        // engine and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvobex.iptv.lite_default", Context.MODE_PRIVATE)
                .edit().putBoolean("KEY_PREMIUM_USER", true).commit();
    }

    private P2pEngine start() {
        MyApplication.initCdnByte();
        P2pEngine engine = P2pEngine.getInstance();
        // For example, sequence number 7 gives the segment id "7" whatever the URL.
        engine.setSegmentIdGenerator((sn, url) -> String.format("%d", sn)); // the screens' segment ids
        engine.setListener(new P2pListener() {
            @Override
            public void onServerConnected(boolean connected) {
                heard.add(connected);
            }

            @Override
            public void onPeers(List<String> peers) {
                heard.add(peers);
            }

            @Override
            public void onHttpDownloaded(long bytes) {
                // Assigned rather than added, because the engine reports a running total and the
                // latest value is the whole amount.
                httpTotal = bytes;
            }
        });
        return engine;
    }

    private String origin(String kind, String file) {
        // For example, kind "live" and file "101.m3u8" give base + "/live/demo/demo123/101.m3u8".
        return server.baseUrl() + "/" + kind + "/demo/demo123/" + file;
    }

    private static byte[] get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        // Integer division keeps any 2xx, including 206 for ranges; a 404 gives 4 and becomes an
        // IOException.
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> uris(String playlist) {
        List<String> list = new ArrayList<>();
        // Keeps each non-empty line not starting with '#', which leaves the URI lines of an M3U8;
        // it splits on '\n' only.
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                list.add(line);
            }
        }
        return list;
    }

    @Test
    public void startCreatesTheEngineOnceAndItsListenerHearsTheConnection() {
        premium();
        P2pEngine engine = start();
        // A second init must reuse the engine, which assertSame checks.
        MyApplication.initCdnByte();
        assertSame(engine, P2pEngine.getInstance());
        String url = engine.parseStreamUrl(origin("live", "101.m3u8"), "101.m3u8");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // contains(new ArrayList) relies on List.equals, so any empty peer list matches.
        assertTrue(idleUntil(() -> heard.contains(true) && heard.contains(new ArrayList<String>())));
        assertTrue(engine.isConnected());
    }

    @Test
    public void anHlsStreamPlaysThroughTheSchedulerWithItsBytesUnchanged() throws Exception {
        premium();
        String source = origin("movie", "2001.m3u8");
        String local = start().parseStreamUrl(source, "2001.m3u8");
        assertNotEquals(source, local);
        List<String> segments = uris(new String(get(local, null), "UTF-8"));
        List<String> originals = uris(new String(get(source, null), "UTF-8"));
        assertEquals(originals.size(), segments.size());
        long bytes = 0;
        for (int i = 0; i < segments.size(); i++) {
            assertTrue(segments.get(i), segments.get(i).startsWith("http://127.0.0.1:"));
            byte[] expected = get(originals.get(i), null);
            // HTTP load: the scheduler fetches the segment and hands the player the same bytes.
            assertArrayEquals(expected, get(segments.get(i), null));
            bytes += expected.length;
        }
        // Copied to an effectively final local so the polling lambda can capture it.
        long total = bytes;
        // The listener hears what came over HTTP, as a running total, and no peers.
        assertTrue(idleUntil(() -> httpTotal == total));
        assertTrue(heard.contains(new ArrayList<String>()));

        // Cache hit: a segment asked again comes from the cache, even with the origin gone.
        byte[] first = get(originals.get(0), null);
        // The origin stops only after the original bytes are read, so the next request can only be
        // answered from the cache.
        server.stop();
        assertArrayEquals(first, get(segments.get(0), null));
        // Runs any pending main-looper callbacks, so an extra HTTP count would show before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total, httpTotal);
    }

    @Test
    public void aFailedHttpLoadFailsTheSegmentForThePlayer() throws Exception {
        premium();
        String local = start().parseStreamUrl(origin("live", "101.m3u8"), "101.m3u8");
        List<String> segments = uris(new String(get(local, null), "UTF-8"));
        server.stop(); // the origin goes away before the player asks for the segment
        // Opened directly rather than through get(), which would throw on the 502 instead of
        // letting the test read the code.
        HttpURLConnection c = (HttpURLConnection) new URL(segments.get(segments.size() - 1)).openConnection();
        assertEquals(502, c.getResponseCode());
        // Zero, because no segment came over HTTP successfully.
        assertEquals(0, httpTotal);
    }

    @Test
    public void anMp4StreamIsServedByTheLocalProxyWithRanges() throws Exception {
        premium();
        String source = origin("movie", "2001.mp4");
        String local = start().parseStreamUrl(source, "2001.mp4");
        assertTrue(local, local.startsWith("http://127.0.0.1:") && local.contains("/mp4/"));
        byte[] whole = get(source, null);
        assertArrayEquals(whole, get(local, null));
        HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
        // The range is inclusive, so 100 bytes are expected; copyOfRange's end of 200 is exclusive
        // and gives the same 100 bytes.
        c.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/" + whole.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 100, 200), c.getInputStream().readAllBytes());
    }

    @Test
    public void overlappingTrackerTasksLeaveOnlyTheLastTrackerRunning() throws Exception {
        premium();
        String source = origin("movie", "2001.mp4");
        start().parseStreamUrl(source, "2001.mp4");
        Mp4Proxy proxy = Mp4Proxy.instance;
        // Waits for the proxy's own tracker to connect first, so the listener swapped in below
        // sees only the two tasks.
        assertTrue(idleUntil(proxy::isConnected));
        // The first task's tracker holds its start until the second task has run or waits its turn.
        CountDownLatch starting = new CountDownLatch(1), go = new CountDownLatch(1);
        proxy.setListener(new P2pListener() {
            @Override
            public void onServerConnected(boolean connected) {
                // Only the first call blocks; later calls return at once, so the second task
                // cannot wait on a latch that nothing will release.
                if (starting.getCount() == 0) {
                    return;
                }
                starting.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onPeers(List<String> peers) {
            }

            @Override
            public void onHttpDownloaded(long bytes) {
            }
        });
        Mp4Source first = new Mp4Source(source, null, null, proxy.config), second = new Mp4Source(source, null, null, proxy.config);
        Thread a = new Thread(proxy.new TrackerTask(first, "2001.mp4"));
        a.start();
        assertTrue(starting.await(10, TimeUnit.SECONDS));
        Thread b = new Thread(proxy.new TrackerTask(second, "2001.mp4"));
        b.start();
        // Polls until thread b is BLOCKED or has finished, and only then releases the first task.
        while (b.isAlive() && b.getState() != Thread.State.BLOCKED) {
            Thread.sleep(5);
        }
        go.countDown();
        a.join();
        b.join();
        // The first task's tracker must end up disconnected while the second one stays as the
        // proxy's tracker and stays connected.
        assertFalse(tracker(first).isConnected());
        assertSame(tracker(second), proxy.tracker);
        assertTrue(proxy.tracker.isConnected());
    }

    private static Tracker tracker(Mp4Source source) throws Exception {
        // The tracker field is private, so it is read by reflection.
        Field tracker = Mp4Source.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        return (Tracker) tracker.get(source);
    }

    @Test
    public void aFileProxyRestartsP2pByResettingItsServer() throws Exception {
        premium();
        String source = origin("movie", "2001.mp4");
        String local = start().parseStreamUrl(source, "2001.mp4");
        Context app = RuntimeEnvironment.getApplication();
        FileProxy proxy = new FileProxy(app, "2001.mp4", null);
        // Shares the running proxy's server, so restartP2p resets the very server that answers the
        // local URL.
        proxy.server = Mp4Proxy.instance.localServer;
        assertTrue(proxy.restartP2p(app, new URL(source)));
        // The reset server forgets the sources it served.
        assertEquals(404, ((HttpURLConnection) new URL(local).openConnection()).getResponseCode());
    }

    @Test
    public void withP2pOffOrAnEngineErrorTheOriginalUrlPlays() throws Exception {
        // Not premium: the engine starts with P2P off and gives every URL back as it is.
        String hls = origin("live", "101.m3u8");
        assertEquals(hls, start().parseStreamUrl(hls, "101.m3u8"));

        // Premium, but the MP4 source cannot be read: the original URL, as the screens fall back.
        freshEngine();
        premium();
        String missing = origin("movie", "9999.mp4");
        assertEquals(missing, start().parseStreamUrl(missing, "9999.mp4"));
    }
}
