package com.ixlelix.lagubagindasoffline;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a track given by its uri: a file path or file:// uri, or an http(s) url,
 * of which only the tag's bytes are downloaded (the ID3v1 tag through a range request). The
 * result is a MinimalTrackInfo, or null when the track has no tags or can't be read.
 */
public class TrackInfoFetchTask extends FetchTask<String>
{
    private static final int TIMEOUT_MILLIS = 15000;

    public TrackInfoFetchTask(FetchCallback callback)
    {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        if (uris == null || uris.length == 0 || uris[0] == null || uris[0].length() == 0)
            return null;

        String uri = uris[0];
        try
        {
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                return readUrl(uri);

            String path = lower.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
            try (RandomAccessFile file = new RandomAccessFile(path, "r"))
            {
                return MinimalTrackInfo.read(file.getChannel(), 0, -1);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private MinimalTrackInfo readUrl(String url) throws IOException
    {
        MinimalTrackInfo info = null;
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream())
        {
            byte[] header = readFully(in, 10);
            int size = MinimalTrackInfo.getTagSize(header);
            if (size > 0)
            {
                byte[] tag = new byte[size];
                System.arraycopy(header, 0, tag, 0, header.length);
                byte[] rest = readFully(in, size - header.length);
                System.arraycopy(rest, 0, tag, header.length, rest.length);
                if (rest.length == size - header.length)
                    info = MinimalTrackInfo.parseId3v2(tag);
            }
        }
        finally
        {
            connection.disconnect();
        }

        if (info == null && !isCancelled())
        {
            connection = open(url);
            connection.setRequestProperty("Range", "bytes=-" + MinimalTrackInfo.ID3V1_SIZE);
            try (InputStream in = connection.getInputStream())
            {
                // Only a partial answer holds the file's last bytes
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
                    info = MinimalTrackInfo.parseId3v1(readFully(in, MinimalTrackInfo.ID3V1_SIZE));
            }
            finally
            {
                connection.disconnect();
            }
        }

        return info;
    }

    private static HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /** Up to count bytes: fewer only when the stream ends first. */
    private static byte[] readFully(InputStream in, int count) throws IOException
    {
        byte[] bytes = new byte[count];
        int total = 0;
        int read;
        while (total < count && (read = in.read(bytes, total, count - total)) > 0)
            total += read;

        if (total == count)
            return bytes;

        byte[] result = new byte[total];
        System.arraycopy(bytes, 0, result, 0, total);
        return result;
    }
}
