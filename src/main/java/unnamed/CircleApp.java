/*
 * Holds one entry of the circle app screen, filled once from a server JSON object and never
 * changed after. Each field is read under a key that StringDecoder produces.
 */
package unnamed;

import org.json.JSONObject;

/** An app or site of the circle app screen. */
public class CircleApp {
    private final int id;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final String url;
    private final boolean app;
    private final String packageName;
    private final int tipsType;

    public CircleApp(JSONObject json) {
        // The opt getters never throw on a missing or mistyped key: the int fields fall back to 0,
        // the strings to "" and the flag to false, so even an empty object builds an entry.
        id = json.optInt(StringDecoder.decode("", ""));
        name = json.optString(StringDecoder.decode("", ""));
        description = json.optString(StringDecoder.decode("", ""));
        iconUrl = json.optString(StringDecoder.decode("", ""));
        url = json.optString(StringDecoder.decode("", ""));
        app = json.optBoolean(StringDecoder.decode("", ""));
        packageName = json.optString(StringDecoder.decode("", ""));
        tipsType = json.optInt(StringDecoder.decode("", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isApp() {
        return app;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTipsType() {
        return tipsType;
    }
}
