/*
 * Shared helpers for hex dumps, Base64 decoding, stack-trace capture and blocking HTTP calls
 * through HttpURLConnection. Every httpSend overload passes on to the six-argument form, filling
 * absent headers and body with null and timeouts with -1, which keeps the connection's own
 * defaults. That form returns a map holding the status code and body as strings, or null after
 * logging any exception, and it uses getReaderString to read the response.
 */
package com.gizwits.platform.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * Each name is passed unchanged to setRequestMethod.
     */
    public enum HttpMethod {
        GET,
        POST,
        HEAD,
        OPTIONS,
        PUT,
        DELETE,
        TRACE,
    }

    /**
     * Each byte becomes two uppercase hex digits separated by single spaces, so {0x0A, -1} gives
     * "0A FF".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes a negative byte such as -1 print as "FF" instead of the
            // sign-extended "FFFFFFFF".
            String tmp = Integer.toHexString(0xFF & b).toUpperCase();
            if (tmp.length() == 1) {
                sb.append("0" + tmp + " ");
            } else {
                sb.append(tmp + " ");
            }
        }
        String tmp = sb.toString();
        // An empty array gives an empty string; otherwise the last trailing space is removed.
        if (tmp.isEmpty()) {
            return tmp;
        }
        return tmp.substring(0, tmp.length() - 1);
    }

    /**
     * Uses the basic Base64 alphabet, not the URL-safe one; invalid input throws
     * IllegalArgumentException.
     */
    public static byte[] base64Decode(String encodeKey) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(encodeKey);
    }

    /**
     * Returns "" instead of throwing if printing or decoding fails, including when e is null.
     */
    public static String getExceptionStackTrace(Throwable e) {
        String strException = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(byteArrayOutputStream));
            strException = byteArrayOutputStream.toString("UTF8");
        } catch (Exception ignored) {
        }
        return strException;
    }

    public static Map<String, String> httpSend(String url, HttpMethod method) {
        return httpSend(url, method, null, null);
    }

    public static Map<String, String> httpSend(String url, HttpMethod method, Map<String, String> headerMap) {
        return httpSend(url, method, headerMap, null);
    }

    public static Map<String, String> httpSend(
            String url,
            HttpMethod method,
            int connectTimeoutMs,
            int readTimeoutMs) {
        return httpSend(url, method, null, null, connectTimeoutMs, readTimeoutMs);
    }

    public static Map<String, String> httpSend(
            String url,
            HttpMethod method,
            Map<String, String> headerMap,
            String body) {
        // -1 tells the full form to leave both timeouts unset.
        return httpSend(url, method, headerMap, body, -1, -1);
    }

    public static Map<String, String> httpSend(
            String url,
            HttpMethod method,
            Map<String, String> headerMap,
            String body,
            int connectTimeoutMs,
            int readTimeoutMs) {
        // Stays null if anything inside the try throws, so callers must check for null.
        Map<String, String> responseMap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setDoInput(true);

            // Zero is passed on and means wait without limit.
            if (connectTimeoutMs >= 0) {
                connection.setConnectTimeout(connectTimeoutMs);
            }

            if (readTimeoutMs >= 0) {
                connection.setReadTimeout(readTimeoutMs);
            }

            // Headers must be set before the body is written, because opening the output stream
            // connects, and request properties cannot be changed after that.
            if (headerMap != null) {
                for (String key : headerMap.keySet()) {
                    connection.setRequestProperty(key, headerMap.get(key));
                }
            }

            if (body != null) {
                // setDoOutput must come before getOutputStream; the body is encoded as UTF-8, and
                // a Content-Type is only sent if headerMap holds one.
                connection.setDoOutput(true);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                out.print(body);
                out.flush();
                out.close();
            }

            // Statuses of 400 and above are read from the error stream, so, for example, a 404
            // body is returned in the map instead of the read throwing.
            int code = connection.getResponseCode();
            InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (is == null) {
                // an error answer without a body, as to HEAD, has no error stream
                is = new ByteArrayInputStream(new byte[0]);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String response = getReaderString(br);
            connection.disconnect();

            responseMap = new HashMap<>();
            // For example {"code": "200", "body": "..."}, with the code as a decimal string.
            responseMap.put("code", Integer.toString(code));
            responseMap.put("body", response);
        } catch (Exception e) {
            // The request body is logged along with the URL and method.
            logger.error("httpSend exception: url={}, method={}, body={}, stacktrace={}",
                    url, method, body, getExceptionStackTrace(e));
        }
        return responseMap;
    }

    /**
     * readLine drops line terminators and none are added back, so a multi-line body comes back
     * joined into one line; the reader is closed after the read.
     */
    public static String getReaderString(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        String inputLine = null;
        while ((inputLine = br.readLine()) != null) {
            sb.append(inputLine);
        }
        br.close();
        return sb.toString();
    }

}
