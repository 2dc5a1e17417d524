/*
 * Builds Elasticsearch low-level REST clients from a comma-separated "host:port" list and keeps
 * one per protocol and host list for the life of the process. Lookups go through a concurrent map,
 * while creation runs under a class-wide lock with a second check inside it, so concurrent first
 * calls for one key build a single client. Clients stored in the map are not removed or closed by
 * this class.
 */
package com.gizwits.platform.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESRestClientFactory {
    /**
     * Keyed by the text "protocol:hostList" exactly as passed, so the same hosts in another order
     * or with spaces get a separate client.
     */
    private static Map<String, RestClient> clients = new ConcurrentHashMap<>();

    public static RestClient getClient(String protocol, String hostList) {
        // Defaults are a 1000 ms connect timeout and 10000 ms for both the socket timeout and the
        // retry timeout.
        return getClient(protocol, hostList, 1000, 10000);
    }

    public static RestClient getClient(
        String protocol,
        String hostList, 
        int connectTimeoutMs,
        int requestTimeoutMs
    ) {
        // For example, ("http", "a:9200,b:9200") gives the key "http:a:9200,b:9200".
        String key = String.format("%s:%s", protocol, hostList);
        if (clients.containsKey(key) == false) {
            synchronized (ESRestClientFactory.class) {
                // Checked again under the lock so a thread that waited while another built the
                // client does not build a second one.
                if (clients.containsKey(key) == false) {
                    String[] nodes = hostList.split(",");

                    HttpHost[] httpHosts = new HttpHost[nodes.length];
                    for (int i = 0; i < nodes.length; i++) {
                        // Each node must be "host:port"; a missing port throws
                        // ArrayIndexOutOfBoundsException and a non-numeric one
                        // NumberFormatException, and nothing is cached.
                        String[] tmps = nodes[i].split(":");
                        String host = tmps[0];
                        int port = Integer.parseInt(tmps[1]);
                        httpHosts[i] = new HttpHost(host, port, protocol);
                    }

                    // requestTimeoutMs serves as both the per-request socket timeout and the total
                    // retry timeout across nodes.
                    RestClient client = RestClient.builder(httpHosts)
                        .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                                return requestConfigBuilder
                                    .setConnectTimeout(connectTimeoutMs)
                                    .setSocketTimeout(requestTimeoutMs);
                            }
                        })
                        .setMaxRetryTimeoutMillis(requestTimeoutMs)
                        .build();

                    clients.put(key, client);
                }
            }
        }
        // Timeouts only matter on the first call for a key; later calls get the stored client
        // whatever timeouts they pass.
        return clients.get(key);
    }
}
