package unnamed;

import okhttp3.FormBody;

/** A form-urlencoded request body (OkHttp's FormBody). */
public final class UrlEncodedForm extends HttpBody {

    UrlEncodedForm(FormBody body) {
        super(body);
    }

    public static final class Builder {
        private final FormBody.Builder builder = new FormBody.Builder();

        public Builder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public UrlEncodedForm build() {
            return new UrlEncodedForm(builder.build());
        }
    }
}
