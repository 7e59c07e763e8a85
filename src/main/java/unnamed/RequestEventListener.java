package unnamed;

import okhttp3.Request;
import okhttp3.Response;

/** Sees each request as it goes on the network and each response, redirects included. */
public interface RequestEventListener {
    void onRequest(Request request);

    void onResponse(Response response);
}
