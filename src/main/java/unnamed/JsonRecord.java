/*
 * Holds three optional string values read from one JSON object text, plus that text kept
 * unchanged.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecord {
    public String title;
    public String content;
    public String url;
    public String rawJson;

    /**
     * Malformed text throws JSONException; optString gives an empty string for any absent key, so
     * fields are never null on success.
     */
    public JsonRecord(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        title = jsonObject.optString(StringDecoder.decode("", ""));
        content = jsonObject.optString(StringDecoder.decode("", ""));
        url = jsonObject.optString(StringDecoder.decode("", ""));
        rawJson = jsonString;
    }


}
