package unnamed;

import android.net.Uri;

/** A saved site: its title and address; the icon is the site's favicon. */
public class FavoriteSite {
    private final String title;
    private final String url;

    public FavoriteSite(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
    }
}
