/*
 * Runs HTTP GETs through connections from HttpDataGetter and either parses the body with a SAX
 * handler or returns it as a string. A failure at any step is logged and the whole call repeated
 * once with isReTry true; a second failure throws a RuntimeException carrying the original
 * message. invokeNoRetWithTimeout sends a request with custom headers only to log its status code.
 * Streams and connections are closed in finally blocks, including after a recursive retry returns.
 */
package com.callavik.http;

import com.callavik.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WebServiceCall {

    private static final String TAG = "com.callavik.http.WebServiceCall";

    /**
     * Passed to Thread.sleep, so this is 10 milliseconds.
     */
    public static int DNSERROR_SLEEP_TIME = 10;
    public static Object invoke(String urlStr, WebServiceXMLHandler handler) {
        // A timeout of 0 skips setting timeouts, so the connection keeps its own defaults.
        return invokeWithTimeout(urlStr, handler, 0);
    }

    public static Object invokeWithTimeout(String urlStr,
                                           WebServiceXMLHandler handler, int timeout) {
        return invokeWithTimeout(urlStr, handler, timeout, false);
    }

    /***
     * Fetches urlStr and parses it with handler, or returns the body as a
     * string when handler is null. On failure it retries once, unless
     * isReTry is already true.
     */
    public static Object invokeWithTimeout(String urlStr,
                                           WebServiceXMLHandler handler, int timeout, boolean isReTry) {
        String result = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        Log.i(TAG, "**invoke**timeout" + timeout + "**urlStr:" + urlStr);
        try {
            try {
                conn = HttpDataGetter.getURLConnection(urlStr);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
            } catch (Exception e) {
                // Only this exact message triggers the pause before a second connection is
                // fetched; any other setup error retries at once.
                if (e.getMessage() != null && e.getMessage().equals("Bad DNS Address")) {
                    Log.e(TAG,
                            "*********getCityVector DNS error sleep " + DNSERROR_SLEEP_TIME + ",retry");
                    Thread.sleep(DNSERROR_SLEEP_TIME);
                }
                Log.i(TAG, "**************************WebServiceCall.webServiceCall retry");
                if (conn != null) {
                    conn.disconnect();
                }
                // This replacement connection is not given the GET method or the redirect setting,
                // so it keeps HttpURLConnection's defaults. If it throws, the outer catch handles
                // it.
                conn = HttpDataGetter.getURLConnection(urlStr);
            }

            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            in = conn.getInputStream();
            if (handler == null) {
                // A chunked or compressed body has no content length (-1), so the body grows as read.
                ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int len = 0;
                // read returns -1 at end of stream and never 0 with a 512-byte buffer, so the loop
                // ends at end of stream.
                while ((len = in.read(buf)) > 0) {
                    byteBuf.write(buf, 0, len);
                }
                // Decodes with the platform default charset.
                result = new String(byteBuf.toByteArray());
            } else {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                // The parse only fills the handler; its value is fetched after the finally block.
                parser.parse(in, handler);

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (isReTry) {
                // Only the message is kept, so the new exception does not carry the original
                // cause.
                throw new RuntimeException(e.getMessage());
            }
            Log.d(TAG,
                    "************invoke==" + e.getMessage() + "-----retry");

            // Closed before the retry so the failed stream is not held open during the second
            // attempt; nulling it keeps finally from closing it again.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                in = null;
            }

            if (conn != null) {
                conn.disconnect();
                conn = null;
            }

            // The same handler goes into the retry, so any state a partial first parse left in it
            // stays. finally still runs but finds in and conn null.
            return invokeWithTimeout(urlStr, handler, timeout, true);

        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
        // Reached only when the try finished without an exception.
        if (handler != null) {
            return handler.getPaserValue();
        } else {
            return result;
        }

    }

    /***
     * Sends a request to urlStr with the given request properties and logs
     * the response code. On failure it retries once, unless isReTry is
     * already true.
     */
    public static void invokeNoRetWithTimeout(String urlStr, int timeout,
                                              boolean isReTry, Map<String, String> connPram) {
        HttpURLConnection conn = null;
        InputStream in = null;
        Log.i(TAG, "**invokeNoRetWithTimeout**timeout" + timeout + "**urlStr:"
                + urlStr);
        try {
            conn = HttpDataGetter.getURLConnection(urlStr);
            // A null or empty map sends no extra headers.
            if (connPram != null && !connPram.isEmpty()) {
                Set<String> set = connPram.keySet();
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    conn.setRequestProperty(key, connPram.get(key));
                }
            }
            // Only the read timeout is set here; the connect timeout keeps the connection's
            // default.
            if (timeout > 0) {
                conn.setReadTimeout(timeout);
            }
            // getResponseCode sends the request and waits for the status; the body is never read.
            int code = conn.getResponseCode();
            Log.i(TAG,
                    "************invokeNoRetWithTimeout response code========" + code);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (isReTry) {
                throw new RuntimeException(e.getMessage());
            }
            Log.d(TAG,
                    "************invoke==" + e.getMessage() + "-----retry");
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }

            // Any exception from the retry propagates to the caller.
            invokeNoRetWithTimeout(urlStr, timeout, true, connPram);

        } finally {

            // in is never assigned in this method, so this branch never runs.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

}
