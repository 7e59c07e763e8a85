package unnamed;

import okhttp3.Headers;

/** Message headers (OkHttp's Headers). */
public final class HttpHeaders {
    final Headers headers;

    HttpHeaders(Headers headers) {
        this.headers = headers;
    }

    public static HttpHeaders of(String... namesAndValues) {
        return new HttpHeaders(Headers.of(namesAndValues));
    }

    public int size() {
        return headers.size();
    }

    public String name(int index) {
        return headers.name(index);
    }

    public String value(int index) {
        return headers.value(index);
    }

    public String get(String name) {
        return headers.get(name);
    }

    public static final class Builder {
        private final Headers.Builder builder = new Headers.Builder();

        public Builder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public HttpHeaders build() {
            return new HttpHeaders(builder.build());
        }
    }
}
