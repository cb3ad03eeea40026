package com.ixlerel.dev16586.app790736;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page, /7.html beside the stream, whose body reads
 * "current listeners,status,peak listeners,max listeners,listeners in all,bitrate,song".
 */
class MediaLoader extends BackgroundLoadTask<String, LookupResult> {

    /**
     * Told on the main thread of the status, or of the stream's URL and the error code.
     */
    interface LookupListener {
        void onResult(LookupResult result);

        void onError(String url, int code);
    }

    /**
     * The server answered, but not with a status page.
     */
    static final int ERROR_BAD_RESPONSE = -1;
    /**
     * The server could not be reached.
     */
    static final int ERROR_CONNECTION = -2;
    /**
     * The status page does not hold the status.
     */
    static final int ERROR_BAD_STATUS = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LookupListener listener;
    private String url;
    private int error;

    MediaLoader(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_BAD_RESPONSE;
                return null;
            }
            final Matcher body = BODY.matcher(readText(connection.getInputStream(), 64 * 1024));
            if (!body.find()) {
                error = ERROR_BAD_RESPONSE;
                return null;
            }
            final String[] fields = body.group(1).trim().split(",", 7);
            if (fields.length < 7) {
                error = ERROR_BAD_STATUS;
                return null;
            }
            return new LookupResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_STATUS;
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(url, error);
        }
    }
}
