package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** The activity card the server sends with the user's data: a title, a text, an image and where it leads. */
public class UserInfo {
    public String title;
    public String content;
    public String url;
    public String linkUrl;
    public String rawJson;

    public UserInfo(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        title = jsonObject.optString(StringDecoder.decode("", ""));
        content = jsonObject.optString(StringDecoder.decode("", ""));
        url = jsonObject.optString(StringDecoder.decode("", ""));
        linkUrl = jsonObject.optString(StringDecoder.decode("", ""));
        rawJson = jsonString;
    }
}
