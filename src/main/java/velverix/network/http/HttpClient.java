package velverix.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velverix.context.utility.CommonUtils;

/**
 * One HTTP call at a time. The system property "velverix.server" (for example
 * http://127.0.0.1:8093), when set, replaces the scheme and host of every URL and keeps its path
 * and query.
 */
public class HttpClient {
    private static boolean debug = false;
    /**
     * This is not reset per request. On a new client it stays -1 until a status arrives. A later
     * call that fails before any status leaves the previous call's code here.
     */
    private int responseCode = -1;

    public HttpClient(Context context) {
    }

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * With get true, sends a GET to url + data (every url ends in "?"); otherwise POSTs data
     * form-encoded to url. Returns the body, or "" when the call fails.
     */
    public String request(String url, String data, boolean get) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(get ? url + data : url);
            String server = System.getProperty("velverix.server");
            if (server != null && server.length() > 0) {
                target = new URL(server + target.getFile());
            }
            if (debug) {
                CommonUtils.log("Http " + (get ? "GET " : "POST ") + target);
            }
            connection = (HttpURLConnection) target.openConnection();
            // Connect and read each give up after 15 seconds. The exception is caught below and
            // the call returns "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            // The status is read first. For a status of 400 or above, getInputStream throws, so
            // the call returns "" while getResponseCode still reports that status.
            responseCode = connection.getResponseCode();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            if (debug) {
                CommonUtils.log("Http failed : " + responseCode + " , " + e);
            }
            return "";
        } finally {
            // The connection is released on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
