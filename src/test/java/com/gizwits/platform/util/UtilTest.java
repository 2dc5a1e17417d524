/*
 * Exercises Util helpers. httpSend is run against the loopback echo server to check the method,
 * header, body and status code, and against an unused port to check that it returns null. The hex
 * formatting of bytes and the text of a captured stack trace are checked too.
 */
package com.gizwits.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UtilTest {
    @Test
    public void httpSendSendsMethodHeaderAndBody() throws Exception {
        HttpServer server = LoopbackServer.start();
        try {
            String url = String.format("http://%s/", LoopbackServer.hostOf(server));
            // This overload takes a header map and a string body, and the server echoes both back.
            Map<String, String> response = Util.httpSend(url, Util.HttpMethod.PUT,
                Collections.singletonMap("X-Test", "yes"), "{\"a\":1}");
            assertEquals("200", response.get("code"));
            assertEquals(String.format("PUT %d yes {\"a\":1}", server.getAddress().getPort()), response.get("body"));

            // A 404 still yields a map with its code and body rather than null.
            response = Util.httpSend(url + "missing", Util.HttpMethod.GET);
            assertEquals("404", response.get("code"));
            assertEquals(String.format("GET %d null ", server.getAddress().getPort()), response.get("body"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpSendGivesNullWhereNothingListens() throws Exception {
        int port;
        // Binding port 0 and closing the socket right away leaves a port where nothing listens, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // This overload takes two 1000 timeouts, which keeps the failing call short.
        assertNull(Util.httpSend(String.format("http://127.0.0.1:%d/", port), Util.HttpMethod.GET, 1000, 1000));
    }

    @Test
    public void bytesToStringGivesHexPairs() {
        // Each byte prints as two upper-case hex digits separated by single spaces, and bytes from
        // 0x80 up print unsigned, as 80 and FF.
        assertEquals("00 0F 7F 80 FF", Util.bytesToString(Util.base64Decode("AA9/gP8=")));
        // An empty array gives an empty string, with no separator.
        assertEquals("", Util.bytesToString(new byte[0]));
    }

    @Test
    public void getExceptionStackTraceHoldsClassAndMessage() {
        String trace = Util.getExceptionStackTrace(new IllegalStateException("broken"));
        // The trace must include the exception's class name and its message.
        assertTrue(trace.contains("java.lang.IllegalStateException: broken"));
    }
}
