// Stand-in for OkGo 3's GET request: a URL with its headers and query parameters.
package com.lzy.okgo.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetRequest<T> {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> headers(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public GetRequest<T> params(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** Opens the connection to the URL with the params in its query and the headers set. */
    public HttpURLConnection openConnection() throws IOException {
        StringBuilder full = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            full.append(full.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(full.toString()).openConnection();
        headers.forEach(connection::setRequestProperty);
        return connection;
    }

    public String getUrl() {
        return url;
    }
}
