/*
 * Fetches the root page of a stream's HTTP server in the background and turns its "Label: value"
 * status table into a ShoutcastMetadata. doInBackground derives the page url with getStatusPageUrl
 * and downloads it with readPage. readPage accepts only a 200 reply that is not marked as another
 * type than HTML, and decodes about 256 KiB of it as Latin-1. parse flattens the markup into text
 * lines with toTextLines and decodeEntities, then picks fields with getValue and the STREAM_UP
 * pattern. A bad url, a rejected reply, an I/O error, cancellation or a page with no status data
 * all give null rather than an exception.
 */
package com.ixlelix.lagubagindasoffline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream's Shoutcast server into a ShoutcastMetadata; the result
 * is null when there is no page or it holds no status data.
 */
public class HtmlFetchTask extends FetchTask<String>
{
    /**
     * Used for both the connect and each read, so a stalled server ends the fetch after 15 seconds
     * at either step.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The size is checked before each read, so the page can exceed this by up to 8191 bytes of the
     * last buffer.
     */
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    /**
     * Groups are bitrate, current, maximum and optional unique listeners: "Stream is up at 128
     * kbps with 5 of 100 listeners (3 unique)" gives 128, 5, 100 and 3.
     */
    private static final Pattern STREAM_UP = Pattern.compile(
            "stream is up at (\\d+) kbps with (\\d+) of (\\d+) listeners?(?: \\((\\d+) unique\\))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIRST_NUMBER = Pattern.compile("\\d+");
    /**
     * These tags become line breaks so each cell lands on its own line; the \b keeps "<pre>" from
     * matching as "<p>".
     */
    private static final Pattern BLOCK_TAG = Pattern.compile(
            "<\\s*/?\\s*(?:td|th|tr|table|br|p|div|li|ul|ol|h\\d|body|head|title|center|hr)\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * A result's receiver: the loaded metadata, or the page's url and a negative error code.
     */
    public interface LoadCallback
    {
        void onLoaded(ShoutcastMetadata metadata);

        void onError(String url, int errorCode);
    }

    public HtmlFetchTask(FetchCallback callback)
    {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        if (urls == null || urls.length == 0 || urls[0] == null)
            return null;

        String pageUrl = getStatusPageUrl(urls[0]);
        if (pageUrl == null)
            return null;

        try
        {
            String html = readPage(pageUrl);
            // Cancellation is checked after the download, so a cancelled task skips parsing.
            return (html != null && !isCancelled()) ? parse(html) : null;
        }
        catch (IOException e)
        {
            // A timeout or refused connection ends here as a null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A stream url's status page is its server's root page, scheme://host:port/ (e.g.
     * "http://radio.example:8000/;stream.mp3" gives "http://radio.example:8000/").
     */
    static String getStatusPageUrl(String streamUrl)
    {
        Uri uri = Uri.parse(streamUrl);
        String scheme = uri.getScheme();
        if (uri.getHost() == null || scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            return null;

        return scheme.toLowerCase(Locale.US) + "://" + uri.getEncodedAuthority() + "/";
    }

    private static String readPage(String pageUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The server sends its page, not the stream, to a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            String type = connection.getContentType();
            // A missing content type is let through; only an explicit non-HTML type such as
            // audio/mpeg is rejected.
            if (type != null && !type.toLowerCase(Locale.US).contains("html"))
                return null;

            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while (out.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                // The classic server writes Latin-1 pages
                return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        finally
        {
            // Runs on the early null returns too, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Parses the classic server's status page, a table of "Label: value" rows such as
     * "Server Status:", "Stream Status:" (Stream is up at 128 kbps with 5 of 100 listeners
     * (3 unique)), "Listener Peak:" and "Current Song:". Null when it has none of them.
     */
    static ShoutcastMetadata parse(String html)
    {
        List<String> lines = toTextLines(html);
        String serverStatus = getValue(lines, "Server Status:");
        String streamStatus = getValue(lines, "Stream Status:");
        String peak = getValue(lines, "Listener Peak:");
        String song = getValue(lines, "Current Song:");
        // The phrase is searched in every line, not only in the Stream Status value, so it counts
        // wherever the page shows it.
        Matcher up = STREAM_UP.matcher(String.join("\n", lines));
        boolean streamUp = up.find();
        if (serverStatus == null && streamStatus == null && peak == null && song == null && !streamUp)
            return null;

        ShoutcastMetadata metadata = new ShoutcastMetadata();
        boolean serverDown = serverStatus != null && serverStatus.toLowerCase(Locale.US).contains("down");
        // Status is 1 only when the stream phrase is found and the server status does not contain
        // "down"; a "Server is currently down" row forces 0.
        metadata.status = (streamUp && !serverDown) ? 1 : 0;
        if (streamUp)
        {
            metadata.bitrate = Integer.parseInt(up.group(1));
            metadata.currentListeners = Integer.parseInt(up.group(2));
            metadata.maxListeners = Integer.parseInt(up.group(3));
            // Without "(n unique)" the unique count equals the current one: "5 of 100 listeners"
            // gives 5.
            metadata.uniqueListeners = (up.group(4) != null) ? Integer.parseInt(up.group(4)) : metadata.currentListeners;
        }
        if (peak != null)
        {
            // Takes the first run of digits, so "42 (at some time)" gives 42; with no digits
            // peakListeners keeps its default.
            Matcher number = FIRST_NUMBER.matcher(peak);
            if (number.find())
                metadata.peakListeners = Integer.parseInt(number.group());
        }
        metadata.songTitle = (song != null) ? song : "";
        return metadata;
    }

    /**
     * The page's text, one line per table cell or block, entities decoded, blanks collapsed.
     */
    private static List<String> toTextLines(String html)
    {
        // Script and style bodies and comments go first, so their text and any tags inside them
        // never become lines.
        String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ");
        // "<td>Stream Status:</td><td>Stream is up</td>" becomes "\nStream Status:\n\nStream is
        // up\n".
        text = BLOCK_TAG.matcher(text).replaceAll("\n");
        // Inline tags such as b or font are dropped without a break, so text inside one cell stays
        // on one line.
        text = text.replaceAll("<[^>]*>", "");

        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n"))
        {
            // Entities are decoded after tags are stripped, so a decoded "&lt;" survives; runs of
            // whitespace and U+00A0 collapse to one space.
            line = decodeEntities(line).replaceAll("[\\s\\u00a0]+", " ").trim();
            if (line.length() > 0)
                lines.add(line);
        }
        return lines;
    }

    /**
     * The value of a "Label: value" row, on the label's line or the next one; null without the
     * label.
     */
    private static String getValue(List<String> lines, String label)
    {
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            if (line.regionMatches(true, 0, label, 0, label.length()))
            {
                String value = line.substring(label.length()).trim();
                // The next line is taken only when it does not look like a label itself (1 to 30
                // non-colon chars ending in a colon), so "Current Song:" followed by "Stream
                // Title:" gives "".
                if (value.length() == 0 && i + 1 < lines.size() && !lines.get(i + 1).matches("^[^:]{1,30}:$"))
                    value = lines.get(i + 1);
                return value;
            }
        }
        return null;
    }

    private static String decodeEntities(String text)
    {
        if (text.indexOf('&') < 0)
            return text;

        // Only these named entities are replaced; any other, such as "&copy;", stays as written.
        Matcher matcher = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String entity = matcher.group(1);
            String replacement;
            switch (entity)
            {
                case "amp": replacement = "&"; break;
                case "lt": replacement = "<"; break;
                case "gt": replacement = ">"; break;
                case "quot": replacement = "\""; break;
                case "apos": replacement = "'"; break;
                case "nbsp": replacement = " "; break;
                default:
                    try
                    {
                        // "#x41" parses as hex 0x41 and "#65" as decimal 65, both giving "A".
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                                ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                        replacement = new String(Character.toChars(code));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // NumberFormatException is an IllegalArgumentException, so "&#1a;" and an
                        // out-of-range code point such as "&#x110000;" both stay as written.
                        replacement = matcher.group();
                    }
                    break;
            }
            // Quoting is needed because a replacement such as "$" from "&#36;" would otherwise be
            // read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
