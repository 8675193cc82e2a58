package com.drarivex.rnaitsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries
 * the request's extras. A download that fails or is cancelled leaves no file at TO_PATH. CANCEL is
 * caught in onStartCommand on the main thread, so it also reaches the request that is running.
 */
public class FileDownloader extends IntentService {
    /**
     * Per uri, the time of its latest CANCEL. Written on the main thread, read on the worker
     * thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The CANCEL intent is still passed on to super; onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.drarivex.rnaitsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra("com.drarivex.rnaitsong.extra.TIMESTAMP",
                        System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled by a CANCEL for its uri that was sent at or after the request's
     * TIMESTAMP, so a later request for the same uri downloads again.
     */
    private boolean isCancelled(final String uri, final long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Requests carry no action; a CANCEL was already handled in onStartCommand.
        if (intent == null || intent.getAction() != null)
            return;

        String uri = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");
        String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.drarivex.rnaitsong.extra.TIMESTAMP", 0);

        if (uri == null || path == null) {
            localBroadcastManager.sendBroadcast(result("com.drarivex.rnaitsong.FileDownloader.broadcast.ERROR", intent));
            return;
        }
        if (isCancelled(uri, timestamp)) {
            localBroadcastManager.sendBroadcast(result("com.drarivex.rnaitsong.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        localBroadcastManager.sendBroadcast(result("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADING", intent));

        File file = new File(path);
        boolean completed = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            File directory = file.getAbsoluteFile().getParentFile();
            if (directory != null)
                directory.mkdirs();

            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.drarivex.rnaitsong.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String mimeType = getMimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.drarivex.rnaitsong.extra.UNACCEPTABLE_MIME_TYPES");

            if (code / 100 != 2) {
                String message = connection.getResponseMessage();
                error = getString(R.string.download_error_http, code, message != null ? message : "");
            } else if (mimeType != null && unacceptable != null && containsIgnoreCase(unacceptable, mimeType)) {
                error = getString(R.string.download_error_mime_type, mimeType);
            } else {
                completed = copy(connection, file, intent, uri, timestamp);
            }
        } catch (IOException e) {
            error = getString(R.string.download_error, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (error != null) {
            file.delete();
            Intent errorIntent = result("com.drarivex.rnaitsong.FileDownloader.broadcast.ERROR", intent);
            errorIntent.putExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE", error);
            localBroadcastManager.sendBroadcast(errorIntent);
        } else if (!completed) {
            file.delete();
            localBroadcastManager.sendBroadcast(result("com.drarivex.rnaitsong.FileDownloader.broadcast.CANCELLED", intent));
        } else {
            localBroadcastManager.sendBroadcast(result("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADED", intent));
        }
    }

    /**
     * Copies the response body to target, with a PROGRESS broadcast at most every half second and
     * one at the end. Returns false when a CANCEL for the request stopped it.
     */
    private boolean copy(final HttpURLConnection connection, final File target, final Intent request,
                         final String uri, final long timestamp) throws IOException {
        long total = Math.max(connection.getContentLength(), 0);
        long progress = 0;
        long nextProgressTime = 0;

        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp))
                        return false;
                    out.write(buffer, 0, count);
                    progress += count;

                    long now = SystemClock.elapsedRealtime();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + 500;
                        broadcastProgress(request, progress, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // A connection closed before the announced length leaves a cut file, not a download
        if (total > 0 && progress < total)
            throw new IOException("connection closed after " + progress + " of " + total + " bytes");
        broadcastProgress(request, progress, total);
        return true;
    }

    private void broadcastProgress(final Intent request, final long progress, final long total) {
        Intent intent = result("com.drarivex.rnaitsong.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.drarivex.rnaitsong.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.drarivex.rnaitsong.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** A broadcast with the given action that carries the request's extras; the cache services reply with it too. */
    static Intent result(final String action, final Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    /** "audio/mpeg; charset=x" gives "audio/mpeg"; null stays null. */
    private static String getMimeType(final String contentType) {
        if (contentType == null)
            return null;
        int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
    }

    private static boolean containsIgnoreCase(final ArrayList<String> values, final String value) {
        for (String item : values)
            if (value.equalsIgnoreCase(item))
                return true;
        return false;
    }
}
