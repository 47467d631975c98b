/*
 * Runs as an AsyncTask. doInBackground fetches the stream host's status page with 10-second
 * connect and read timeouts and caps it near 16 KB, then parse turns the text into a ShoutcastInfo
 * or an error code. onPostExecute runs on the main thread and hands the listener either the info
 * or the error code followed by an empty info.
 */
package com.aldaria.lapoenya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets a live stream's info from its server's status page, /7.html on the stream's host:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * When that fails the listener hears the error with the stream's URL, then an empty result.
 */
class MetadataTask extends TrackInfoTask<String> {

    /** The server could not be reached or answered with an error. */
    static final int ERROR_CONNECTION = -1;
    /** The task was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server's page is not a stream status page. */
    static final int ERROR_NOT_A_STREAM = -3;

    interface ItemListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final ItemListener listener;
    /**
     * Stored by doInBackground so that onPostExecute can name the URL that failed.
     */
    private String url;

    MetadataTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Resolving the absolute path "/7.html" against the stream URL keeps its scheme, host
            // and port and replaces the whole path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check runs before each write, so reading stops once 16384 bytes are
                // held. The last buffer can take the total up to 1023 bytes past that.
                for (int count; (count = in.read(buffer)) != -1 && page.size() < 16384; ) {
                    page.write(buffer, 0, count);
                }
                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // An IOException after the task was cancelled is reported as ERROR_CANCELLED; any
            // other one is ERROR_CONNECTION.
            return isCancelled() ? ERROR_CANCELLED : ERROR_CONNECTION;
        }
    }

    /** The info on a status page, or ERROR_NOT_A_STREAM. */
    static Object parse(String page) {
        // Tags are stripped first, then the text is split into at most seven fields, so commas in
        // the song title stay in the seventh. Example: "<body>5,1,9,100,4,128,A, B</body>" gives
        // listeners 5, status 1, peak 9, max 100, unique 4, bitrate 128 and title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_NOT_A_STREAM;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            // A non-number in any of the first six fields makes the whole page ERROR_NOT_A_STREAM.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e) {
            return ERROR_NOT_A_STREAM;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onResult((ShoutcastInfo) result);
        }
        else {
            // Every result that is not an info is one of the Integer codes above. The empty info
            // always follows, so the listener still receives a result.
            listener.onError(url, (Integer) result);
            listener.onResult(ShoutcastInfo.empty());
        }
    }
}
