package unnamed;

/** Sees each request as it goes on the network and each response, redirects included. */
public interface RequestEventListener {
    void onRequest(HttpRequest request);

    void onResponse(HttpResponse response);
}
