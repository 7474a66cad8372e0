/*
 * Fakes a connected Wi-Fi network and free external storage through Robolectric shadows, then
 * serves 3 MB of seeded random bytes from a local HttpServer that answers single Range headers. A
 * DownloadTaskImpl then fetches the file into the app's files folder, with the SHA-1 of the served
 * bytes as its checksum. The first listener prints each progress update. Completion or a failure
 * status counts the latch down, and the test waits for it for up to 60 seconds. The served and
 * downloaded SHA-1s are printed side by side at the end.
 */
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.task.DownloadTask;
import com.ixtavio.cmn.func.download.task.DownloadTaskImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Serves a generated 3 MB file on 127.0.0.1 and downloads it in ranges, printing each update. */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: a Wi-Fi network and free space on the external storage.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // ShadowStatFs reports 100_000 for the block count, free blocks and available blocks at
        // the external storage path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);

        byte[] body = new byte[3 * 1024 * 1024];
        // The fixed seed 7 gives the same bytes, and so the same checksum, on every run.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which the URL below reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = body.length - 1;
            if (range != null) {
                // Parses a header of the form bytes=a-b: substring(6) drops the "bytes=" prefix,
                // and the end is clamped to the last byte, so bytes=0-4194303 gives from 0 and to
                // 3145727, a length of 3145728.
                String[] parts = range.substring(6).split("-");
                from = Integer.parseInt(parts[0]);
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
            System.out.println("server: GET " + (range != null ? range : "whole file"));
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            // A Range request gets 206 and the length of that range; any other request gets 200
            // and the whole length, and Accept-Ranges tells the client that ranges are accepted.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, to - from + 1);
            } catch (Exception e) {
                // the probe connection is closed unread
            }
        });
        // A cached thread pool serves several range requests at once, rather than one after
        // another on the server's dispatcher thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();

        File target = new File(app.getFilesDir(), "file.bin");
        DownloadRequest request = new DownloadRequest();
        request.savePath = target.getPath();
        request.netRequest = new NetRequest.Builder()
                .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin").build();
        request.checksum = sha1(body);
        request.realtimeProgress = true;
        CountDownLatch done = new CountDownLatch(1);
        // The first lambda prints every update, and the StatusListener releases the latch on
        // either outcome.
        DownloadTask task = new DownloadTaskImpl(app, request,
                (req, info) -> System.out.println("status " + info.getStatus() + ", progress " + info.getProgress() + "%"),
                new DownloadTask.StatusListener() {
                    @Override
                    public void onComplete(DownloadRequest req) {
                        done.countDown();
                    }

                    @Override
                    public void onStatusChanged(DownloadRequest req, boolean isSuccess) {
                        // This line relies on progressInfo holding an exception whenever
                        // onStatusChanged is called.
                        System.out.println("failed: " + req.progressInfo.getException().getErrorMessage());
                        done.countDown();
                    }
                });
        task.start();
        // The boolean from await is ignored, so a 60 s timeout goes on to the printing just as a
        // finished download does.
        done.await(60, TimeUnit.SECONDS);
        Thread.sleep(200);
        // stop(0) closes open exchanges at once, which is why there is a short sleep after the
        // latch first.
        server.stop(0);
        System.out.println("served SHA-1:     " + request.checksum);
        System.out.println("downloaded SHA-1: " + sha1(Files.readAllBytes(target.toPath())));
    }

    private static String sha1(byte[] data) throws Exception {
        // BigInteger(1, ...) reads the digest as a positive number, and %040x pads it to 40 hex
        // digits, so a hash that starts with zero bytes still prints in full.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }
}
