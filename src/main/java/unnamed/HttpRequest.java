package unnamed;

import okhttp3.Request;

/** An HTTP request (OkHttp's Request). */
public final class HttpRequest {
    final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }

    public RequestUrl url() {
        return new RequestUrl(request.url());
    }

    public static final class Builder {
        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder tag(Object tag) {
            builder.tag(tag);
            return this;
        }

        public Builder headers(HttpHeaders headers) {
            builder.headers(headers.headers);
            return this;
        }

        public Builder get() {
            builder.get();
            return this;
        }

        public Builder post(HttpBody body) {
            builder.post(body.body);
            return this;
        }

        public Builder delete() {
            builder.delete();
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
