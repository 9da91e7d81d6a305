package who.use.my.wifi.appcompany.speedtest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * This is an HTTP speed-test client for a server of the Speedtest Mini kind. Download fetches
 * test images of growing size, GET /speedtest/random&lt;N&gt;x&lt;N&gt;.jpg, and upload posts
 * bodies of growing size to /speedtest/upload.php. While each runs it reports the speed so far in
 * bits per second and the progress in percent of the planned total, ending at 100.
 */
public class SpeedTestMini {

    private static final int[] DOWNLOAD_SIZES = {350, 500, 750, 1000, 1500};
    private static final int[] UPLOAD_SIZES = {250000, 500000, 1000000, 1000000};
    private static final int TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private ProgressReportListener listener;

    public SpeedTestMini(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setProgressReportListener(ProgressReportListener listener) {
        this.listener = listener;
    }

    public void doDownloadtest() throws IOException {
        long start = System.nanoTime();
        long bytes = 0;
        byte[] buffer = new byte[16384];
        for (int i = 0; i < DOWNLOAD_SIZES.length; i++) {
            int n = DOWNLOAD_SIZES[i];
            HttpURLConnection conn = open("/speedtest/random" + n + "x" + n + ".jpg");
            try {
                // Each file is an equal part of the planned total; within a file, its
                // Content-Length tells how far it has come.
                long length = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                long read = 0;
                for (int r; (r = in.read(buffer)) != -1; ) {
                    read += r;
                    bytes += r;
                    listener.reportCurrentDownloadSpeed(bitsPerSecond(bytes, start));
                    long part = length > 0 ? 100 * read / length : 0;
                    listener.reportCurrentDownloadProgress((100 * i + part) / DOWNLOAD_SIZES.length);
                }
                in.close();
            } finally {
                conn.disconnect();
            }
        }
        listener.reportCurrentDownloadProgress(100);
    }

    public void doUploadtest() throws IOException {
        long planned = 0;
        for (int size : UPLOAD_SIZES) {
            planned += size;
        }
        long start = System.nanoTime();
        long bytes = 0;
        byte[] buffer = new byte[16384];
        new Random().nextBytes(buffer);
        for (int size : UPLOAD_SIZES) {
            HttpURLConnection conn = open("/speedtest/upload.php");
            try {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(size);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = conn.getOutputStream();
                for (int sent = 0; sent < size; ) {
                    int n = Math.min(buffer.length, size - sent);
                    out.write(buffer, 0, n);
                    sent += n;
                    bytes += n;
                    listener.reportCurrentUploadSpeed(bitsPerSecond(bytes, start));
                    listener.reportCurrentUploadPercentage(100 * bytes / planned);
                }
                out.close();
                // The server answers "size=<bytes received>"; an error status throws here.
                conn.getInputStream().close();
            } finally {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        return conn;
    }

    private static long bitsPerSecond(long bytes, long startNanos) {
        return bytes * 8 * 1000000000L / Math.max(1, System.nanoTime() - startNanos);
    }
}
