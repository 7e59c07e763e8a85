package unnamed;

import java.util.List;

public interface ResultCallback {
    public void onResult(ResultSource source, String text, List items, boolean isload, boolean fromCache);
}
