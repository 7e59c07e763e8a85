package unnamed;

import static com.drarobex.main.TestSupport.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void prefsOfEachTypeSurviveAReload() throws Exception {
        forget(PrefsStore.class);
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.putInt("i", 42);
        prefs.putLong("l", 1L << 40);
        prefs.putBoolean("b", true);
        prefs.putString("s", "text");
        prefs.commit();
        prefs.saveInt("saved", 7);
        forget(PrefsStore.class);

        PrefsStore reloaded = PrefsStore.getInstance();
        assertEquals(42, reloaded.getInt("i", 0));
        assertEquals(1L << 40, reloaded.getLong("l", 0));
        assertTrue(reloaded.getBoolean("b", false));
        assertEquals("text", reloaded.getString("s", null));
        assertEquals(7, reloaded.getInt("saved", 0));
    }

    @Test
    public void aKeyReadAsAnotherTypeGivesTheDefault() {
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.writeString("shared", "not a number");
        assertEquals(-1, prefs.getInt("shared", -1));
        assertEquals(5L, prefs.getLong("shared", 5L));
        assertFalse(prefs.getBoolean("shared", false));
        assertTrue(prefs.getBoolean("missing", true));
    }

    @Test
    public void latencyIsMeasuredForReachableNodesOnly() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int closedPort;
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                closedPort = closed.getLocalPort();
            }
            ProxyNode up = new ProxyNode();
            up.address = new InetSocketAddress("127.0.0.1", listener.getLocalPort());
            ProxyNode down = new ProxyNode();
            down.address = new InetSocketAddress("127.0.0.1", closedPort);
            List<ProxyNode> nodes = new ArrayList<>();
            nodes.add(up);
            nodes.add(down);
            CountDownLatch done = new CountDownLatch(1);
            List<ProxyNode> result = new ArrayList<>();
            AsyncTasks.measureLatency(nodes, measured -> {
                result.addAll(measured);
                done.countDown();
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(2, result.size());
            assertTrue(up.latency > 0 && up.latency < Long.MAX_VALUE);
            assertEquals(Long.MAX_VALUE, down.latency);
        }
    }

    @Test
    public void qrCodeHasTheSizeAskedAndAFinderPattern() {
        Bitmap qr = QrCodeUtils.createQrCode("https://example.com/share/1", 200, null);
        assertNotNull(qr);
        assertEquals(200, qr.getWidth());
        assertEquals(200, qr.getHeight());
        int x = 0;
        while (qr.getPixel(x, x) == Color.WHITE) {
            x++;
        }
        assertTrue(x < 20);
        assertEquals(Color.BLACK, qr.getPixel(x + 2, x));
    }

    @Test
    public void nodeWrittenOutReadsBackTheSame() {
        ProxyNode node = new ProxyNode();
        node.id = 3;
        node.regionId = 2;
        node.type = 4;
        node.latency = 1234;
        node.address = new InetSocketAddress("127.0.0.1", 45777);
        ProxyNode copy = new ProxyNode(node.toString());
        assertEquals(node, copy);
        assertEquals(4, copy.type);
        assertEquals(2, copy.regionId);
        assertEquals(1234, copy.latency);
    }
}
