package unnamed;

import okhttp3.MediaType;

/** A media type (OkHttp's MediaType). */
public final class ContentType {
    final MediaType type;

    private ContentType(MediaType type) {
        this.type = type;
    }

    /** Null when the text is not a media type. */
    public static ContentType parse(String text) {
        MediaType type = text == null ? null : MediaType.parse(text);
        return type == null ? null : new ContentType(type);
    }

    static MediaType of(ContentType contentType) {
        return contentType == null ? null : contentType.type;
    }
}
