/*
 * Stand-in for the app's two outside servers, which cannot be had here: the web host of the
 * downloadable track (/song.mp3) and the classic Shoutcast-style live stream server (stream at
 * /;stream.mp3, status page at /). It is a small stand-in for tests, not the real servers.
 * Run with: java stubs/host/webhost/WebHost.java [port] [mp3 path]
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebHost
{
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

    private final byte[] mp3;
    private final int maxListeners;
    private final int bitrate;
    private final String currentSong;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The stream clients connected now; guarded by itself, as is peak. */
    private final List<HttpExchange> listeners = new ArrayList<>();
    private int peak = 0;
    private volatile boolean running = false;

    public WebHost(int port, File mp3, int maxListeners) throws IOException
    {
        this.mp3 = Files.readAllBytes(mp3.toPath());
        this.maxListeners = maxListeners;
        this.bitrate = readBitrate(this.mp3);
        this.currentSong = readSong(this.mp3);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        running = true;
        server.start();
    }

    public void stop()
    {
        running = false;
        server.stop(0);
        executor.shutdownNow();
        try
        {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 48501;
        File mp3 = new File(args.length > 1 ? args[1] : "stubs/host/song.mp3");
        new WebHost(port, mp3, 32).start();
        System.out.println("WebHost listening on http://127.0.0.1:" + port + "/ serving " + mp3);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            switch (exchange.getRequestURI().getPath())
            {
                case "/song.mp3" -> sendFile(exchange);
                case "/;stream.mp3" -> sendStream(exchange);
                case "/" -> send(exchange, 200, "text/html; charset=ISO-8859-1", statusPage().getBytes(StandardCharsets.ISO_8859_1));
                default -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange) throws IOException
    {
        long total = mp3.length;
        long start = 0;
        long end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null)
        {
            Matcher m = RANGE.matcher(range.trim());
            // A header that is not one single bytes range, such as two ranges or another unit,
            // gets 416 in this stub. HTTP lets a server ignore a Range header it will not serve
            // and answer 200 with the whole file.
            boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (ok && m.group(1).isEmpty())
            {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            }
            else if (ok)
            {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
            }
            if (!ok || start >= total || start > end)
            {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        byte[] body = new byte[(int) (end - start + 1)];
        System.arraycopy(mp3, (int) start, body, 0, body.length);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, range != null ? 206 : 200, "audio/mpeg", body);
    }

    private void sendStream(HttpExchange exchange) throws IOException
    {
        synchronized (listeners)
        {
            if (listeners.size() >= maxListeners)
            {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.add(exchange);
            peak = Math.max(peak, listeners.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerSecond = (bitrate > 0 ? bitrate : 128) * 1000 / 8;
            int chunk = Math.max(1, bytesPerSecond / 10);
            int pos = 0;
            while (running && mp3.length > 0)
            {
                int n = Math.min(chunk, mp3.length - pos);
                out.write(mp3, pos, n);
                out.flush();
                pos = (pos + n) % mp3.length;
                Thread.sleep(n * 1000L / bytesPerSecond);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The client went away or the host stopped.
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.remove(exchange);
            }
        }
    }

    private String statusPage()
    {
        int count;
        int unique;
        int peakNow;
        synchronized (listeners)
        {
            Set<InetAddress> addresses = new HashSet<>();
            for (HttpExchange listener : listeners)
            {
                addresses.add(listener.getRemoteAddress().getAddress());
            }
            count = listeners.size();
            unique = addresses.size();
            peakNow = peak;
        }
        return "<html><head><title>Stream Status</title></head><body><table>\n"
                + row("Server Status", "Server is currently up and public.")
                + row("Stream Status", "Stream is up at " + bitrate + " kbps with " + count + " of " + maxListeners
                        + " listeners (" + unique + " unique)")
                + row("Listener Peak", String.valueOf(peakNow))
                + row("Current Song", escape(currentSong))
                + "</table></body></html>\n";
    }

    private static String row(String label, String value)
    {
        return "<tr><td>" + label + ": </td><td><b>" + value + "</b></td></tr>\n";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The bitrate in kbps of the first Layer III frame after any ID3v2 tag, or 0 if none is found. */
    private static int readBitrate(byte[] data)
    {
        int i = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
        {
            int size = (data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F);
            i = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        for (; i + 2 < data.length; i++)
        {
            int b1 = data[i + 1] & 0xFF;
            int version = (b1 >> 3) & 3;
            int layer = (b1 >> 1) & 3;
            int index = (data[i + 2] & 0xFF) >> 4;
            if ((data[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && version != 1 && layer == 1 && index != 0 && index != 15)
            {
                return version == 3 ? MPEG1_LAYER3_KBPS[index] : MPEG2_LAYER3_KBPS[index];
            }
        }
        return 0;
    }

    /** "ARTIST - TITLE" from the ID3v1 tag, just the title if there is no artist, "" if no tag. */
    private static String readSong(byte[] data)
    {
        int tag = data.length - 128;
        if (tag < 0 || data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G')
        {
            return "";
        }
        String title = field(data, tag + 3);
        String artist = field(data, tag + 33);
        return artist.isEmpty() ? title : artist + " - " + title;
    }

    private static String field(byte[] data, int offset)
    {
        String text = new String(data, offset, 30, StandardCharsets.ISO_8859_1);
        return text.replaceAll("^[\\s\\x00]+|[\\s\\x00]+$", "");
    }
}
