/*
 * Runs `DownloadTaskImpl` against a loopback HTTP server with Robolectric network and storage
 * shadows. Each `Run` builds a request to a server path, a task, and a latch released by the first
 * finish callback. `send` serves seeded random bodies, honours Range headers and records them in
 * `ranges`. The tests then check the saved file, statuses, `.tmp` and `.pos` files, the ranges
 * asked for, and failure codes. `delayMs` slows serving so pause and cancel happen mid-download.
 */
package com.ixtavio.cmn.func.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.func.download.core.ThreadInfo;
import com.ixtavio.cmn.func.download.state.StateStoreHelper;
import com.ixtavio.cmn.func.download.task.DownloadTask;
import com.ixtavio.cmn.func.download.task.DownloadTaskImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskImplTest {
    /**
     * Seeded by their size, so each array has the same content in every run and its SHA-1 can
     * serve as the expected checksum.
     */
    private static final byte[] SMALL = bytes(300_000);
    private static final byte[] BIG = bytes(2_500_000);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's pool threads add to it while the test thread reads and
     * clears it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts calls to `send`, which handles `/small`, `/big` and `/norange` without a Range
     * header. Redirect and error contexts do not count.
     */
    private volatile int gets;
    private volatile long delayMs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Every test starts on Wi-Fi with ample storage stats; the failure test lowers these later
        // to force its codes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        // Port 0 lets the system pick a free port, and `url` reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // `/small` sends no `Accept-Ranges` header, while `/big` does; that header is what the
        // ranged tests rely on.
        server.createContext("/small", ex -> send(ex, SMALL, false));
        server.createContext("/big", ex -> send(ex, BIG, true));
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", url("/small"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/nowhere", ex -> {
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/broken", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.createContext("/chunked", ex -> {
            // A length of 0 in `sendResponseHeaders` makes the body chunked, with no
            // `Content-Length`.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(SMALL);
            ex.close();
        });
        // Offers ranges but answers every Range request with 500, so a download split into ranges
        // fails part-way.
        server.createContext("/norange", ex -> {
            if (ex.getRequestHeaders().getFirst("Range") != null) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            } else {
                send(ex, BIG, true);
            }
        });
        // A thread pool lets the three range requests be served at once instead of one after
        // another.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void singleThreadDownloadSavesTheBodyAndReportsCompletion() throws Exception {
        Run run = new Run("/small", null);
        File target = new File(folder.getRoot(), "not/there/yet");
        run.request.savePath = target.getPath();
        run.task.start();
        run.await();
        assertArrayEquals(SMALL, Files.readAllBytes(target.toPath()));
        // The first status reported is 102 and the last is 105.
        assertEquals(102, (int) run.statuses.get(0));
        assertEquals(105, (int) run.statuses.get(run.statuses.size() - 1));
        assertEquals(100, run.request.progressInfo.getProgress());
        assertTrue(run.completed);
        assertFalse(run.tmp().exists() || run.pos().exists());
    }

    @Test
    public void rangedDownloadUsesThreeRangesAndVerifiesTheChecksum() throws Exception {
        Run run = new Run("/big", sha1(BIG));
        run.task.start();
        run.await();
        assertArrayEquals(BIG, Files.readAllBytes(run.target.toPath()));
        Collections.sort(ranges);
        // After sorting as strings the middle range sorts last. For 2,500,000 bytes the ends are
        // 833332, 1666665 and 2500000. `send` caps the last end at index 2499999, so that range is
        // served as 833,334 bytes.
        assertEquals(List.of("bytes=0-833332", "bytes=1666666-2500000", "bytes=833333-1666665"), ranges);
        assertTrue(run.completed);
        assertFalse(run.tmp().exists() || run.pos().exists());

        Run bare = new Run("/big", sha1(BIG));
        // A request with no progress info and a no-op status callback must still produce the full
        // file.
        bare.request.progressInfo = null;
        new DownloadTaskImpl(app, bare.request, (req, info) -> { }, bare).start();
        bare.await();
        assertArrayEquals(BIG, Files.readAllBytes(bare.target.toPath()));
    }

    @Test
    public void pausedDownloadResumesFromThePosFile() throws Exception {
        // 20 ms after each 16384-byte chunk keeps the download running long enough to pause it at
        // 200,000 bytes or more.
        delayMs = 20;
        Run run = new Run("/big", sha1(BIG));
        run.task.start();
        waitFor(() -> run.request.progressInfo.getDownloadedBytes() >= 200_000);
        run.task.pause();
        // The saved state must hold one entry per range thread, three in all.
        List<ThreadInfo> saved = StateStoreHelper.readThreadInfos(run.tmp(), run.pos());
        assertEquals(3, saved.size());
        ranges.clear();
        delayMs = 0;
        run.task.start();
        run.await();
        assertArrayEquals(BIG, Files.readAllBytes(run.target.toPath()));
        assertTrue(saved.stream().mapToLong(ThreadInfo::getDownloadedLength).sum() > 0);
        for (ThreadInfo info : saved) {
            long resumeAt = info.getStartPos() + info.getDownloadedLength();
            // Each thread resumes at its start plus what it had saved and keeps its old end.
            assertTrue(ranges.toString(), ranges.contains("bytes=" + resumeAt + "-" + info.getEndPos()));
        }

        Run oneByteLeft = new Run("/big", sha1(BIG));
        // The temp file already holds the whole body, so the file passes the checksum whatever
        // bytes the resume adds.
        Files.write(oneByteLeft.tmp().toPath(), BIG);
        // The pos file is written by hand: a count of 2, then three longs per thread. The resume
        // ranges show the third long is taken as the downloaded length. Thread one resumes at
        // 0+833332 and asks for `bytes=833332-833332`, its one byte left. Thread two's 2500000
        // already reaches past its end, so it asks for nothing.
        try (DataOutputStream pos = new DataOutputStream(new FileOutputStream(oneByteLeft.pos()))) {
            pos.writeInt(2);
            for (long[] range : new long[][] {{0, 833332}, {833333, 2500000}}) {
                pos.writeLong(range[0]);
                pos.writeLong(range[1]);
                pos.writeLong(range[1]);
            }
        }
        oneByteLeft.task.start();
        oneByteLeft.await();
        assertTrue(oneByteLeft.completed);
        assertTrue(ranges.contains("bytes=833332-833332"));
    }

    @Test
    public void cancelStopsTheWorkersAndDeletesTheStateFiles() throws Exception {
        delayMs = 20;
        Run run = new Run("/big", null);
        run.task.start();
        waitFor(() -> run.request.progressInfo.getDownloadedBytes() >= 200_000);
        run.task.cancel();
        // Gives the workers time to stop and delete the files before the check.
        Thread.sleep(500);
        assertFalse(run.tmp().exists() || run.pos().exists() || run.target.exists());
        assertFalse(run.completed);
    }

    @Test
    public void redirectIsFollowedAndAnExistingValidTargetIsNotFetchedAgain() throws Exception {
        Run run = new Run("/moved", sha1(SMALL));
        run.task.start();
        run.await();
        assertArrayEquals(SMALL, Files.readAllBytes(run.target.toPath()));

        Run again = new Run("/big", sha1(BIG));
        // The target already exists with the right checksum, so only one plain request reaches
        // `send`, and no Range header is sent.
        Files.write(again.target.toPath(), BIG);
        gets = 0;
        again.task.start();
        again.await();
        assertTrue(again.completed);
        assertEquals(1, gets);
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void failuresEndWithStatus106AndTheirCode() throws Exception {
        // `/broken`, `/chunked` and `/nowhere` all end with 20001, `/norange` with 20006, and a
        // checksum mismatch with 40001.
        assertEquals(20001, failureCode("/broken", null));
        assertEquals(20001, failureCode("/chunked", null));
        assertEquals(20001, failureCode("/nowhere", null));
        assertEquals(20006, failureCode("/norange", null));
        assertEquals(40001, failureCode("/big", "0000"));
        Run unwritable = new Run("/big", null);
        // A directory at the temp file's path makes the task fail with 20004, and each saved
        // thread shows 0 bytes downloaded.
        assertTrue(new File(unwritable.tmp(), "in-the-way").mkdirs());
        unwritable.task.start();
        unwritable.await();
        assertEquals(20004, unwritable.request.progressInfo.getException().getErrorCode());
        for (ThreadInfo info : StateStoreHelper.readThreadInfos(unwritable.tmp(), unwritable.pos())) {
            assertEquals(0, info.getDownloadedLength());
        }
        // One free block makes `/small` fail with 30002, a mobile network makes it fail with
        // 20002, and no active network at all makes it fail with 20001.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        assertEquals(30002, failureCode("/small", null));
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(20002, failureCode("/small", null));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(20001, failureCode("/small", null));
    }

    /**
     * Runs one download to its end and expects final status 106 and no completion call; returns
     * the exception's error code.
     */
    private int failureCode(String path, String checksum) throws Exception {
        Run run = new Run(path, checksum);
        run.task.start();
        run.await();
        assertEquals(106, run.request.progressInfo.getStatus());
        assertFalse(run.completed);
        return run.request.progressInfo.getException().getErrorCode();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void send(HttpExchange ex, byte[] body, boolean acceptRanges) throws java.io.IOException {
        gets++;
        int from = 0;
        int to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (acceptRanges) {
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        }
        if (range != null) {
            ranges.add(range);
            // `substring(6)` drops the `bytes=` prefix. The end is capped at the last byte, so a
            // range past the body is cut short.
            String[] parts = range.substring(6).split("-");
            from = Integer.parseInt(parts[0]);
            to = Math.min(to, Integer.parseInt(parts[1]));
        }
        // 206 for a range request, else 200; the length is the inclusive span from `from` to `to`.
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            // Sends in 16384-byte chunks, flushing each one, so the client sees progress during
            // the optional delay.
            for (int i = from; i <= to; i += 16384) {
                out.write(body, i, Math.min(16384, to - i + 1));
                out.flush();
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * Uses the port the server actually bound, so it is only valid after `setUp` has created the
     * server.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }

    /**
     * Lowercase hex of the SHA-1 digest, two characters per byte.
     */
    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * One download under test. `statuses` records every status the task reports. The latch is
     * released by `onComplete` or `onStatusChanged`, whichever comes first. `completed` tells a
     * success apart from a failure.
     */
    private class Run implements DownloadTask.StatusListener {
        final DownloadRequest request = new DownloadRequest();
        final File target;
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        final DownloadTask task;
        volatile boolean completed;

        Run(String path, String checksum) throws Exception {
            // `System.nanoTime` gives each run its own file name in the temporary folder.
            target = new File(folder.getRoot(), "file" + System.nanoTime());
            request.savePath = target.getPath();
            request.netRequest = new NetRequest.Builder().setUrl(url(path)).build();
            request.checksum = checksum;
            // Asks for progress updates as the bytes arrive; the pause and cancel tests poll the
            // downloaded byte count while the download runs.
            request.realtimeProgress = true;
            task = new DownloadTaskImpl(app, request, (req, info) -> statuses.add(info.getStatus()), this);
        }

        /**
         * Derived from `savePath` each time, so a test that changes `savePath` gets matching temp
         * and pos paths.
         */
        File tmp() {
            return new File(request.savePath + ".tmp");
        }

        File pos() {
            return new File(request.savePath + ".pos");
        }

        void await() throws InterruptedException {
            assertTrue("download did not end", done.await(20, TimeUnit.SECONDS));
            // After the latch, waits 100 ms so work that follows the callback, such as the last
            // status or deleting files, can finish before the assertions.
            Thread.sleep(100);
        }

        @Override
        public void onComplete(DownloadRequest request) {
            completed = true;
            done.countDown();
        }

        @Override
        public void onStatusChanged(DownloadRequest request, boolean isSuccess) {
            // A status change also releases the latch, so a failed download ends `await` without
            // `onComplete`.
            done.countDown();
        }
    }
}
