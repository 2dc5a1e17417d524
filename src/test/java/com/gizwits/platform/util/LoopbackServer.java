package com.gizwits.platform.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 for the tests: 404 on /missing, else 200 with
 * "method port X-Test-header body".
 */
class LoopbackServer {
    static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole request body is read; for a GET without a body it is empty.
            String body = Util.getReaderString(
                new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
            // A missing X-Test header formats as "null", so a bare GET to port 51234 answers "GET
            // 51234 null ".
            byte[] answer = String.format("%s %d %s %s", exchange.getRequestMethod(), server.getAddress().getPort(),
                exchange.getRequestHeaders().getFirst("X-Test"), body).getBytes("UTF-8");
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            // The byte length is sent before the body, so it must be computed from the encoded
            // reply first.
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String hostOf(HttpServer server) {
        return String.format("127.0.0.1:%d", server.getAddress().getPort());
    }
}
