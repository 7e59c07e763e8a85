package unnamed;

import okhttp3.MultipartBody;

/** A multipart request body (OkHttp's MultipartBody). */
public final class MultipartForm extends HttpBody {
    public static final ContentType FORM = ContentType.parse(MultipartBody.FORM.toString());

    MultipartForm(MultipartBody body) {
        super(body);
    }

    public static final class Builder {
        private final MultipartBody.Builder builder = new MultipartBody.Builder();

        public Builder setType(ContentType type) {
            builder.setType(type.type);
            return this;
        }

        public Builder addPart(HttpHeaders headers, HttpBody body) {
            builder.addPart(headers.headers, body.body);
            return this;
        }

        public Builder addFormDataPart(String name, String fileName, HttpBody body) {
            builder.addFormDataPart(name, fileName, body.body);
            return this;
        }

        public MultipartForm build() {
            return new MultipartForm(builder.build());
        }
    }
}
