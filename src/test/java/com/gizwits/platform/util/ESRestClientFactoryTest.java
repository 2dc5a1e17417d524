/*
 * Checks that the factory caches clients by protocol and host list. The same arguments must return
 * the same instance, and a different host list must return a separate client. Two loopback servers
 * are started because each reply carries the answering server's port, so the test can tell which
 * host served a request.
 */
package com.gizwits.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ESRestClientFactoryTest {
    @Test
    public void getClientSharesOneClientPerProtocolAndHostList() throws Exception {
        HttpServer first = LoopbackServer.start();
        HttpServer second = LoopbackServer.start();
        try {
            String host = LoopbackServer.hostOf(first);
            String hostList = String.format("%s,%s", host, LoopbackServer.hostOf(second));
            // This client is built over the first server only.
            RestClient client = ESRestClientFactory.getClient("http", host);
            assertSame(client, ESRestClientFactory.getClient("http", host));
            RestClient twoHostsClient = ESRestClientFactory.getClient("http", hostList);
            assertNotSame(client, twoHostsClient);

            String answer = EntityUtils.toString(client.performRequest(new Request("GET", "/")).getEntity());
            // The reply ends in "null " because the request sends no X-Test header and an empty
            // body.
            assertEquals(String.format("GET %d null ", first.getAddress().getPort()), answer);

            // a client over two hosts sends its requests to both in turn
            Set<String> answers = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // The set drops duplicate answers, so a size of 2 means the two requests were
                // answered by two different ports.
                answers.add(EntityUtils.toString(twoHostsClient.performRequest(new Request("GET", "/")).getEntity()));
            }
            assertEquals(2, answers.size());
        } finally {
            // Both servers are stopped at once in finally, so a failed assertion still frees their
            // ports.
            first.stop(0);
            second.stop(0);
        }
    }
}
