package tv.onde.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Test media: silent WAV files served on 127.0.0.1, and a main looper kept near real time. */
final class Media {
    private static HttpServer server;
    /** While set, every request fails, as when the network is down. */
    static volatile boolean down;

    /** URL of a WAV of the given length, made and served here; a negative length gives a file that no extractor reads. */
    static synchronized String wav(int seconds) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                String p = x.getRequestURI().getPath();
                if (down) { x.sendResponseHeaders(503, -1); x.close(); return; }
                byte[] b = p.matches("/\\d+\\.wav") ? file(Integer.parseInt(p.replaceAll("\\D", ""))) : p.getBytes();
                x.sendResponseHeaders(200, b.length);
                try (OutputStream o = x.getResponseBody()) { o.write(b); } catch (Exception ignored) {}
            });
            server.setExecutor(Executors.newCachedThreadPool()); // a paused player holds its request open
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + (seconds < 0 ? "/not-media" : "/" + seconds + ".wav");
    }

    /**
     * A silent 8 kHz mono u-law WAV. No decoder for it is registered under Robolectric, so the
     * player skips the track and its position follows the (simulated) clock.
     */
    private static byte[] file(int seconds) {
        int data = seconds * 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data);
        return b.array();
    }

    /** Runs the main looper for ms of simulated time, a few ms at a time beside real time. */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Idles until the condition holds; fails after timeout ms. */
    static void until(BooleanSupplier c, long timeout) throws InterruptedException {
        for (long t = 0; !c.getAsBoolean(); t += 10) {
            if (t > timeout) throw new AssertionError("timed out");
            idle(10);
        }
    }
}
