package com.ixlelix.lagubagindasoffline;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A track's title, artist, album and year as its own bytes tag them: an ID3v2 tag (v2.3 or
 * v2.4) at the start of the file, or else an ID3v1 tag in its last 128 bytes. Fields are never
 * null: "" when the tag has none.
 */
public class MinimalTrackInfo
{
    /** Tags larger than this are not read. */
    static final int MAX_TAG_SIZE = 16 * 1024 * 1024;
    static final int ID3V1_SIZE = 128;

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    public MinimalTrackInfo(String title, String artist, String album, String year)
    {
        this.title = (title != null) ? title : "";
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    public String getTitle()
    {
        return title;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }

    private boolean isEmpty()
    {
        return title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0;
    }

    /**
     * Reads the tags of the bytes [start, start + length) of a channel; a negative length means
     * up to the channel's end. Null when there is no tag with any of the four fields.
     */
    static MinimalTrackInfo read(FileChannel channel, long start, long length) throws IOException
    {
        if (length < 0)
            length = channel.size() - start;

        MinimalTrackInfo info = null;
        byte[] header = readAt(channel, start, 10);
        int size = (header != null) ? getTagSize(header) : -1;
        if (size > 0 && size <= length)
        {
            byte[] tag = readAt(channel, start, size);
            if (tag != null)
                info = parseId3v2(tag);
        }

        if (info == null && length >= ID3V1_SIZE)
        {
            byte[] tail = readAt(channel, start + length - ID3V1_SIZE, ID3V1_SIZE);
            if (tail != null)
                info = parseId3v1(tail);
        }

        return info;
    }

    private static byte[] readAt(FileChannel channel, long position, int count) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(count);
        while (buffer.hasRemaining())
        {
            if (channel.read(buffer, position + buffer.position()) < 0)
                return null;
        }
        return buffer.array();
    }

    /**
     * The whole size of the ID3v2 tag whose 10-byte header this is (header and footer included),
     * or -1 when it is not one.
     */
    static int getTagSize(byte[] header)
    {
        if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
            return -1;

        int size = synchsafe(header, 6);
        if (size < 0)
            return -1;

        size += 10;
        // A v2.4 footer repeats the header after the frames
        if (header[3] == 4 && (header[5] & 0x10) != 0)
            size += 10;

        return (size <= MAX_TAG_SIZE) ? size : -1;
    }

    /**
     * Parses a whole ID3v2.3 or v2.4 tag; null for another version or when no field is found.
     */
    static MinimalTrackInfo parseId3v2(byte[] tag)
    {
        int version = tag[3];
        if (version != 3 && version != 4)
            return null;

        int flags = tag[5] & 0xff;
        boolean unsynchronised = (flags & 0x80) != 0;
        int end = Math.min(tag.length, synchsafe(tag, 6) + 10);
        int pos = 10;

        // In v2.3 unsynchronisation covers the whole tag after its header
        if (version == 3 && unsynchronised)
        {
            byte[] body = unsynchronise(tag, 10, end - 10);
            byte[] copy = new byte[10 + body.length];
            System.arraycopy(tag, 0, copy, 0, 10);
            System.arraycopy(body, 0, copy, 10, body.length);
            tag = copy;
            end = copy.length;
        }

        if ((flags & 0x40) != 0 && end >= 14)
        {
            // Extended header: v2.3 gives its size without the size field, v2.4 with it
            pos += (version == 3) ? int32(tag, 10) + 4 : synchsafe(tag, 10);
        }

        String title = "", artist = "", album = "", year = "";
        while (pos >= 10 && pos + 10 <= end && tag[pos] != 0)
        {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = (version == 4) ? synchsafe(tag, pos + 4) : int32(tag, pos + 4);
            // Some writers put plain sizes in v2.4 frames
            if (version == 4 && size < 0)
                size = int32(tag, pos + 4);
            int frameFlags = tag[pos + 9] & 0xff;
            pos += 10;
            if (size < 0 || size > end - pos)
                break;

            int dataStart = pos;
            int dataLength = size;
            pos += size;
            boolean skip = false;
            boolean frameUnsynchronised = false;
            if (version == 4)
            {
                if ((frameFlags & 0x40) != 0)   // group id
                {
                    dataStart++;
                    dataLength--;
                }
                if ((frameFlags & 0x0c) != 0)   // compressed or encrypted
                    skip = true;
                if ((frameFlags & 0x01) != 0)   // data length indicator
                {
                    dataStart += 4;
                    dataLength -= 4;
                }
                frameUnsynchronised = (frameFlags & 0x02) != 0 || unsynchronised;
            }
            else
            {
                if ((frameFlags & 0xc0) != 0)   // compressed or encrypted
                    skip = true;
                if ((frameFlags & 0x20) != 0)   // group id
                {
                    dataStart++;
                    dataLength--;
                }
            }

            if (skip || dataLength < 1 || id.charAt(0) != 'T')
                continue;

            byte[] data = frameUnsynchronised ? unsynchronise(tag, dataStart, dataLength) : copy(tag, dataStart, dataLength);
            String text;
            switch (id)
            {
                case "TIT2":
                    title = decodeText(data);
                    break;
                case "TPE1":
                    artist = decodeText(data);
                    break;
                case "TALB":
                    album = decodeText(data);
                    break;
                case "TYER":
                case "TDRC":
                    text = decodeText(data);
                    // A v2.4 recording time is "yyyy-MM-ddTHH:mm:ss" or a part of it
                    if (text.length() > 4 && text.substring(0, 4).matches("\\d{4}"))
                        text = text.substring(0, 4);
                    if (year.length() == 0)
                        year = text;
                    break;
            }
        }

        MinimalTrackInfo info = new MinimalTrackInfo(title, artist, album, year);
        return info.isEmpty() ? null : info;
    }

    /**
     * Parses the 128 bytes of an ID3v1 tag; null when they are not one or hold no field.
     */
    static MinimalTrackInfo parseId3v1(byte[] tail)
    {
        if (tail.length < ID3V1_SIZE || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
            return null;

        MinimalTrackInfo info = new MinimalTrackInfo(latin1(tail, 3, 30), latin1(tail, 33, 30), latin1(tail, 63, 30), latin1(tail, 93, 4));
        return info.isEmpty() ? null : info;
    }

    private static String latin1(byte[] bytes, int offset, int length)
    {
        int end = offset;
        while (end < offset + length && bytes[end] != 0)
            end++;
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * A text frame's first string: byte 0 names the encoding (0 ISO-8859-1, 1 UTF-16 with BOM,
     * 2 UTF-16BE, 3 UTF-8), the string ends at its terminator or the frame's end.
     */
    static String decodeText(byte[] data)
    {
        Charset charset;
        int unit = 1;
        switch (data[0])
        {
            case 1:
                charset = StandardCharsets.UTF_16;
                unit = 2;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                unit = 2;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }

        int end = 1;
        while (end + unit <= data.length && !(data[end] == 0 && data[end + unit - 1] == 0))
            end += unit;

        return new String(data, 1, end - 1, charset).trim();
    }

    private static byte[] copy(byte[] bytes, int offset, int length)
    {
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    /** Drops the 0x00 that unsynchronisation puts after each 0xFF. */
    private static byte[] unsynchronise(byte[] bytes, int offset, int length)
    {
        byte[] result = new byte[length];
        int count = 0;
        for (int i = offset; i < offset + length; i++)
        {
            result[count++] = bytes[i];
            if ((bytes[i] & 0xff) == 0xff && i + 1 < offset + length && bytes[i + 1] == 0)
                i++;
        }
        return copy(result, 0, count);
    }

    /** A 28-bit size in four 7-bit bytes, or -1 when a byte has its high bit set. */
    private static int synchsafe(byte[] bytes, int offset)
    {
        int value = 0;
        for (int i = offset; i < offset + 4; i++)
        {
            if ((bytes[i] & 0x80) != 0)
                return -1;
            value = (value << 7) | bytes[i];
        }
        return value;
    }

    private static int int32(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
