/*
 * Posts a JSON body over plain HTTP with Apache HttpClient and reads the reply back as a string;
 * getEntity sends, then getStream consumes what it returned.
 */
package com.melmera.push.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    /**
     * POSTs param as UTF-8 JSON to url and returns the response's entity.
     */
    public static HttpEntity getEntity(String url, String param) throws IOException {
        HttpPost post = new HttpPost(url);
        // ContentType.APPLICATION_JSON carries UTF-8, so non-ASCII characters in param are sent as
        // UTF-8 and the Content-Type header names that charset.
        post.setEntity(new StringEntity(param, ContentType.APPLICATION_JSON));
        // http alone: Android's own org.apache.http.conn.ssl hides the classes that httpclient's https needs
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE).build()))
                .build().execute(post).getEntity();
    }

    /**
     * Reads the response to its end.
     */
    public static String getStream(HttpEntity entity) throws IOException {
        // A reply with no body gives the empty string. Otherwise a charset named in the reply's
        // Content-Type wins, and UTF-8 is used only when it names none.
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }
}
