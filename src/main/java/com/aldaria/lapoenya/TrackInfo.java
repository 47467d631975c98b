package com.aldaria.lapoenya;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year tags of an audio file, from the ID3v2.3 or ID3v2.4 tag at its start.
 */
final class TrackInfo {

    String artist = "";
    String album = "";
    String year = "";

    /** The tags at the start of the stream, or null when it has no ID3v2.3/2.4 tag. */
    static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && header[3] != 4)) {
            return null;
        }
        boolean syncsafeFrames = header[3] == 4;
        int remaining = syncsafe(header, 6);
        TrackInfo info = new TrackInfo();
        byte[] frameHeader = new byte[10];
        while (remaining >= 10) {
            in.readFully(frameHeader);
            if (frameHeader[0] == 0) {
                break; // padding
            }
            int size = syncsafeFrames ? syncsafe(frameHeader, 4)
                    : (frameHeader[4] & 0xff) << 24 | (frameHeader[5] & 0xff) << 16 | (frameHeader[6] & 0xff) << 8 | frameHeader[7] & 0xff;
            if (size <= 0 || size > remaining - 10) {
                break;
            }
            byte[] data = new byte[size];
            in.readFully(data);
            remaining -= 10 + size;
            String id = new String(frameHeader, 0, 4, StandardCharsets.ISO_8859_1);
            if (id.equals("TPE1")) {
                info.artist = text(data);
            }
            else if (id.equals("TALB")) {
                info.album = text(data);
            }
            else if (id.equals("TYER") || id.equals("TDRC")) {
                String date = text(data);
                info.year = date.length() > 4 ? date.substring(0, 4) : date;
            }
        }
        return info;
    }

    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7 | bytes[offset + 3] & 0x7f;
    }

    /** A text frame: an encoding byte, then the text. */
    private static String text(byte[] data) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        Charset charset = data[0] >= 0 && data[0] < charsets.length ? charsets[data[0]] : StandardCharsets.ISO_8859_1;
        return new String(data, 1, data.length - 1, charset).replace("\u0000", "").trim();
    }
}
