package unnamed;

import java.io.IOException;

/** Answer of an asynchronous call (OkHttp's Callback). */
public interface HttpCallback {
    void onResponse(HttpCall call, HttpResponse response);

    void onFailure(HttpCall call, IOException exception);
}
