/*
 * Runs downloads one at a time on the IntentService worker thread, while cancel requests are
 * recorded at once on the main thread. onStartCommand stores each cancel's time per url in a
 * concurrent map. onHandleIntent checks that map before connecting, after each chunk and after the
 * copy. Each stage is sent through broadcast, which copies the request's extras into a local
 * broadcast.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL, handled at once, cancels
 * the url's downloads requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.garvevik.construction.extra.";
    private static final String FROM_URI_EXTRA = EXTRA_PREFIX + "FROM_URI";
    private static final String TO_PATH_EXTRA = EXTRA_PREFIX + "TO_PATH";
    private static final String TIMESTAMP_EXTRA = EXTRA_PREFIX + "TIMESTAMP";
    private static final String CANCEL_ACTION = "com.garvevik.construction.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garvevik.construction.FileDownloader.broadcast.";

    /** The time of the last cancel of each url. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // a download is already under way; the worker reads the same map concurrently. A later
            // cancel of a url replaces the earlier time, and a cancel without TIMESTAMP uses the
            // current time.
            cancels.put(intent.getStringExtra(FROM_URI_EXTRA), intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis()));
        }
        // The cancel is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelled = cancels.get(intent.getStringExtra(FROM_URI_EXTRA));
        // A request counts as cancelled when it was made at or before the url's last cancel; one
        // without TIMESTAMP reads as 0, so any recorded cancel of its url covers it.
        return cancelled != null && intent.getLongExtra(TIMESTAMP_EXTRA, 0) <= cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) {
            return;
        }
        // Made before any check so that the error path can delete whatever was written.
        File target = new File(intent.getStringExtra(TO_PATH_EXTRA));
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(FROM_URI_EXTRA)).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted; any other code becomes an IOException and ends as ERROR below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_download_failed, code + " " + connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off the content type before the check, so "text/html;
            // charset=utf-8" matches a refused "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.error_download_failed, type));
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // The loop ends when read returns -1 at end of stream, and also on a 0 read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    // Progress goes into the request intent itself, so later broadcasts,
                    // DOWNLOADED included, carry the last values. With no length known the total
                    // follows the bytes so far: a 40000-byte body reports 16384/16384,
                    // 32768/32768, 40000/40000.
                    intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total > 0 ? total : done);
                    broadcast("PROGRESS", intent);
                }
            }
            // Checked again after the streams close, so a cancel that broke the loop, or came
            // after the last chunk, deletes the partial file.
            if (isCancelled(intent)) {
                target.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Any failure removes the partial or earlier target file.
            target.delete();
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        // Every extra of the request goes along, so receivers can tell which download an event is
        // about.
        intent.putExtras(request);
        // Receivers' intent filters must include CATEGORY_DEFAULT to match, since every category
        // on an intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
