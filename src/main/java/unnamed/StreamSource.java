package unnamed;

import java.io.InputStream;

public interface StreamSource {
    InputStream openStream();

    String getName();

    StreamSources.Source.Type getSource();
}
