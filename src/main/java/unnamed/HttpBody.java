package unnamed;

import java.io.File;

import okhttp3.RequestBody;

/** A request body (OkHttp's RequestBody). */
public abstract class HttpBody {
    final RequestBody body;

    HttpBody(RequestBody body) {
        this.body = body;
    }

    public static HttpBody ofBytes(ContentType type, byte[] content) {
        return new HttpBody(RequestBody.create(ContentType.of(type), content)) {
        };
    }

    public static HttpBody ofString(ContentType type, String content) {
        return new HttpBody(RequestBody.create(ContentType.of(type), content)) {
        };
    }

    public static HttpBody ofFile(ContentType type, File file) {
        return new HttpBody(RequestBody.create(ContentType.of(type), file)) {
        };
    }
}
