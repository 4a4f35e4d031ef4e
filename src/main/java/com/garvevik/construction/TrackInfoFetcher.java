/*
 * Downloads a stream's status page over HTTP, decodes it as UTF-8 and parses it into
 * StreamMetadata. Every outcome sets one status code, and that code reaches the listener, if one
 * was given, before fetch returns.
 */
package com.garvevik.construction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page, the stream's address plus /7.html, and tells its listener
 * how it went: status 0 read, -1 not a status page, -2 unreachable, -3 refused by the server.
 */
final class TrackInfoFetcher {

    interface Listener {
        void onTrackInfo(StreamMetadata info);

        void onStatus(String uri, int status);
    }

    private final Listener listener;

    TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    /** The page's metadata, or StreamMetadata.empty() where there is none. */
    StreamMetadata fetch(String uri) {
        StreamMetadata info = null;
        int status;
        HttpURLConnection connection = null;
        try {
            // A malformed address makes the URL constructor throw MalformedURLException, which is
            // an IOException, so connection stays null and the status is -2.
            connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(uri) + "/7.html").openConnection();
            // Such servers answer the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Asking for the response code sends the request; any code but 200, such as 404, gives
            // -3 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = -3;
            } else {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reads until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
                info = StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                // parse returning null means the page was not a status page.
                status = info != null ? 0 : -1;
            }
        } catch (IOException e) {
            status = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (listener != null) {
            listener.onStatus(uri, status);
        }
        return info != null ? info : StreamMetadata.empty();
    }
}
