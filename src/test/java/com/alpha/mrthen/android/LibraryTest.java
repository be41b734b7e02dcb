/*
 * Tests three library pieces without the activity. The first sends AsyncHttpClient.ReportToBI to a
 * local HTTP server, reached through the JVM's proxy properties. It then points the proxy at a
 * closed port and polls the BI log for the failure. The second checks a MultipartEntity's body
 * against its declared type and length. The third checks the calls ZipFile makes to its listener,
 * its result when interrupted and its result for a missing file, on an archive that ObbFile writes
 * with stored entries.
 */
package com.alpha.mrthen.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.multipart.MultipartEntity;
import com.rennono.lib.android.util.zip.ZipFile;
import com.rennono.lib.android.util.zip.ZipFileListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Reports to BI, multipart bodies and unzip, as Unity's scripts and the app call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The proxy properties are JVM-wide, so they are cleared after each test and later tests' HTTP
     * calls don't reach a stopped or closed port.
     */
    @After
    public void dropProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Sends plain HTTP for any host through the given loopback port, so the request ReportToBI
     * builds reaches whatever listens there.
     */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void reportToBiSendsItsGetAndOnlyLogsAFailure() throws Exception {
        // Capacity one: a second request would make add throw inside the handler.
        BlockingQueue<URI> requests = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        try {
            AsyncHttpClient.ReportToBI("login", new String[] {"a=1", "b=2"});
            // The request may arrive after ReportToBI returns, so the test waits up to ten
            // seconds; on a timeout uri is null and the next line fails.
            URI uri = requests.poll(10, TimeUnit.SECONDS);
            assertEquals("/client_log/index.php", uri.getPath());
            // The operation comes first, then each parameter string as given, joined by &.
            assertEquals("operation=login&a=1&b=2", uri.getQuery());
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding and then closing a socket gives a port with no listener, so the connection
        // through it should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        proxyTo(closedPort);
        AsyncHttpClient.ReportToBI("login", new String[0]);
        // Polls up to 100 times at 100 ms, about ten seconds, for the failure entry.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BI").stream()
                .noneMatch(log -> log.msg.startsWith("ReportToBI.onFailure")); i++) {
            Thread.sleep(100);
        }
        // ReportToBI threw nothing on the refused connection; the failure shows only as this log
        // entry.
        assertTrue(ShadowLog.getLogsForTag("BI").stream().anyMatch(log -> log.msg.startsWith("ReportToBI.onFailure")));
    }

    @Test
    public void multipartBodyHasItsPartsAndClosingBoundary() throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addStringPart("name", "mrthen");
        String contentType = entity.getContentType().getValue();
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the header value.
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        // One part is the boundary line, three headers, a blank line and the value with its CRLF;
        // the body then ends with the boundary followed by "--".
        String part = "--" + boundary + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Disposition: form-data; name=\"name\"\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + "mrthen\r\n";
        // The length is taken before writeTo, so the declared length is checked against the bytes
        // actually written.
        long length = entity.getContentLength();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertEquals(part + "--" + boundary + "--\r\n", out.toString(UTF_8));
        assertEquals(out.size(), length);
        // getContent must yield the same bytes that writeTo wrote.
        assertEquals(out.toString(UTF_8), new String(entity.getContent().readAllBytes(), UTF_8));
    }

    /** Records what ZipFile tells its listener; interrupts when asked to. */
    private static class Recorder implements ZipFileListener {
        /**
         * Calls in order: "start N", each progress as done/total, then "end R".
         */
        final List<String> calls = new ArrayList<>();
        final boolean interrupt;

        Recorder(boolean interrupt) {
            this.interrupt = interrupt;
        }

        public void unzipStart(long totalSize) {
            calls.add("start " + totalSize);
        }

        public void unzipProgress(long totalSize, long unzipedSize) {
            calls.add(unzipedSize + "/" + totalSize);
        }

        public void unzipEnd(int result) {
            calls.add("end " + result);
        }

        public boolean isInterruptUnzip() {
            return interrupt;
        }
    }

    @Test
    public void zipFileReportsTotalsInterruptAndMissingFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File obb = new File(dir, "test.obb");
        // Two stored entries of 5 and 6 bytes, so the total is 11.
        ObbFile.write(obb, false, "a.txt=hello", "b/c.txt=world!");

        ZipFile zip = new ZipFile(obb.getPath());
        Recorder recorder = new Recorder(false);
        zip.setListener(recorder);
        assertEquals(0, zip.unzipFile(new File(dir, "out").getPath()));
        // Progress follows each entry: 5 after a.txt, then 5 + 6 = 11 after b/c.txt.
        assertEquals(List.of("start 11", "5/11", "11/11", "end 0"), recorder.calls);

        recorder = new Recorder(true);
        zip.setListener(recorder);
        // This listener always asks to interrupt, so the first poll stops the unzip: start, then
        // end 200, with no progress reported.
        assertEquals(200, zip.unzipFile(new File(dir, "stopped").getPath()));
        assertEquals(List.of("start 11", "end 200"), recorder.calls);

        // A missing archive gives 1; no listener is set on this ZipFile.
        assertEquals(1, new ZipFile(new File(dir, "missing.obb").getPath()).unzipFile(dir.getPath()));
    }
}
