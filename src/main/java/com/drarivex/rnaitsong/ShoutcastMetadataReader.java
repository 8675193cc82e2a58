package com.drarivex.rnaitsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status line of a SHOUTcast server from http://host:port/7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside the page's body. read() is synchronous and calls the listener on the calling thread.
 */
public class ShoutcastMetadataReader {
    // onError codes: an HTTP error status as sent; -1 the page is not a status line; -2 IO error
    // or server unreachable; -3 the server sent an empty page. The String is the stream's url.
    static final int NOT_A_STATUS_LINE = -1;
    private static final int IO_ERROR = -2;
    static final int EMPTY_PAGE = -3;
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String url, int statusCode);
    }

    private final Listener listener;

    public ShoutcastMetadataReader(final Listener listener) {
        this.listener = listener;
    }

    public void read(final String streamUrl) {
        String page;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send the status page only to browsers, other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onError(streamUrl, status);
                return;
            }
            page = readAll(connection.getInputStream());
        } catch (IOException e) {
            listener.onError(streamUrl, IO_ERROR);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (page.trim().length() == 0) {
            listener.onError(streamUrl, EMPTY_PAGE);
            return;
        }
        ShoutcastMetadata metadata = parse(page);
        if (metadata == null) {
            listener.onError(streamUrl, NOT_A_STATUS_LINE);
        } else {
            listener.onMetadata(metadata);
        }
    }

    /**
     * Example: "<html><body>2,1,5,32,4,128,Song</body></html>" gives 2 current listeners, online,
     * peak 5, max 32, 4 unique, 128 kbit/s and the title "Song". Null when the body is no such line.
     */
    private static ShoutcastMetadata parse(final String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The title is the last field and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata(unescape(fields[6].trim()));
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String unescape(final String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String readAll(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
