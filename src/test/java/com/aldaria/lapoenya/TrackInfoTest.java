/*
 * Checks two readers with hand-built input. The first test writes an ID3v2.4 tag with three text
 * frames in different encodings and expects TrackInfo.read to decode each of them, and to return
 * null for bytes without a tag. The second test feeds status pages to MetadataTask.parse. It then
 * points a MetadataTask at a local server that has no handlers and checks that the listener gets
 * the URL and error code first, then the shared empty result.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** An ID3v2.4 text frame, with its size written syncsafe. */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) {
        // The size counts the encoding byte plus the text: for example, "2024-05-01" is 10 bytes,
        // so the size is 11, written as 0,0,0,11.
        int size = text.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        // Each size byte carries 7 bits with the top bit clear, and two zero flag bytes follow.
        out.writeBytes(new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0});
        out.write(encoding);
        out.writeBytes(text);
    }

    @Test
    public void readsVersion4TagsInTheirEncodingsAndNothingFromUntaggedFiles() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Java's UTF_16 writes a byte-order mark before the text, which encoding 1 expects.
        frame(frames, "TPE1", 1, "Ärtist".getBytes(StandardCharsets.UTF_16));
        frame(frames, "TALB", 3, "Albüm".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TDRC", 0, "2024-05-01".getBytes(StandardCharsets.ISO_8859_1));
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header is "ID3", version 4, revision 0, flags 0, then a four-byte syncsafe size of
        // which only the low two bytes are filled, so the body must stay under 16384 bytes.
        file.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (body.length >> 7 & 0x7f), (byte) (body.length & 0x7f)});
        file.writeBytes(body);
        file.writeBytes(new byte[64]);

        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("Ärtist", info.artist);
        assertEquals("Albüm", info.album);
        // Only the first four characters of the TDRC value are expected as the year.
        assertEquals("2024", info.year);
        // Ten bytes that do not begin with "ID3" must give null rather than an empty TrackInfo.
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 0, 0, 0, 0, 0, 0})));
    }

    @Test
    public void streamInfoFailuresReportTheirCodeThenAnEmptyResult() throws Exception {
        assertEquals(MetadataTask.ERROR_NOT_A_STREAM, MetadataTask.parse("<html><body>Not here</body></html>"));
        // The seventh field keeps its own commas, so the split stops after six fields; peak
        // listeners is the third field, 5.
        ShoutcastInfo info = (ShoutcastInfo) MetadataTask.parse("<html><body>3,1,5,32,2,128,Song, with comma</body></html>");
        assertEquals(5, info.peakListeners);
        assertEquals("Song, with comma", info.getSongTitle());

        // Port 0 takes any free port. The server has no contexts, so the JDK answers /stream with
        // 404, which should make the task report ERROR_CONNECTION.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        List<Object> heard = new ArrayList<>();
        new MetadataTask(new MetadataTask.ItemListener() {
            @Override
            public void onResult(ShoutcastInfo result) {
                heard.add(result);
            }

            @Override
            public void onError(String failed, int code) {
                heard.add(failed);
                heard.add(code);
            }
        }).execute(url);
        // The listener calls arrive through the main looper, so the test runs it until the three
        // entries are in: the URL, the code, and then the result.
        AppHost.runMainLooperUntil(() -> heard.size() == 3);
        server.stop(0);
        assertEquals(url, heard.get(0));
        assertEquals(MetadataTask.ERROR_CONNECTION, heard.get(1));
        // assertSame expects empty() to give the very same instance that onResult receives.
        assertSame(ShoutcastInfo.empty(), heard.get(2));
    }
}
