/*
 * Tests FileDownloadTask against a JDK HttpServer on loopback, created anew for each test. Each
 * route covers one case: /echo returns the method and request body, /missing gives a 404, /slow
 * answers after 3 s, and /file serves a 20-byte array from the start offset given in a Range
 * header. The Events listener keeps only a final event and opens a latch. Each test awaits that
 * latch and then checks the event code and data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloadTask, the request every screen uses, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    /**
     * Twenty bytes, so a Range start is an index into this array.
     */
    private final byte[] file = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port it picked;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> send(ex, 200, ex.getRequestMethod() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/missing", ex -> send(ex, 404, "no"));
        server.createContext("/slow", ex -> {
            try {
                // The 3 s delay keeps a request pending when the cancel test cancels it after 200
                // ms.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            send(ex, 200, "late");
        });
        server.createContext("/file", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped from the header, so "bytes=7-" gives a start of 7.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            byte[] part = java.util.Arrays.copyOfRange(file, from, file.length);
            // The reply is 206 when a range was asked for and 200 otherwise, with the length of
            // the slice actually sent.
            ex.sendResponseHeaders(range == null ? 200 : 206, part.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(part);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // stop(0) closes at once without waiting for open exchanges, so a pending /slow call does
        // not hold up teardown.
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is counted in encoded bytes, not characters.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Collects the task's events until one of the final ones (0 error, 5 text, 7 file done). */
    private static class Events implements TaskListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the task's callback thread and read by the test thread after the latch opens.
         */
        volatile int event = -1;
        volatile Object data;

        @Override
        public void onEvent(AbstractHttpRequest request, int event, Object data) {
            // Progress events are ignored; the latch counts 1, so await returns after the first
            // final event.
            if (event == 0 || event == 5 || event == 7) {
                this.event = event;
                this.data = data;
                done.countDown();
            }
        }

        Events await() throws InterruptedException {
            // The 10 s cap turns a missing callback into a failure instead of a hang.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void formPostDeliversTheBody() throws Exception {
        Events events = new Events();
        Map<String, String> form = new HashMap<>();
        form.put("name", "a b");
        FileDownloadTask task = new FileDownloadTask(events);
        task.setDecodeEnabled(false);
        task.request(base + "/echo", form);
        events.await();
        assertEquals(5, events.event);
        // The form goes as a POST body, and the space in "a b" must arrive encoded as %20.
        assertEquals("POST name=a%20b", events.data);
    }

    @Test
    public void getDeliversTheBody() throws Exception {
        Events events = new Events();
        FileDownloadTask task = new FileDownloadTask(events);
        task.setDecodeEnabled(false);
        task.get(base + "/echo");
        // A GET sends no body, so the echo is the method followed by a lone space.
        assertEquals("GET ", events.await().data);
    }

    @Test
    public void downloadResumesAPartialFile() throws Exception {
        File target = File.createTempFile("part", ".tmp");
        // Seven bytes already sit on disk. With "bytes=7-" the server sends the 13 bytes from
        // index 7 to 19, which must be appended to give all 20.
        Files.write(target.toPath(), java.util.Arrays.copyOf(file, 7));
        Events events = new Events();
        FileDownloadTask task = new FileDownloadTask(events);
        task.setHeader("Range", "bytes=7-");
        task.download(base + "/file", target.getPath());
        assertEquals(7, events.await().event);
        assertEquals(new String(file, StandardCharsets.UTF_8), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // without a range the whole file comes again, and replaces what is there
        Events again = new Events();
        // The reply has all 20 bytes with status 200; appending them to the existing 20 would
        // leave 40, so the file must end at exactly 20.
        new FileDownloadTask(again).download(base + "/file", target.getPath());
        assertEquals(7, again.await().event);
        assertEquals(new String(file, StandardCharsets.UTF_8), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failuresReportEventZero() throws Exception {
        Events notFound = new Events();
        new FileDownloadTask(notFound).get(base + "/missing");
        assertEquals(0, notFound.await().event);

        int closedPort;
        // Binding and then closing a socket yields a port that was just free, so a connection
        // there is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Events refused = new Events();
        new FileDownloadTask(refused).get("http://127.0.0.1:" + closedPort + "/echo");
        assertEquals(0, refused.await().event);

        Events malformed = new Events();
        // A string with no scheme cannot form a URL, and this failure too must arrive as event 0.
        new FileDownloadTask(malformed).get("no address");
        assertEquals(0, malformed.await().event);
    }

    @Test
    public void cancelledRequestReportsNothing() throws Exception {
        Events events = new Events();
        FileDownloadTask task = new FileDownloadTask(events);
        task.get(base + "/slow");
        // 200 ms lets the request reach the slow handler before it is cancelled.
        Thread.sleep(200);
        task.cancel();
        // Four seconds outlasts the 3 s server delay, so a late answer would still be caught;
        // false means no final event came.
        assertFalse(events.done.await(4, TimeUnit.SECONDS));
    }
}
