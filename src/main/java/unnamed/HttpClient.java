package unnamed;

import okhttp3.OkHttpClient;

/** The HTTP client (OkHttp's OkHttpClient). */
public final class HttpClient {
    private final OkHttpClient client;

    HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(client.newCall(request.request));
    }
}
