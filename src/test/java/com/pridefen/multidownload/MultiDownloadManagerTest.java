/*
 * Drives the download library under Robolectric against a real local HTTP server that holds 3000
 * known bytes. The library only starts service intents, so drive() hands each started intent to
 * one DownloadService instance, and a receiver collects its broadcasts when await idles the main
 * looper. The server records every Range header and can redirect, fail or trickle one chunk. This
 * lets the tests check chunk splitting, resume offsets, errors and retries against the chunk
 * records the library saves.
 */
package com.pridefen.multidownload;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.pridefen.multidownload.entitis.FileChunk;
import com.pridefen.multidownload.entitis.FileInfo;
import com.pridefen.multidownload.service.ChunkStorage;
import com.pridefen.multidownload.service.DownloadService;
import com.pridefen.multidownload.service.DownloadTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadManagerTest {
    /**
     * Filled in setUp with i * 31 % 251; byte 10, for example, is 310 % 251 = 59. The bytes vary,
     * so a chunk written at the wrong offset changes the file.
     */
    private static final byte[] DATA = new byte[3000];
    /**
     * Server handler threads add to this, so it is synchronized; its order follows request
     * arrival, not chunk index.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The receiver fills this only when the main looper is idled, so entries appear during await
     * and drive.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * volatile because the test thread sets it while a server thread reads and clears it.
     */
    private volatile boolean trickle; // the middle chunk's first answer comes a byte per 20 ms
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<DownloadService> service;
    private File dir;
    /**
     * Incremented by each drive(), so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 % 251);
        }
        // Port 0 lets the system pick a free port, and base is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/r", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Every request here is redirected to /f, so a download started on /r reads its
                // bytes from /f.
                exchange.getResponseHeaders().add("Location", base + "/f");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        server.createContext("/f", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0, to = DATA.length - 1;
                try {
                    if (range != null) {
                        ranges.add(range);
                        // substring(6) drops the "bytes=" prefix: "bytes=1000-1999" gives from
                        // 1000 and to 1999, which is 1000 bytes sent with status 206.
                        String[] parts = range.substring(6).split("-");
                        from = Integer.parseInt(parts[0]);
                        to = Integer.parseInt(parts[1]);
                    }
                    exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                    OutputStream out = exchange.getResponseBody();
                    // Only the first request starting at 1000 trickles, since the flag is cleared
                    // at once. It sends bytes from to to - 1, leaving out the last one, at 20 ms
                    // each, about 20 s in all, longer than any await, so that answer never
                    // completes chunk 1.
                    if (trickle && from == 1000) {
                        trickle = false;
                        for (int i = from; i < to; i++) {
                            out.write(DATA[i]);
                            out.flush();
                            Thread.sleep(20);
                        }
                    } else {
                        out.write(DATA, from, to - from + 1);
                    }
                } catch (Exception e) {
                    // the client went away
                }
                exchange.close();
            }
        });
        server.createContext("/bad", new HttpHandler() {
            // "/bad?sized" gives a length but fails each range request; "/bad" gives no length
            public void handle(HttpExchange exchange) throws IOException {
                boolean ranged = exchange.getRequestHeaders().containsKey("Range");
                boolean sized = exchange.getRequestURI().getQuery() != null;
                // A ranged request gets status 500 and no body (-1).
                exchange.sendResponseHeaders(ranged ? 500 : 200, ranged ? -1 : sized ? DATA.length : 0);
                exchange.close();
            }
        });
        // A cached pool serves the chunk requests, the trickling one included, in parallel; the
        // default executor would handle one exchange at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { DownloadService.ACTION_START, DownloadService.ACTION_UPDATE,
                DownloadService.ACTION_FINISHED, DownloadService.ACTION_ERROR }) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created here; its start commands come later through drive().
        service = Robolectric.buildService(DownloadService.class).create();
        // Each FileInfo gets this cache path as its target directory.
        dir = new File(app.getCacheDir(), "dl/files");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Hands the intent the library started to the service, as the host would. */
    private void drive() {
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    }

    /**
     * Idles the main looper before each check, so pending broadcasts reach received and posted
     * work runs; fails with "timed out" once ten seconds pass while the condition is still false.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the last received intent with the action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /**
     * Looks only at the first update that reached the value, and passes only if that update
     * belongs to file id 7.
     */
    private boolean sawPercent(int atLeast) {
        for (Intent intent : received) {
            if (DownloadService.ACTION_UPDATE.equals(intent.getAction())
                    && MultiDownloadManager.getFileFinished(intent) >= atLeast) {
                return MultiDownloadManager.getFileId(intent) == 7;
            }
        }
        return false;
    }

    /**
     * Reads the chunk records saved for a URL through the library's own storage, opened and closed
     * on each call.
     */
    private List<FileChunk> chunks(String url) {
        ChunkStorage storage = new ChunkStorage(app);
        List<FileChunk> chunks = storage.getChunks(url);
        storage.close();
        return chunks;
    }

    /**
     * Looks only at records saved under /f; returns null while no record with that id exists.
     */
    private FileChunk saved(int id) {
        for (FileChunk chunk : chunks(base + "/f")) {
            if (chunk.id == id) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Starting on /r, the file arrives from /f in three 1000-byte ranges. Progress reaches 100,
     * the finish reports 3000 bytes, and the file matches DATA. The ranges are sorted because the
     * chunk requests arrive in any order. No chunk records remain under the start URL, and destory
     * followed by its start command makes the service stop itself.
     */
    @Test
    public void downloadsThreeChunksThroughRedirect() throws Exception {
        FileInfo info = new FileInfo(7, base + "/r", "a.bin", dir.getPath(), 3, 5, false);
        assertTrue(MultiDownloadManager.startDownloadFile(app, info));
        drive();
        await(() -> last(DownloadService.ACTION_FINISHED) != null);

        assertNotNull(last(DownloadService.ACTION_START));
        assertTrue(sawPercent(100));
        assertEquals(3000, MultiDownloadManager.getFileInfo(last(DownloadService.ACTION_FINISHED)).getFinished());
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        List<String> sorted = new ArrayList<String>(ranges);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("bytes=0-999", "bytes=1000-1999", "bytes=2000-2999"), sorted);
        assertTrue(chunks(base + "/r").isEmpty());

        assertTrue(MultiDownloadManager.destory(app));
        drive();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Chunks 0 and 2 finish while chunk 1 trickles, and stopping then saves how far chunk 1 got.
     * After the restart only chunk 1 is requested again, from where it stopped: if 350 bytes were
     * saved, the fourth range is bytes=1350-1999, and the finished file still matches DATA.
     */
    @Test
    public void stopKeepsProgressAndStartResumes() throws Exception {
        trickle = true;
        FileInfo info = new FileInfo(7, base + "/f", "b.bin", dir.getPath(), 3, 5, false);
        MultiDownloadManager.startDownloadFile(app, info);
        drive();
        // The stop is sent only once both outer chunks are saved as finished, so the one range
        // left open is chunk 1's.
        await(() -> sawPercent(67) && DownloadTask.isChunkFinished(saved(0)) && DownloadTask.isChunkFinished(saved(2)));
        assertTrue(MultiDownloadManager.stopDownloadFile(app, info));
        drive();
        // The saved progress of chunk 1 is awaited before the resume offset is taken from it.
        await(() -> saved(1).finished > 0);
        long stoppedAt = 1000 + saved(1).finished;

        assertTrue(MultiDownloadManager.startDownloadFile(app, info));
        drive();
        await(() -> last(DownloadService.ACTION_FINISHED) != null);
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        // Three first requests plus one resume: chunks 0 and 2 are not fetched again.
        assertEquals(4, ranges.size());
        assertEquals("bytes=" + stoppedAt + "-1999", ranges.get(3));
    }

    /**
     * Each URL fails in a different way: a port with no listener, a path with no handler (the
     * server answers 404), an answer with no length, and a sized file whose range requests fail.
     * Every one must end in an error broadcast that names that URL.
     */
    @Test
    public void failuresBroadcastError() throws Exception {
        // The socket is bound and closed only to find a port nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        for (String url : new String[] { "http://127.0.0.1:" + port + "/f", base + "/none", base + "/bad",
                base + "/bad?sized" }) {
            // Cleared for each URL so last() can't return the previous URL's error.
            received.clear();
            FileInfo info = new FileInfo(9, url, "c.bin", dir.getPath(), 1, 5, false);
            MultiDownloadManager.startDownloadFile(app, info);
            drive();
            await(() -> last(DownloadService.ACTION_ERROR) != null);
            assertEquals(url, MultiDownloadManager.getFileInfo(last(DownloadService.ACTION_ERROR)).getUrl());
        }
    }

    /**
     * With retry on, the first failure starts the service once more instead of reporting. Driving
     * that second start ends in an error and no further start. With no active network the failure
     * also ends in an error broadcast.
     */
    @Test
    public void autoRetryRunsOnceAndReportsWhatItCannotRetry() throws Exception {
        FileInfo info = new FileInfo(9, base + "/none", "c.bin", dir.getPath(), 1, 5, true);
        MultiDownloadManager.startDownloadFile(app, info);
        info.setEnd(true); // as in the copy that a device hands the service
        drive();
        // peek leaves the retry intent queued for the next drive().
        await(() -> shadowOf(app).peekNextStartedService() != null);
        drive();
        await(() -> last(DownloadService.ACTION_ERROR) != null);
        // No third start is queued, so the retry runs only once.
        assertNull(shadowOf(app).getNextStartedService());

        received.clear();
        info = new FileInfo(9, base + "/none", "c.bin", dir.getPath(), 1, 5, true);
        MultiDownloadManager.startDownloadFile(app, info);
        info.setEnd(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        drive();
        await(() -> last(DownloadService.ACTION_ERROR) != null);
    }

    /**
     * A FileInfo whose end flag is false is refused, and so is one sent while there is no active
     * network; neither attempt starts the service.
     */
    @Test
    public void startIsRefusedWithoutNetworkOrWhileRunning() {
        FileInfo info = new FileInfo(1, base + "/f", "d.bin", dir.getPath(), 1, 5, false);
        info.setEnd(false);
        assertFalse(MultiDownloadManager.startDownloadFile(app, info));
        info.setEnd(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(MultiDownloadManager.startDownloadFile(app, info));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
