/*
 * Tests DownloadRecordStore's limit on running downloads and FavoriteManager's persistence. Both
 * are singletons that forget resets before each test. The /held route blocks every response on the
 * release latch, so downloads keep running until a test or the teardown opens it. The cached
 * thread pool lets several held exchanges wait at the same time.
 */
package unnamed;

import static com.drarobex.main.TestSupport.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private HttpServer server;
    private String base;
    /**
     * JUnit builds a new instance for each test, so every test starts with this latch closed.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        forget(DownloadRecordStore.class, FavoriteManager.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles exchanges on one thread, so a single held request
        // would block every other download from reaching the handler.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/held", ex -> {
            try {
                // The 10 s cap lets a handler return even if a test never opens the latch.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "file".getBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/held/";
    }

    @After
    public void stop() {
        // Releasing first lets held handlers finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void atMostThreeDownloadsRunAndAQueuedOneResumes() throws Exception {
        DownloadRecordStore store = DownloadRecordStore.getInstance();
        for (int i = 1; i <= 4; i++) {
            store.add(base + "f" + i + ".bin", false, null);
        }
        // With four added and all held, only three run, and the fourth waits in state 3.
        assertEquals(3, store.countRunning());
        DownloadRecord fourth = store.getRecord(base + "f4.bin");
        assertEquals(3, fourth.state);

        CountDownLatch done = new CountDownLatch(1);
        // The listener is attached after queuing and fires when the fourth download finishes.
        fourth.listener = new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                done.countDown();
            }

            @Override
            public void onFailure(String url) {
            }
        };
        // Opening the latch lets the first three finish, which frees a slot so the queued fourth
        // can start and complete.
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(4, fourth.state);
        // State 4 and a 4-byte file, the length of the body "file", show that the download ran to
        // the end.
        assertEquals(4, FileUtils.length(fourth.filePath));
    }

    @Test
    public void favoritesSurviveARestart() throws Exception {
        FavoriteManager.getInstance().add("https://example.com/a", "A");
        FavoriteManager.getInstance().add("https://example.com/b", "B");
        FavoriteManager.getInstance().remove(0);
        FavoriteManager.getInstance().update("https://example.com/home");
        // After removing index 0 (A) and the update call, a reload must show two entries: the home
        // URL first and B second.
        forget(FavoriteManager.class);

        java.util.List<FavoriteSite> sites = FavoriteManager.getInstance().getFavorites();
        assertEquals(2, sites.size());
        assertEquals("https://example.com/home", sites.get(0).getUrl());
        assertEquals("B", sites.get(1).getTitle());
        // B's icon is its site's address with /favicon.ico as the path.
        assertEquals("https://example.com/favicon.ico", sites.get(1).getIconUrl());
    }
}
