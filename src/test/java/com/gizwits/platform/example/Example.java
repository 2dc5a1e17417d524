/*
 * Runs one product through an Elasticsearch cluster from start to finish. It checks the key, gets
 * a shared low-level REST client, creates the product index with both aliases in one PUT, writes
 * one document, then reads it back through the search alias over plain HTTP. The steps must run in
 * this order: the index and its aliases have to exist before the write, and the search only finds
 * the document because the write asked for a refresh.
 */
package com.gizwits.platform.example;

import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

import com.gizwits.platform.util.ESRestClientFactory;
import com.gizwits.platform.util.ESUtil;
import com.gizwits.platform.util.Util;

/**
 * Creates a product index with its aliases, writes one document into it and searches it back.
 * Arguments: protocol, host list, product key, vip or default.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String protocol = args[0];
        String hostList = args[1];
        String productKey = args[2];
        // Any fourth argument other than exactly "vip" selects default naming, and fewer than four
        // arguments throw before anything is sent.
        boolean isVipProductKey = "vip".equals(args[3]);

        // The key is rejected before any request goes out, so a bad key leaves no index behind.
        if (ESUtil.isValidProductKey(productKey) == false) {
            System.out.println(String.format("product key refused: %s", productKey));
            System.exit(1);
        }

        RestClient client = ESRestClientFactory.getClient(protocol, hostList);
        String indexName = ESUtil.getProductIndexName(isVipProductKey, productKey);
        String searchAlias = ESUtil.getProductSearchAlias(isVipProductKey, productKey);

        Request create = new Request("PUT", String.format("/%s", indexName));
        // Declaring the index alias and search alias in the creation body attaches both in the
        // same request that creates the index.
        create.setJsonEntity(String.format("{\"aliases\": {\"%s\": {}, \"%s\": {}}}",
            ESUtil.getProductIndexAlias(isVipProductKey, productKey), searchAlias));
        client.performRequest(create);

        Request index = new Request("POST", String.format("/%s/_doc", indexName));
        // With refresh=true the write returns only once the document is searchable.
        index.addParameter("refresh", "true");
        index.setJsonEntity(String.format("{\"productKey\": \"%s\"}", productKey));
        client.performRequest(index);

        String url = String.format("%s://%s/%s/_search", protocol, hostList.split(",")[0], searchAlias);
        Map<String, String> response = Util.httpSend(url, Util.HttpMethod.GET);
        System.out.println(String.format("code: %s", response.get("code")));
        System.out.println(String.format("body: %s", response.get("body")));
        // The key and the vip flag are read back out of the generated index name.
        System.out.println(String.format("index %s: product key %s, vip %s", indexName,
            ESUtil.getProductKeyByIndexName(indexName), ESUtil.isProductTypeVip(indexName)));
        client.close();
    }
}
