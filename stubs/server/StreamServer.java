// Stand-in for the stream server that the playlist's remote and live tracks use (the app reaches it
// at http://localhost:8765/...). Not part of the app build; run it with
//   java stubs/server/StreamServer.java [port]      (or -Dport=N; default 8765)
// Settings (-D): file (wav served, default the playlist's track1.wav), max (listener limit, 32),
// bitrate (kbit/s, default from the wav header), title (song title, "Live stream").
// Serves /remote.wav (the file), /live (the file's audio looped without end) and /7.html (the
// SHOUTcast status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE of the live stream).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    static byte[] file, header, audio;
    static int byteRate;
    static final AtomicInteger current = new AtomicInteger(), peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8765);
        file = Files.readAllBytes(Paths.get(System.getProperty("file",
                "src/main/assets/playlist_998484_683406_555639/track1.wav")));
        splitWav();
        int max = Integer.getInteger("max", 32);
        int bitrate = Integer.getInteger("bitrate", byteRate * 8 / 1000);
        String title = System.getProperty("title", "Live stream");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/remote.wav", exchange -> send(exchange, "audio/x-wav", file));
        server.createContext("/7.html", exchange -> send(exchange, "text/html; charset=utf-8",
                ("<html><body>" + current.get() + ",1," + peak.get() + "," + max + "," + unique.size() + ","
                        + bitrate + "," + escape(title) + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/live", StreamServer::live);
        server.start();
        System.out.println("StreamServer on http://127.0.0.1:" + port + "/ (remote.wav, live, 7.html)");
    }

    /** Splits the wav into its header (up to the data chunk) and its audio, and reads the byte rate. */
    static void splitWav() {
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        byteRate = wav.getInt(28);
        int pos = 12;
        while (pos + 8 <= file.length && !new String(file, pos, 4, StandardCharsets.US_ASCII).equals("data")) {
            pos += 8 + wav.getInt(pos + 4) + (wav.getInt(pos + 4) & 1);
        }
        int size = Math.min(wav.getInt(pos + 4), file.length - pos - 8);
        header = Arrays.copyOf(file, pos + 8);
        audio = Arrays.copyOfRange(file, pos + 8, pos + 8 + size);
        // Unknown length: both sizes at their maximum, as wav streams do.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(pos + 4, -1);
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Plays the audio in a loop at its own pace while the listener stays connected. */
    static void live(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            int chunk = Math.max(1, byteRate / 10), pos = 0;
            while (true) {
                int count = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, count);
                out.flush();
                pos = (pos + count) % audio.length;
                Thread.sleep(100L * count / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
