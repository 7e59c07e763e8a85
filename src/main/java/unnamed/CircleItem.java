package unnamed;

/** An entry of the circle tab: a hot site (name, icon, link, title), a category (name, icon, link) or a banner (image, link). */
public class CircleItem {
    private final String name;
    private final String iconUrl;
    private final String url;
    private final String title;

    public CircleItem(String name, String iconUrl, String url, String title) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.url = url;
        this.title = title;
    }

    public CircleItem(String name, String iconUrl, String url) {
        this(name, iconUrl, url, name);
    }

    public CircleItem(String imageUrl, String url) {
        this("", imageUrl, url, "");
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
