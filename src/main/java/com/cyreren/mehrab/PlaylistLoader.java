package com.cyreren.mehrab;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page "/7.html" of the Shoutcast server of a stream URL. Its body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failed lookup reports onError to a LoadListener (-1: the server could not be reached or read,
 * -3: the answer is not a status page) and then answers PlaylistResult.empty().
 */
public class PlaylistLoader extends PendingTask<String, PlaylistResult> {

    public interface ResultListener {
        void onResult(PlaylistResult result);
    }

    public interface LoadListener extends ResultListener {
        void onError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;

    public PlaylistLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        String url = urls[0];
        int code = -3;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A stream answered instead of the page is not read past 8 KB
                    char[] buffer = new char[8192];
                    int length = 0;
                    Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    int n;
                    while (length < buffer.length
                            && (n = reader.read(buffer, length, buffer.length - length)) != -1) {
                        length += n;
                    }
                    Matcher matcher = BODY.matcher(new String(buffer, 0, length));
                    String[] fields = matcher.find() ? matcher.group(1).split(",", 7) : new String[0];
                    if (fields.length == 7) {
                        PlaylistResult result = new PlaylistResult();
                        result.currentListeners = Integer.parseInt(fields[0].trim());
                        result.status = Integer.parseInt(fields[1].trim());
                        result.peakListeners = Integer.parseInt(fields[2].trim());
                        result.maxListeners = Integer.parseInt(fields[3].trim());
                        result.uniqueListeners = Integer.parseInt(fields[4].trim());
                        result.bitrate = Integer.parseInt(fields[5].trim());
                        result.title = fields[6].trim();
                        return result;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            code = -3;
        } catch (IOException | RuntimeException e) {
            code = -1;
        }

        if (listener instanceof LoadListener && !isCancelled()) {
            ((LoadListener) listener).onError(url, code);
        }
        return PlaylistResult.empty();
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        listener.onResult(result);
    }
}
