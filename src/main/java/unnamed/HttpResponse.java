package unnamed;

import java.io.Closeable;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** An HTTP response (OkHttp's Response). */
public final class HttpResponse implements Closeable {
    final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public HttpHeaders headers() {
        return new HttpHeaders(response.headers());
    }

    public ResponseBody body() {
        return response.body();
    }

    public Builder newBuilder() {
        return new Builder(response.newBuilder());
    }

    @Override
    public void close() {
        response.close();
    }

    public static final class Builder {
        private final Response.Builder builder;

        Builder(Response.Builder builder) {
            this.builder = builder;
        }

        public Builder body(ResponseBody body) {
            builder.body(body);
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(builder.build());
        }
    }
}
